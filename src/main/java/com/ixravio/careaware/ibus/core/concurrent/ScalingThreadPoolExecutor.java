package com.ixravio.careaware.ibus.core.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool that starts a new thread for each task until it runs maxThreads, queues tasks after that
 * (rejecting them with a RejectedExecutionException once the queue is full) and lets idle threads end after
 * the keep alive time. Its daemon threads carry no context of the submitting thread.
 */
public class ScalingThreadPoolExecutor extends ThreadPoolExecutor {
    /**
     * @param maxThreads maximum number of threads
     * @param keepAliveTime time an idle thread waits for work before it ends
     * @param unit unit of keepAliveTime
     * @param queueCapacity maximum number of waiting tasks
     * @param threadName thread name prefix
     */
    public ScalingThreadPoolExecutor(int maxThreads, long keepAliveTime, TimeUnit unit, int queueCapacity,
            String threadName) {
        super(maxThreads, maxThreads, keepAliveTime, unit, new LinkedBlockingQueue<Runnable>(queueCapacity),
                new ContextualThreadFactory(threadName, true).wrapWithContext(false));
        allowCoreThreadTimeOut(true);
    }
}
