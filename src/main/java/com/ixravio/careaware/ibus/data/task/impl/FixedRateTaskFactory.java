package com.ixravio.careaware.ibus.data.task.impl;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.tenant.TenantContext;
import com.ixravio.careaware.ibus.data.task.Task;
import com.ixravio.careaware.ibus.data.task.TaskFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * An implementation of {@link TaskFactory} that can be scheduled to produce {@link Task}s at fixed rate.
 * </p>
 * 
 * <p>
 * This factory creates {@link Task} objects with a {@link FixedRateRecurrence}.
 * </p>
 * 
 * <p>
 * This class is <b>NOT</b> thread-safe.
 * </p>
 */
public class FixedRateTaskFactory extends TaskFactory
{
    /**
     * Each setter replaces the template with a new instance. The recurrence constructor therefore
     * validates every change and throws IllegalArgumentException right away.
     */
    private FixedRateRecurrence template;
    private long expireRecurrenceAfter;

    /**
     * Constructs a {@code FixedRateTaskFactory} with a fixed rate of the given {@code rate} and {@code unit}. This value
     * will be initialized with no minimum delay, and with a default alignment time of 05:00 (UTC) all days of the week.
     * 
     * @param rate
     *        Rate of repeat for this factory's tasks. Must not be less than or equal to {@code 0}.
     * @param unit
     *        Unit for the {@code rate} parameter.
     * 
     * @throws IllegalArgumentException
     *         if {@code rate} is less than or equal to {@code 0}.
     */
    public FixedRateTaskFactory(long rate, TimeUnit unit)
    {
        // An offset of 19 hours puts daily runs at 05:00 UTC, since 24h - 19h = 5h after each UTC
        // midnight. For an hourly rate, 19h is a whole number of intervals, so runs fall on the
        // hour.
        template = new FixedRateRecurrence(unit.toMillis(rate), 0, TimeUnit.HOURS.toMillis(19), 0, Long.MAX_VALUE,
                IBusUtils.<Integer> emptySet());
        // 0 means there is no cutoff relative to task creation.
        expireRecurrenceAfter = 0;
    }

    public FixedRateRecurrence newRecurrence(long now)
    {
        /*
         * Uses the template's recurrence expiration time if one is set, otherwise the time derived from expire
         * recurrence after, and otherwise Long.MAX_VALUE.
         */
        long recurrenceExpirationTime = expireRecurrenceAfter > 0
                ? (now + expireRecurrenceAfter < now ? Long.MAX_VALUE : now + expireRecurrenceAfter)
                : Long.MAX_VALUE;
        if (template.expireRecurrenceAt() != Long.MAX_VALUE)
        {
            recurrenceExpirationTime = template.expireRecurrenceAt();
        }
        // Shifts the schedule by the tenant key's hash so that tenants are spread out
        String tenantKey = TenantContext.getKey();
        // The hash may be negative, and Math.abs keeps the offset non-negative for the
        // constructor. The shift also moves any alignment set through alignWith, so the configured
        // time holds exactly only when no tenant key is present.
        long offset = Math.abs(tenantKey == null ? template.getOffset() : template.getOffset() + tenantKey.hashCode());
        return new FixedRateRecurrence(template.getInterval(), template.getMinDelay(),
                offset, template.getExpireAfter(),
                recurrenceExpirationTime, template.getDaysOfWeek());
    }

    /**
     * Sets the minimum delay to wait between one execution of and its next recurrence of this factories tasks .
     * 
     * @param minDelay
     *        Amount of time which must elapse between subsequent executions of this factories tasks.
     * @param unit
     *        Unit for the {@code minDelay} parameter.
     * @return The TaskFactory instance being configured.
     */
    public FixedRateTaskFactory minDelay(long minDelay, TimeUnit unit)
    {
        template = new FixedRateRecurrence(template.getInterval(), unit.toMillis(minDelay),
                template.getOffset(), template.getExpireAfter(),
                template.expireRecurrenceAt(), template.getDaysOfWeek());
        return this;
    }

    /**
     * Sets the alignment for this task (overrides previous alignment). Task executions will be aligned with the given
     * calendar (e.g. if {@code 6:30} and the value of rate corresponds to hourly rate, then this factories tasks will
     * be scheduled each hour at {@code :30}). The default alignment time is 05:00 (UTC).
     * 
     * @param alignWith
     *        The calendar; if specific fields are unset, then they will be ignored and the value of the current
     *        calendar field will be used instead.
     * @return The TaskFactory instance being configured.
     */
    public FixedRateTaskFactory alignWith(Calendar alignWith)
    {
        long interval = template.getInterval();
        long offset;
        /*
         * Calculate the offset that puts the schedule line up exactly with the given calendar, which may be negative.
         * Next we'll loop until it is no longer negative.
         */
        offset = -alignWith.getTimeInMillis() % interval - interval;
        while (offset < 0)
        {
            offset += interval;
        }
        template = new FixedRateRecurrence(template.getInterval(), template.getMinDelay(),
                offset, template.getExpireAfter(),
                template.expireRecurrenceAt(), template.getDaysOfWeek());
        return this;
    }

    /**
     * Sets the days of the week that this factories tasks may be scheduled to execute.
     * 
     * @param daysOfWeek
     *        Days of the week on which this factories tasks can execute. All values must be within the range
     *        {@link FixedRateRecurrence#SUNDAY} to {@link FixedRateRecurrence#SATURDAY}.
     * @return The TaskFactory instance being configured.
     */
    public FixedRateTaskFactory daysOfWeek(int... daysOfWeek)
    {
        // Sorting makes the stored order, and so toString, ascending whatever the argument order.
        // Calling with no days clears the restriction and allows every day. Out-of-range days are
        // rejected by the recurrence constructor.
        List<Integer> list = new ArrayList<Integer>(daysOfWeek.length);
        for (int day : daysOfWeek)
        {
            list.add(day);
        }
        Collections.sort(list);
        template = new FixedRateRecurrence(template.getInterval(), template.getMinDelay(),
                template.getOffset(), template.getExpireAfter(),
                template.expireRecurrenceAt(), list);
        return this;
    }

    /**
     * Sets the lifetime of this factories tasks (overrides previous value). By default, tasks never expire.
     * 
     * @param expireAfter
     *        The amount of a tasks lifetime (in milliseconds) starting when the task is released for scheduling.
     * @return The TaskFactory instance being configured.
     */
    public FixedRateTaskFactory expireAfter(long expireAfter)
    {
        // Negative values are rejected by the recurrence constructor; 0 restores "never expires".
        template = new FixedRateRecurrence(template.getInterval(), template.getMinDelay(),
                template.getOffset(), expireAfter,
                template.expireRecurrenceAt(), template.getDaysOfWeek());
        return this;
    }

    /**
     * Sets the lifetime of this factories tasks (overrides previous value). By default, tasks never expire.
     * 
     * @param expireAfter
     *        The amount of a tasks lifetime starting when the task is released for scheduling.
     * @param unit
     *        Unit for the {@code expireAfter} parameter.
     * @return The TaskFactory instance being configured.
     */
    public FixedRateTaskFactory expireAfter(long expireAfter, TimeUnit unit)
    {
        return expireAfter(unit.toMillis(expireAfter));
    }

    /**
     * Sets the lifetime of this factory, and thus this factories tasks, through a cutoff time for task re-scheduling
     * (overrides previous value).
     * By default, tasks do not have a recurrence expiration time.
     * 
     * @param time
     *        The timestamp to stop this factories tasks recurrence.
     * @return The TaskFactory instance being configured.
     */
    public FixedRateTaskFactory expireRecurrenceAt(long time)
    {
        // time must be positive. Any value other than Long.MAX_VALUE overrides
        // expireRecurrenceAfter in newRecurrence.
        template = new FixedRateRecurrence(template.getInterval(), template.getMinDelay(),
                template.getOffset(), template.getExpireAfter(),
                time, template.getDaysOfWeek());
        return this;
    }

    /**
     * Sets the lifetime of this factories tasks' recurrence, relative to the time each task is created
     * (overrides previous value).
     * By default, tasks do not have a recurrence expiration time.
     * 
     * @param time
     *        The amount of the recurrence lifetime starting when a task is created.
     * @return The TaskFactory instance being configured.
     */
    public FixedRateTaskFactory expireRecurrenceAfter(long time)
    {
        // This value is not validated. 0 or a negative value means no relative cutoff, because
        // newRecurrence uses it only when positive.
        expireRecurrenceAfter = time;
        return this;
    }

    /**
     * Sets the lifetime of this factories tasks' recurrence, relative to the time each task is created
     * (overrides previous value).
     * By default, tasks do not have a recurrence expiration time.
     * 
     * @param time
     *        The amount of the recurrence lifetime starting when a task is created.
     * @param unit
     *        Unit for the {@code time} parameter.
     * @return The TaskFactory instance being configured.
     */
    public FixedRateTaskFactory expireRecurrenceAfter(long time, TimeUnit unit)
    {
        return expireRecurrenceAfter(unit.toMillis(time));
    }

    @Override
    protected long getNow()
    {
        return System.currentTimeMillis();
    }

    @Override
    protected <C> Task.Builder<C> newBuilder(String id, boolean unique, C content, long now)
    {
        // The recurrence is built per task from the current tenant key, so the result depends on
        // the tenant context at the time of the call.
        FixedRateRecurrence recurrence = newRecurrence(now);
        long availableAt = recurrence.nextAvailableAt(now);
        // The first expiry is the earlier of the task lifetime counted from availableAt and the
        // recurrence cutoff. For availableAt 10:00, expireAfter 30 minutes and a cutoff at 10:15,
        // expireAt is 10:15. A non-positive availableAt falls back to now as the start.
        long expireAt = Math.min(recurrence.nextExpireAt(availableAt > 0 ? availableAt : now), recurrence.expireRecurrenceAt());

        return super.newBuilder(id, unique, content, now)
                .availableAt(availableAt)
                .expireAt(expireAt)
                .recurrence(recurrence);
    }
}
