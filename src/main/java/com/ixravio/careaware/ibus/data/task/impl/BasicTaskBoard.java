/*
 * Implements the convenience half of TaskBoard. Each single-item call wraps its argument with
 * Collections.singleton or asks for one item, then delegates to the bulk method a subclass
 * supplies; peek and poll return null when the bulk call yields an empty list. The tenant key seen
 * at construction is stored. Both processor factories check that key with TenantContext before
 * they build a BasicTaskProcessor that shares this board's loader and notifier.
 */
package com.ixravio.careaware.ibus.data.task.impl;

import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.tenant.TenantContext;
import com.ixravio.careaware.ibus.data.task.Task;
import com.ixravio.careaware.ibus.data.task.board.TaskBoard;
import com.ixravio.careaware.ibus.data.task.board.TaskBoardException;
import com.ixravio.careaware.ibus.data.task.board.TaskProcessor;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class BasicTaskBoard<C> implements TaskBoard<C> {
	protected final ObjectLoader loader;
	protected final String group;
	protected final String name;
	protected BasicTaskNotifier notifier;
	/**
	 * Read once from TenantContext in the constructor and later passed to checkTenant before any
	 * processor is created.
	 */
	protected final String tenantKey;
	
	protected BasicTaskBoard(ObjectLoader loader, String group, String name, BasicTaskNotifier notifier) {
		this.tenantKey = TenantContext.getKey();
		
		this.loader = loader;
		this.group = group;
		this.name = name;
		setNotifier(notifier);
	}
	
	protected void setNotifier(BasicTaskNotifier notifier) {
		this.notifier = notifier;
	}
	
	@Override
	public String getGroup() {
		return group;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public <R> TaskProcessor<C> newProcessor(Object taskHandlerImpl) {
		TenantContext.checkTenant(tenantKey);
		return new BasicTaskProcessor<>(loader, taskHandlerImpl, notifier, this);
	}
	
	@Override
	public <R> TaskProcessor<C> newProcessor(Class<?> taskHandlerImplClass) {
		// A null owner is passed on, so the class-only form differs from the three-argument one
		// only by having no owner.
		return newProcessor(null, taskHandlerImplClass);
	}
	
	@Override
	public <R> TaskProcessor<C> newProcessor(Object owner, Class<?> taskHandlerImplClass) {
		TenantContext.checkTenant(tenantKey);
		return new BasicTaskProcessor<>(loader, owner, taskHandlerImplClass, notifier, this);
	}
	
	@Override
	public long nextAvailableIn() throws TaskBoardException {
		long availableAt = nextAvailableAt();
		// Keeps -1 as the no-task marker and clamps overdue times to zero: if availableAt is 5,000
		// ms ahead the result is 5000, and if it lies 200 ms in the past the result is 0.
		return ((availableAt == -1L) ? -1L : Math.max(0L, availableAt - System.currentTimeMillis()));
	}
	
	@Override
	public void post(Task<C> task) throws TaskBoardException {
		post(Collections.singleton(task));
	}
	
	@Override
	public void postIfAbsent(Task<C> task) throws TaskBoardException {
		postIfAbsent(Collections.singleton(task));
	}
	
	@Override
	public Task<C> peek() throws TaskBoardException {
		List<Task<C>> list = peek(1);
		return (list.size() > 0 ? list.get(0) : null);
	}
	
	@Override
	public Task<C> getByID(String taskID) throws TaskBoardException {
		return getByIDs(Collections.singleton(taskID)).get(taskID);
	}
	
	@Override
	public Task<C> poll() throws TaskBoardException {
		List<Task<C>> list = poll(1);
		return (list.size() > 0 ? list.get(0) : null);
	}
	
	@Override
	public Task<C> poll(long timeout, TimeUnit unit) throws TaskBoardException, InterruptedException {
		List<Task<C>> list = poll(1, timeout, unit);
		return (list.size() > 0 ? list.get(0) : null);
	}
	
	@Override
	public boolean removeByID(String taskID) throws TaskBoardException {
		return (removeByIDs(Collections.singleton(taskID)) > 0);
	}
}
