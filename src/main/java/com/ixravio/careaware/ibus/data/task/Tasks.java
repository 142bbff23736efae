package com.ixravio.careaware.ibus.data.task;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.data.task.impl.BasicTaskFactory;
import com.ixravio.careaware.ibus.data.task.impl.DelayedTaskFactory;
import com.ixravio.careaware.ibus.data.task.impl.FixedRateRecurrence;
import com.ixravio.careaware.ibus.data.task.impl.FixedRateRecurrenceParser;
import com.ixravio.careaware.ibus.data.task.impl.FixedRateTaskFactory;
import com.ixravio.careaware.ibus.data.task.impl.FixedTimeTaskFactory;
import com.ixravio.careaware.ibus.data.task.impl.ScheduledRecurrence;
import com.ixravio.careaware.ibus.data.task.impl.ScheduledRecurrenceParser;
import com.ixravio.careaware.ibus.data.task.impl.ScheduledTaskFactory;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Convenience class for interacting with {@link Task} and {@link Task.Builder}.
 * 
 */
public class Tasks
{
    private final static I18N I18N = I18NFactory.createI18N(Tasks.class);

    /**
     * Creates a basic factory for constructing tasks.
     * 
     * @return factory
     */
    public static BasicTaskFactory
    newBasicFactory()
    {
        return new BasicTaskFactory();
    }

    /**
     * Creates a factory for constructing tasks based on the time that the task was created/updated.
     * 
     * @return factory
     */
    public static DelayedTaskFactory
    newDelayedFactory()
    {
        return new DelayedTaskFactory();
    }

    /**
     * Creates a new fixed time factory for constructing tasks based on when the task is updated.
     * 
     * @return factory
     */
    public static FixedTimeTaskFactory
    newFixedTimeFactory()
    {
        return new FixedTimeTaskFactory();
    }

    /**
     * Creates a new factory for constructing tasks based on its last occurrence and a fixed rate, which may be helpful
     * for retrying.
     * 
     * @param rate, > 0
     * @param unit, not null
     * 
     * @return factory
     */
    public static FixedRateTaskFactory
    newFixedRateFactory(long rate, TimeUnit unit)
    {
        return new FixedRateTaskFactory(rate, unit);
    }

    /**
     * Creates a new scheduled factory for constructing repeating tasks based on a schedule.
     * 
     * @return factory
     */
    public static ScheduledTaskFactory
    newScheduledTaskFactory()
    {
        return new ScheduledTaskFactory();
    }

    /**
     * Creates a new scheduled factory for scheduling daily recurrence.
     * 
     * @param hourOfDay hour of the day for the recurrence
     * @param minuteOfHour minute of the hour for the recurrence
     * @return factory
     */
    public static ScheduledTaskFactory
    newDailyScheduledTaskFactory(int hourOfDay, int minuteOfHour)
    {
        return new ScheduledTaskFactory().hoursOfDay(hourOfDay).minutesOfHour(minuteOfHour);
    }

    /**
     * Creates a new scheduled factory for scheduling weekly recurrence.
     * 
     * @param dayOfWeek day of the week to schedule for a week
     * @param hourOfDay hour of the day for the recurrence
     * @param minuteOfHour minute of the hour for the recurrence
     * @return factory
     */
    public static ScheduledTaskFactory
    newWeeklyScheduledTaskFactory(int dayOfWeek, int hourOfDay, int minuteOfHour)
    {
        return new ScheduledTaskFactory().daysOfWeek(dayOfWeek).hoursOfDay(hourOfDay).minutesOfHour(minuteOfHour);
    }

    /**
     * Creates a scheduled factory for scheduling monthly recurrence.
     * 
     * @param dayOfMonth day of the month to schedule for a month
     * @param hourOfDay hour of the day for the recurrence
     * @param minuteOfHour minute of the hour for the recurrence
     * @return factory
     */
    public static ScheduledTaskFactory
    newMonthlyScheduledTaskFactory(int dayOfMonth, int hourOfDay, int minuteOfHour)
    {
        return new ScheduledTaskFactory().daysOfMonth(dayOfMonth).hoursOfDay(hourOfDay).minutesOfHour(minuteOfHour);
    }

    /**
     * Reschedules the task such that its dates are updated, given the recurrence rules.
     * 
     * @param task, not null
     * @return task, null if next occurrence does not exist
     */
    public static <C> Task<C>
    reschedule(Task<C> task)
    {
        // An empty result means the task has no recurrence or its recurrence has ended. Both cases
        // return null.
        List<Task<C>> list = reschedule(IBusUtils.asList(task));
        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * Reschedules the tasks such that their dates are updated, given the recurrence rules.
     * 
     * @param tasks, not null, not containing a null element
     * @return rescheduled tasks, not null
     */
    public static <C> List<Task<C>>
    reschedule(Collection<Task<C>> tasks)
    {
        // One clock reading for the whole batch, so all tasks are rescheduled from the same time.
        final long now = System.currentTimeMillis();
        List<Task<C>> list = new ArrayList<Task<C>>();
        for (Task<C> task : tasks) {
            TaskRecurrence recurrence = task.getRecurrence();
            // Non-recurring tasks are dropped, not passed through unchanged, so the result can be
            // shorter than the input.
            if (recurrence == null) {
                continue;
            }
            // The recurrence is given the current time, not the task's own availableAt. A result
            // of 0 means available now.
            long availableAt = recurrence.nextAvailableAt(now);
            long expireRecurrenceAt = recurrence.expireRecurrenceAt();
            // The recurrence ends only when its last date is strictly before the next
            // availability. Equal values are still rescheduled.
            if (expireRecurrenceAt < availableAt) {
                continue; // recurrence has ended
            }
            // When availableAt is 0, expiry is computed from now instead. The result is capped at
            // the recurrence end, e.g. a next expiry of 5000 with an end of 4000 gives 4000.
            long expireAt =
                Math.min(recurrence.nextExpireAt((availableAt > 0) ? availableAt : now), expireRecurrenceAt);

            // Unique tasks get a new random ID on each reschedule. Content and recurrence carry
            // over, and both times are replaced.
            String id = task.isUnique() ? UUID.randomUUID().toString() : task.getID();
            list.add(new Task.Builder<C>(id, task.isUnique()).content(task.getContent()).availableAt(availableAt)
                .expireAt(expireAt).recurrence(recurrence).build());
        }
        return list;
    }

    /**
     * Parses a string for a task recurrence
     * 
     * @param recurrenceString
     * @return recurrence, or null if failed to parse string
     */
    public static TaskRecurrence
    parseRecurrence(String recurrenceString)
    {
        // Null or blank input returns null without logging. The prefix checks below use the
        // untrimmed string, so leading spaces make the input unrecognized.
        if (recurrenceString == null || recurrenceString.trim().isEmpty()) {
            return null;
        } else if (recurrenceString.startsWith(FixedRateRecurrence.class.getSimpleName())) {
            return FixedRateRecurrenceParser.parse(recurrenceString);
        } else if (recurrenceString.startsWith(ScheduledRecurrence.class.getSimpleName())) {
            return ScheduledRecurrenceParser.parse(recurrenceString);
        } else {
            I18N.log("unrecognizedRecurrence",
                "Failed to recognize the type of recurrence for the passed string: {0}",
                new Object[] {recurrenceString});
            return null;
        }
    }

    public static <C> Task<C>
    copy(Task<C> task)
    {
        // This is an exact copy, keeping the ID even for unique tasks.
        return new Task.Builder<C>(task).build();
    }

    public static <C> Map<String, Task<C>>
    asMap(Collection<Task<C>> tasks)
    {
        // Order follows the collection. A repeated ID keeps the later task but stays at the first
        // one's position.
        Map<String, Task<C>> map = new LinkedHashMap<String, Task<C>>();
        for (Task<C> task : tasks) {
            map.put(task.getID(), task);
        }
        return map;
    }

    public static <C> Map<String, C>
    asContentMap(Collection<Task<C>> tasks)
    {
        // A repeated ID keeps the later content at the first one's position.
        Map<String, C> map = new LinkedHashMap<String, C>();
        for (Task<C> task : tasks) {
            map.put(task.getID(), task.getContent());
        }
        return map;
    }

    public static List<String>
    getIDs(Collection<? extends Task<?>> tasks)
    {
        // Order and duplicate IDs are kept, unlike asMap.
        List<String> list = new ArrayList<String>();
        for (Task<?> task : tasks) {
            list.add(task.getID());
        }
        return list;
    }

    public static <C> List<C>
    getContent(Collection<Task<C>> tasks)
    {
        List<C> list = new ArrayList<C>();
        for (Task<C> task : tasks) {
            list.add(task.getContent());
        }
        return list;
    }

}
