package com.ixravio.careaware.ibus.data.task.impl;

import com.ixravio.careaware.ibus.data.task.Task;
import com.ixravio.careaware.ibus.data.task.TaskFactory;

/**
 * <p>
 * An implementation of {@link TaskFactory} that can be scheduled to execute relative to a fixed schedule. It does not
 * create recurring tasks.
 * </p>
 * 
 * <p>This class is <b>NOT</b> thread-safe.</p>
 */
public class FixedTimeTaskFactory extends TaskFactory {
    /**
     * A default of 0 makes tasks available at any time from the epoch on. Long.MAX_VALUE means
     * they never expire.
     */
    private long availableAt;
    private long expireAt = Long.MAX_VALUE;

    /**
     * Sets the timestamp that defines the beginning of a time interval for this factories tasks. The task is eligible
     * for scheduling only on or after this time.
     * 
     * @param availableAt
     *        Time when this factorie's tasks are available.
     * @return The TaskFactory instance being configured.
     */
    public FixedTimeTaskFactory availableAt(long availableAt) {
        this.availableAt = availableAt;
        return this;
    }

    /**
     * Sets the timestamp that defines the end of a time interval for this factories tasks. The task is eligible
     * for scheduling only before this time.
     * 
     * @param expireAt
     *        Time when this factories tasks expire.
     * @return The TaskFactory instance being configured.
     */
    public FixedTimeTaskFactory expireAt(long expireAt) {
        this.expireAt = expireAt;
        return this;
    }

    @Override
    protected <C> Task.Builder<C> newBuilder(String id, boolean unique, C content, long now) {
        // No recurrence is attached here. Every task this factory builds gets the same window
        // until the setters change it.
        return super.newBuilder(id, unique, content, now)
                .availableAt(availableAt)
                .expireAt(expireAt);
    }
}
