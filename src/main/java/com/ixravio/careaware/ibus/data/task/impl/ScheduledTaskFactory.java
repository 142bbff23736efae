package com.ixravio.careaware.ibus.data.task.impl;

import com.ixravio.careaware.ibus.data.task.Task;
import com.ixravio.careaware.ibus.data.task.TaskFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * {@link TaskFactory} implementation that creates {@link Task} instances which have {@link ScheduledRecurrence} tasks
 * that are scheduled according to the specified parameters. The first time each task is scheduled to run will be the
 * closest {@code minutesOfHour, hoursOfDay, daysOfMonth/daysOfWeek} matches according to the specified
 * {@link TimeZone}.
 * <p>
 * This factory has been built to support a fluent style construction to simplify {@link ScheduledRecurrence}
 * tasks that need to occur at a certain period or on a specific time. Each setter replaces any values
 * previously set for the same parameter.
 *
 * <p>Some examples:
 * <pre>
 * // Fires every 10 minutes
 * TaskFactory taskFactory = new ScheduledTaskFactory().minutesOfHour(0, 10, 20, 30, 40, 50);
 * // Fires at 2 AM on the last day of the month
 * TaskFactory taskFactory = new ScheduledTaskFactory().minutesOfHour(0).hoursOfDay(2)
 *     .daysOfMonth(-1);
 * // Fires at 2 AM on all but the last three days of the month
 * TaskFactory taskFactory = new ScheduledTaskFactory().minutesOfHour(0).hoursOfDay(2)
 *     .daysOfMonth(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, -4, -3, -2);
 * // Fires Monday-Friday (ScheduledRecurrence treats Sunday as 1, Saturday as 7) at 2 AM
 * TaskFactory taskFactory = new ScheduledTaskFactory().minutesOfHour(0).hoursOfDay(2).daysOfWeek(2, 3, 4, 5, 6);
 * </pre>
 *
 */
public class ScheduledTaskFactory extends TaskFactory {
    /**
     * Each field stays null until its setter is called, and it is handed to ScheduledRecurrence in
     * that state.
     */
    private TimeZone timeZone;
    private Collection<Integer> minutesOfHour;
    private Collection<Integer> hoursOfDay;
    private Collection<Integer> daysOfMonth;
    private Collection<Integer> daysOfWeek;
    /**
     * Zero means "not set". Only positive values for either expiry field take effect in
     * newRecurrence.
     */
    private long expireRecurrenceAfter = 0L;
    private long expireRecurrenceAt = 0L;

    /**
     * Creates a new ScheduledRecurrence using the time zone and scheduled time parameters of this factory.
     * <p/>
     * The parameters are not defensively cloned into the newly created ScheduledRecurrence, therefore modifying a
     * parameter collection after passing it to this factory will also modify the same collection in the newly created
     * recurrence.
     *
     * @param now Time in milliseconds since the epoch for when this recurrence is being created
     * @return a new ScheduledRecurrence with the time zone and scheduled time parameters of this factory and expiration
     *  date equal to expireRecurrenceAt if set, otherwise now + expireRecurrenceAfter if set, otherwise
     *  {@link Long#MAX_VALUE}.
     */
    public ScheduledRecurrence newRecurrence(long now) {
        // The relative expiry is measured from the creation time, e.g. now = 1,000,000 and
        // expireRecurrenceAfter = 60,000 gives 1,060,000. When it is not set, the recurrence never
        // expires.
        long recurrenceExpirationTime = expireRecurrenceAfter > 0
                ? (now + expireRecurrenceAfter < now ? Long.MAX_VALUE : now + expireRecurrenceAfter)
                : Long.MAX_VALUE;

        // This check comes after the relative expiry is computed, so a positive absolute time
        // overrides it. That ordering is what gives expireRecurrenceAt precedence when both are
        // set.
        if (expireRecurrenceAt > 0) {
            recurrenceExpirationTime = expireRecurrenceAt;
        }

        return new ScheduledRecurrence(recurrenceExpirationTime, timeZone, minutesOfHour, hoursOfDay,
                daysOfMonth, daysOfWeek);
    }

    /**
     * The time zone within which all {@link ScheduledRecurrence}-based tasks that will be created by this factory will
     * be expected to operate.
     *
     * @param timeZone The time zone within which all {@link ScheduledRecurrence}-based tasks that will be created by
     *      this factory will be expected to operate.
     * @return this factory, for chaining.
     */
    public ScheduledTaskFactory timeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
        return this;
    }

    /**
     * Set the days of the month when tasks should be scheduled to run.
     *
     * @param daysOfMonth The days of the month when tasks should be scheduled to run.
     * @return this ScheduledTaskFactory, for chaining.
     */
    public ScheduledTaskFactory daysOfMonth(Integer... daysOfMonth) {
        // Arrays.asList wraps the varargs array without copying it. When the caller passes an
        // existing Integer[], later writes to that array show up in every recurrence built
        // afterwards. Calling with no arguments stores an empty list, which is not the same as
        // leaving the field null.
        this.daysOfMonth = Arrays.asList(daysOfMonth);
        return this;
    }

    /**
     * Set the days of the week when tasks should be scheduled to run.
     * <p/>
     * ScheduledRecurrence uses the system defined values for days of the week. {@link java.util.Calendar#SUNDAY} is
     * defined as 1 and {@link java.util.Calendar#SATURDAY} is defined as 7.
     *
     * @param daysOfWeek The days of the week when tasks should be scheduled to run.
     * @return this ScheduledTaskFactory, for chaining.
     */
    public ScheduledTaskFactory daysOfWeek(Integer... daysOfWeek) {
        // Same as the other setters: the caller's array is wrapped without a copy, and each call
        // replaces the previous values.
        this.daysOfWeek = Arrays.asList(daysOfWeek);
        return this;
    }

    /**
     * Set the hours of the day when tasks should be scheduled to run.
     *
     * @param hoursOfDay The hours of the day when tasks should be scheduled to run.
     * @return this ScheduledTaskFactory, for chaining.
     */
    public ScheduledTaskFactory hoursOfDay(Integer... hoursOfDay) {
        this.hoursOfDay = Arrays.asList(hoursOfDay);
        return this;
    }

    /**
     * Set the minutes of the hour when tasks should be scheduled to run.
     * 
     * @param minutesOfHour The minutes of the hour when tasks should be scheduled to run.
     * @return this ScheduledTaskFactory, for chaining.
     */
    public ScheduledTaskFactory minutesOfHour(Integer... minutesOfHour) {
        this.minutesOfHour = Arrays.asList(minutesOfHour);
        return this;
    }

    /**
     * Set the time in milliseconds since the epoch after which no new recurrences will be created. When any task
     * created by this factory either finishes successfully or is cancelled, then (if the recurrence has not been
     * canceled by calling {@link com.ixravio.careaware.ibus.data.task.Task#onSuccess()}) a new non-isUnique recurrence
     * task with the same content will be created that runs at the next scheduled time if and only if the recurrence will
     * not expire before the next time that the task should be scheduled.
     * <p/>
     * {@code expireRecurrenceAfter} and {@code expireRecurrenceAt} are both supported. If both are set,
     * {@code expireRecurrenceAt} takes precedence.
     *
     * @param expireRecurrenceAt The time in milliseconds since the epoch after which no new recurrences will be
     *      created.
     * @return this ScheduledTaskFactory, for chaining.
     * @see ScheduledRecurrence#nextAvailableAt(long)
     */
    public ScheduledTaskFactory expireRecurrenceAt(long expireRecurrenceAt) {
        this.expireRecurrenceAt = expireRecurrenceAt;
        return this;
    }

    /**
     * Set the value in milliseconds to add to the current time to determine when no new recurrences will be created.
     * When any task created by this factory either finishes successfully or is cancelled, then (if the recurrence has
     * not been cancelled by calling {@link com.ixravio.careaware.ibus.data.task.Task#onSuccess()}) a new non-isUnique
     * recurrence task with the same content will be created that runs at the next scheduled time if and only if the
     * recurrence will not expire before the next time that the task should be scheduled.
     * <p/>
     * {@code expireRecurrenceAfter} and {@code expireRecurrenceAt} are both supported. If both are set,
     * {@code expireRecurrenceAt} takes precedence.
     *
     * @param expireRecurrenceAfter The value in milliseconds to add to the current time to determine when no new
     *      recurrences will be created.
     * @return this ScheduledTaskFactory, for chaining.
     * @see ScheduledRecurrence#nextAvailableAt(long)
     */
    public ScheduledTaskFactory expireRecurrenceAfter(long expireRecurrenceAfter) {
        this.expireRecurrenceAfter = expireRecurrenceAfter;
        return this;
    }

    /**
     * Set the value in the specified TimeUnit to add to the current time to determine when no new recurrences will be
     * created. When any task created by this factory either finishes successfully or is cancelled, then (if the
     * recurrence has not been cancelled by calling {@link com.ixravio.careaware.ibus.data.task.Task#onSuccess()}) a new
     * non-isUnique recurrence task with the same content will be created that runs at the next scheduled time if and
     * only if the recurrence will not expire before the next time that the task should be scheduled. This method just
     * allows callers to set expireRecurrenceAfter in units other than milliseconds.
     * <p/>
     * {@code expireRecurrenceAfter} and {@code expireRecurrenceAt} are both supported. If both are set,
     * {@code expireRecurrenceAt} takes precedence.
     *
     * @param expireRecurrenceAfter The value in the specified TimeUnit to add to the current time to determine when no
     *      new recurrences will be created.
     * @param unit TimeUnit of expireRecurrenceAfter.
     * @return this ScheduledTaskFactory, for chaining.
     * @see ScheduledRecurrence#nextAvailableAt(long)
     */
    public ScheduledTaskFactory expireRecurrenceAfter(long expireRecurrenceAfter, TimeUnit unit) {
        // The value is converted to milliseconds and then takes the single-argument path, e.g. 2
        // HOURS becomes 7,200,000 ms. TimeUnit.toMillis clamps to Long.MAX_VALUE on overflow.
        return expireRecurrenceAfter(unit.toMillis(expireRecurrenceAfter));
    }

    @Override
    protected long getNow() {
        // Wall-clock time is used as the base for both the first scheduled run and the relative
        // expiry.
        return System.currentTimeMillis();
    }

    /**
     * Each task gets its own recurrence built from the factory settings at this moment. Changing
     * the factory later does not affect tasks already built.
     */
    @Override
    protected <C> Task.Builder<C> newBuilder(String id, boolean unique, C content, long now) {
        // Create a recurrence
        ScheduledRecurrence recurrence = newRecurrence(now);

        // Next available time is when the task is available to be run next from the time supplied
        long availableAt = recurrence.nextAvailableAt(now);

        // Expire the task at the recurrence date from the next available time or the recurrence expiration, whichever is
        // earlier.
        long expireAt = recurrence.nextExpireAt(availableAt > 0 ? availableAt : now);

        // Ensure the task doesn't expire after the recurrence itself
        expireAt = Math.min(expireAt, recurrence.expireRecurrenceAt());

        // The base builder is created first, and its availability and expiry are then replaced
        // with the schedule-derived values.
        return super.newBuilder(id, unique, content, now)
                    .availableAt(availableAt)
                    .expireAt(expireAt)
                    .recurrence(recurrence);
    }
}
