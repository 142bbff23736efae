/*
 * Computes release times for a recurring task on a fixed grid. Slots fall where (time + offset) is
 * a multiple of interval. A slot is pushed forward by whole intervals until it is at least
 * minDelay away and, if days of week are set, until it lands on an allowed weekday. Each run
 * expires a fixed span after a given time, and expireRecurrenceAt is a separate absolute cutoff.
 * All fields are validated and set once in the constructor, and toString emits the text that
 * FixedRateRecurrenceParser reads back.
 */
package com.ixravio.careaware.ibus.data.task.impl;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.data.task.TaskRecurrence;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * <p>
 * An implementation of {@link TaskRecurrence} that re-scheduled tasks at a fixed rate.
 * </p>
 * 
 * <p>This class is <b>thread-safe</b>.</p>
 *
 * @see FixedRateTaskFactory
 */
public class FixedRateRecurrence implements TaskRecurrence
{
    /**
     * These equal Calendar's DAY_OF_WEEK values, so allowed days compare directly with
     * cal.get(Calendar.DAY_OF_WEEK); SUNDAY and SATURDAY also bound the range the constructor
     * accepts.
     */
    public static final int SUNDAY = Calendar.SUNDAY;
    public static final int MONDAY = Calendar.MONDAY;
    public static final int TUESDAY = Calendar.TUESDAY;
    public static final int WEDNESDAY = Calendar.WEDNESDAY;
    public static final int THURSDAY = Calendar.THURSDAY;
    public static final int FRIDAY = Calendar.FRIDAY;
    public static final int SATURDAY = Calendar.SATURDAY;

    private final long interval;
    private final long minDelay;
    private final long offset;
    /**
     * Zero means each run never expires, because nextExpireAt then returns Long.MAX_VALUE.
     */
    private final long expireAfter;
    /**
     * Absolute cutoff in epoch milliseconds; Long.MAX_VALUE stands for no cutoff, and toString
     * leaves the field out in that case.
     */
    private final long expireRecurrenceAt;
    /**
     * An empty set places no weekday restriction on nextAvailableAt.
     */
    private final Set<Integer> daysOfWeek;

    FixedRateRecurrence(long interval, long minDelay, long offset, long expireAfter, long expireRecurrenceAt, Collection<Integer> daysOfWeek)
    {
        if (interval <= 0)
        {
            throw new IllegalArgumentException(interval + " is not a valid argument. The interval must be positive.");
        }
        this.interval = interval;
        if (minDelay < 0)
        {
            throw new IllegalArgumentException(minDelay + " is not a valid argument. The minimum delay must not be negative.");
        }
        this.minDelay = minDelay;
        if (offset < 0)
        {
            throw new IllegalArgumentException(offset + " is not a valid argument. The offset must not be negative.");
        }
        this.offset = offset;
        if (expireAfter < 0)
        {
            throw new IllegalArgumentException(expireAfter + " is not a valid argument. The expire after time must not be negative.");
        }
        this.expireAfter = expireAfter;
        if (expireRecurrenceAt <= 0)
        {
            throw new IllegalArgumentException(expireRecurrenceAt + " is not a valid argument. The recurrence expiration time must be positive.");
        }
        this.expireRecurrenceAt = expireRecurrenceAt;
        // daysOfWeek must not be null, since iterating it would throw NullPointerException.
        for (int day : daysOfWeek)
        {
            if (day < SUNDAY || day > SATURDAY)
            {
                throw new IllegalArgumentException(day + " is not a valid argument. Days of the week must be a valid number between " +
                    SUNDAY + " and " + SATURDAY + ".");
            }
        }
        // Copies the caller's collection, so later changes to it have no effect here; duplicates
        // collapse and the first-seen order is kept for toString.
        this.daysOfWeek = new LinkedHashSet<Integer>(daysOfWeek);
    }

    public long getInterval()
    {
        return interval;
    }

    public long getMinDelay()
    {
        return minDelay;
    }

    public long getOffset()
    {
        return offset;
    }

    public long getExpireAfter()
    {
        return expireAfter;
    }

    public Set<Integer> getDaysOfWeek()
    {
        return Collections.unmodifiableSet(daysOfWeek);
    }

    @Override
    public long nextAvailableAt(long time)
    {
        // Example with interval 3600000, offset 0 and time 5400000: the remainder is 1800000, so
        // the next slot is 1800000 ahead, at 7200000. A time already on the grid gives remainder 0
        // and a full interval, so the slot is strictly after time.
        long timeUntilNext = interval - (time + offset) % interval;
        // A slot nearer than minDelay is skipped by whole intervals, which keeps the result on
        // the same grid.
        while (timeUntilNext < minDelay)
        {
            timeUntilNext += interval;
        }
        // The date arguments are overwritten by setTimeInMillis; the weekday is read in the JVM's
        // default time zone.
        GregorianCalendar cal = new GregorianCalendar(0, 0, 0);
        cal.setTimeInMillis(time + timeUntilNext);

        if (daysOfWeek.size() > 0)
        {
            // Each step adds one interval to stay on the grid; a daily interval reaches an allowed
            // weekday within six steps.
            while (!daysOfWeek.contains(cal.get(Calendar.DAY_OF_WEEK)))
            {
                // A whole number of weeks never changes the weekday, so no allowed day is reached.
                if (interval % (7L * 24 * 60 * 60 * 1000) == 0)
                {
                    return Long.MAX_VALUE;
                }
                cal.setTimeInMillis(cal.getTimeInMillis() + interval);
            }
        }

        return cal.getTimeInMillis();
    }

    @Override
    public long nextExpireAt(long time)
    {
        // The constructor rejects negatives, so only zero reaches this branch.
        if (expireAfter <= 0)
        {
            return Long.MAX_VALUE;
        }
        return time + expireAfter;
    }

    @Override
    public long expireRecurrenceAt()
    {
        return expireRecurrenceAt;
    }

    @Override
    public int hashCode()
    {
        // expireRecurrenceAt is excluded here and in equals, so recurrences differing only in that
        // cutoff are equal.
        return IBusUtils.hashCode(interval, minDelay, offset, expireAfter, daysOfWeek);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }

        FixedRateRecurrence o = (FixedRateRecurrence) obj;
        return interval == o.interval
                && minDelay == o.minDelay
                && offset == o.offset
                && expireAfter == o.expireAfter
                && IBusUtils.equal(daysOfWeek, o.daysOfWeek);
    }

    @Override
    public String toString()
    {
        String returnString = FixedRateRecurrence.class.getSimpleName() + ": [rate='" + interval + "', minDelay='" + minDelay
                + "', offset='" + offset + "', expireAfter='" + expireAfter;
        // Example output: "FixedRateRecurrence: [rate='3600000', minDelay='0', offset='0',
        // expireAfter='0', daysOfWeek=[2, 4]]". When the field is omitted, the parser restores
        // Long.MAX_VALUE.
        if (expireRecurrenceAt != Long.MAX_VALUE)
        {
            returnString += "', expireRecurrenceAt='" + expireRecurrenceAt;
        }
        returnString += "', daysOfWeek=" + daysOfWeek + "]";
        return returnString;
    }
}
