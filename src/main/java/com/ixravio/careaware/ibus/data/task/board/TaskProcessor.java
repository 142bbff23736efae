/*
 * Configures and runs a consumer of a task board. Batch size, thread limit, poll timeout, failure
 * halt duration and an optional result handler are set through setters that return a
 * TaskProcessor, so calls can be chained. Work then runs either through startInBackground or
 * through the blocking processUntilComplete, and it stops through shutdown and awaitTermination.
 */
package com.ixravio.careaware.ibus.data.task.board;

import java.util.concurrent.TimeUnit;

public interface TaskProcessor<C> {
	public int getBatchSize();
	public int getMaxThreads();
	public long getPollTimeout(TimeUnit unit);
	public long getFailureHaltDuration(TimeUnit unit);
	
	public boolean isShutdown();
	/**
	 * @return <header>true</header> if the request queue is empty and no tasks are executing, <header>false</header> otherwise
	 */
	public boolean isIdle();
	public boolean isTerminated();
	
	public TaskProcessor<C> setBatchSize(int batchSize);
	public TaskProcessor<C> setMaxThreads(int maxThreads);
	public TaskProcessor<C> setPollTimeout(long timeout, TimeUnit unit);
	/**
	 * Each result-handler overload pairs a handler source with the result type that handler takes.
	 */
	public TaskProcessor<C> setResultHandler(Object resultHandler, Class<?> resultType);
	public TaskProcessor<C> setResultHandler(Class<?> resultHandlerClass, Class<?> resultType);
	public TaskProcessor<C> setResultHandler(Object owner, Class<?> resultHandlerClass, Class<?> resultType);
	public TaskProcessor<C> setFailureHaltDuration(long duration, TimeUnit unit);
	
	public void startInBackground();
	public void processUntilComplete() throws TaskBoardException;
	
	public void shutdown();
	public boolean shutdown(long timeout, TimeUnit unit);
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException;
}
