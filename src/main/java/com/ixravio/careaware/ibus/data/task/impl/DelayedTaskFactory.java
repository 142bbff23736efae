package com.ixravio.careaware.ibus.data.task.impl;

import com.ixravio.careaware.ibus.data.task.Task;
import com.ixravio.careaware.ibus.data.task.TaskFactory;
import com.ixravio.system.exception.Verifier;

import java.util.concurrent.TimeUnit;

/**
 * The {@link DelayedTaskFactory} generates tasks that can be set to be available in the future or expire at some point.
 */
public class DelayedTaskFactory extends TaskFactory
{
    /**
     * Both delays are in milliseconds, and zero means the delay is not applied.
     */
    private long availableAfter;
    private long expireAfter;

    /**
     * Time after "now" that the task will be available.
     *
     * @param availableAfter the number of milliseconds to wait before making the tasks available
     * @return this to allow for method chaining
     */
    public DelayedTaskFactory availableAfter(final long availableAfter)
    {
        Verifier.verifyNotNegative(availableAfter);
        this.availableAfter = availableAfter;
        return this;
    }

    /**
     * Time after "now" that the task will be available.
     *
     * @param availableAfter the number of units of time to wait before making the tasks available
     * @param unit the units of time to apply
     * @return this to allow for method chaining
     */
    public DelayedTaskFactory availableAfter(final long availableAfter, final TimeUnit unit)
    {
        // Converted to milliseconds, so any sub-millisecond part is truncated.
        return availableAfter(unit.toMillis(availableAfter));
    }

    /**
     * Time after "now" the task will expire.
     *
     * @param expireAfter the number of milliseconds after becoming available the tasks will expire
     * @return this to allow for method chaining
     */
    public DelayedTaskFactory expireAfter(final long expireAfter)
    {
        Verifier.verifyNotNegative(expireAfter);
        this.expireAfter = expireAfter;
        return this;
    }

    /**
     * Time after "now" the task will expire.
     *
     * @param expireAfter the number of units of time to wait after the task becomes available before expiring
     * @param unit the units of time to apply
     * @return this to allow for method chaining
     */
    public DelayedTaskFactory expireAfter(final long expireAfter, final TimeUnit unit)
    {
        return expireAfter(unit.toMillis(expireAfter));
    }

    @Override
    protected long getNow()
    {
        // Returns -1 without reading the clock when neither delay is set. newBuilder then applies
        // neither delay.
        return (availableAfter <= 0) && (expireAfter <= 0) ? -1 : System.currentTimeMillis();
    }

    @Override
    protected <C> Task.Builder<C> newBuilder(final String id, final boolean retryable, final C content, final long now)
    {
        final Task.Builder<C> b = super.newBuilder(id, retryable, content, now);

        if (availableAfter > 0)
        {
            // For example, now 1000 with availableAfter 500 gives an available time of 1500.
            b.availableAt(now + availableAfter);
        }

        if (expireAfter > 0)
        {
            // Expiry is counted from availability. For example, now 1000, availableAfter 500 and
            // expireAfter 2000 give 3500. With no delay it is counted from now.
            b.expireAt(availableAfter + now + expireAfter);
        }

        return b;
    }
}
