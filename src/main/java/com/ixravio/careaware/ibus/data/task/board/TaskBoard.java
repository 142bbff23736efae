/*
 * Describes a named and grouped board of Task items whose content has type C. Callers post tasks,
 * inspect them with peek, size or getByID, take them with poll, and delete them by ID or in bulk.
 * Processors made through newProcessor consume the board using a handler object or class. Each
 * singular method has a bulk counterpart, and every data operation can fail with the checked
 * TaskBoardException.
 */
package com.ixravio.careaware.ibus.data.task.board;

import com.ixravio.careaware.ibus.data.task.Task;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public interface TaskBoard<C> {
	public String getGroup();
	public String getName();
	
	/**
	 * The three variants accept a ready handler instance, a handler class, or a handler class
	 * paired with an owner object.
	 */
	public <R> TaskProcessor<C> newProcessor(Object taskHandlerImpl);
	public <R> TaskProcessor<C> newProcessor(Class<?> taskHandlerImplClass);
	public <R> TaskProcessor<C> newProcessor(Object owner, Class<?> taskHandlerImplClass);
	
	public int size() throws TaskBoardException;
	
	/**
	 * Returns the time when the next {@link Task} will be available, or -1 if no tasks are present.
	 */
	public long nextAvailableAt() throws TaskBoardException;
	/**
	 * Returns the time until the next {@link Task} will be available, or -1 if no tasks are present.
	 */
	public long nextAvailableIn() throws TaskBoardException;
	
	public void post(Task<C> task) throws TaskBoardException;
	public void post(Collection<Task<C>> tasks) throws TaskBoardException;
	
	public void postIfAbsent(Task<C> task) throws TaskBoardException;
	public void postIfAbsent(Collection<Task<C>> tasks) throws TaskBoardException;
	
	public Task<C> peek() throws TaskBoardException;
	public List<Task<C>> peek(int count) throws TaskBoardException;
	
	public Task<C> getByID(String taskID) throws TaskBoardException;
	public Map<String, Task<C>> getByIDs(Collection<String> taskIDs) throws TaskBoardException;
	
	public Task<C> poll() throws TaskBoardException;
	public List<Task<C>> poll(int count) throws TaskBoardException;
	/**
	 * Timed polls can wait up to the given timeout, so they also declare InterruptedException.
	 */
	public Task<C> poll(long timeout, TimeUnit unit)  throws TaskBoardException, InterruptedException;
	public List<Task<C>> poll(int count, long timeout, TimeUnit unit) throws TaskBoardException, InterruptedException;
	
	public boolean removeByID(String taskID) throws TaskBoardException;
	public int removeByIDs(Collection<String> taskIDs) throws TaskBoardException;
	public int removeAll() throws TaskBoardException;
	public int removeAvailable() throws TaskBoardException;
}
