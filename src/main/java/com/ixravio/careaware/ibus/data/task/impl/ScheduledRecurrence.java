package com.ixravio.careaware.ibus.data.task.impl;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.data.task.TaskRecurrence;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Implementation of {@link TaskRecurrence} that reschedules given specific calendar times.
 * </p>
 * <p>
 * <b>Note:</b>These schedules are based on 24 hour time.
 * </p>
 * <p>This class is <b>thread-safe</b>.</p>
 */
public class ScheduledRecurrence implements TaskRecurrence {
    private final long expireRecurrenceAt;
    private final TimeZone timeZone;

    /**
     * Sorted sets let higher() return the next allowed value. An empty set places no constraint on
     * that field.
     */
    private final NavigableSet<Integer> minutesOfHour = new TreeSet<Integer>();
    private final NavigableSet<Integer> hoursOfDay = new TreeSet<Integer>();
    private final NavigableSet<Integer> daysOfMonth = new TreeSet<Integer>();
    private final NavigableSet<Integer> daysOfWeek = new TreeSet<Integer>();

    ScheduledRecurrence(long expireRecurrenceAt, TimeZone timeZone, Collection<Integer> minutesOfHour,
            Collection<Integer> hoursOfDay, Collection<Integer> daysOfMonth,
            Collection<Integer> daysOfWeek) {

        if (expireRecurrenceAt <= 0) {
            throw new IllegalArgumentException(expireRecurrenceAt
                    + " is not a valid argument. The recurrence expiration time must be positive.");
        }
        this.expireRecurrenceAt = expireRecurrenceAt;

        // A null zone is replaced by the JVM default when the object is built. Later changes to
        // the default do not affect this instance.
        this.timeZone = timeZone == null ? TimeZone.getDefault() : timeZone;

        if (minutesOfHour != null) {
            for (int minute : minutesOfHour) {
                if (minute < 0 || minute > 59) {
                    throw new IllegalArgumentException(minute
                            + " is not a valid argument for a minute. Must be a valid number between 0 and 59.");
                }
            }
            this.minutesOfHour.addAll(minutesOfHour);
        }
        if (hoursOfDay != null) {
            for (int hour : hoursOfDay) {
                if (hour < 0 || hour > 23) {
                    throw new IllegalArgumentException(hour
                            + " is not a valid argument for an hour. Must be a valid number between 0 and 23.");
                }
            }
            this.hoursOfDay.addAll(hoursOfDay);
        }
        if (daysOfMonth != null) {
            for (int day : daysOfMonth) {
                // 31 is allowed. In shorter months such days are skipped, because increment bounds
                // the day by the month's actual length.
                if (day < 1 || day > 31) {
                    throw new IllegalArgumentException(day
                            + " is not a valid argument for a day of the month. Must be a valid number between 1 and 31.");
                }
            }
            this.daysOfMonth.addAll(daysOfMonth);
        }
        if (daysOfWeek != null) {
            for (int day : daysOfWeek) {
                // 1 to 7 matches Calendar.SUNDAY through Calendar.SATURDAY.
                if (day < 1 || day > 7) {
                    throw new IllegalArgumentException(day
                            + " is not a valid argument for a day of the week. Must be a valid number between 1 and 7.");
                }
            }
            this.daysOfWeek.addAll(daysOfWeek);
        }
    }

    /**
     * @return The timezone in which this recurrences' schedule is evaluated.
     */
    public TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * @return Minutes of the hour for which this recurrence is scheduled.
     */
    public Set<Integer> getMinutesOfHour() {
        return Collections.unmodifiableSortedSet(minutesOfHour);
    }

    /**
     * @return Hours of the day for which this recurrence is scheduled.
     */
    public Set<Integer> getHoursOfDay() {
        return Collections.unmodifiableSortedSet(hoursOfDay);
    }

    /**
     * @return Days of the month for which this recurrence is scheduled.
     */
    public Set<Integer> getDaysOfMonth() {
        return Collections.unmodifiableSortedSet(daysOfMonth);
    }

    /**
     * @return Days of the week for which this recurrence is scheduled.
     */
    public Set<Integer> getDaysOfWeek() {
        return Collections.unmodifiableSortedSet(daysOfWeek);
    }

    @Override
    public long nextAvailableAt(long time) {
        GregorianCalendar startCalendar = new GregorianCalendar(timeZone);
        // Add one minute to the supplied time to ensure that nextAvailableAt calls
        // always return the next possible time strictly after the given time.
        startCalendar.setTimeInMillis(time + TimeUnit.MINUTES.toMillis(1));

        /*
         * Internally, we'll use UTC as a base, or frame of reference,
         * for all calendar calculations since results will be much more
         * predictable without dealing with the variances in time zones.
         */
        GregorianCalendar nextAvailableTime = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // Only the wall-clock fields down to the minute are copied, which drops seconds and
        // milliseconds. For time 10:00:30 the search starts at 10:01, still after time. Searching
        // these fields in UTC avoids daylight-saving gaps and repeats.
        nextAvailableTime.set(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH),
                startCalendar.get(Calendar.DATE), startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE));

        // Find next time which satisfies all defined constraints
        while (true) {
            Integer nextYear = nextAvailableTime.get(Calendar.YEAR);
            Integer nextMonthOfYear = nextAvailableTime.get(Calendar.MONTH);
            Integer nextDayOfMonth = nextAvailableTime.get(Calendar.DATE);
            Integer nextDayOfWeek = nextAvailableTime.get(Calendar.DAY_OF_WEEK);
            Integer nextHourOfDay = nextAvailableTime.get(Calendar.HOUR_OF_DAY);
            Integer nextMinuteOfHour = nextAvailableTime.get(Calendar.MINUTE);

            // First, attempt the day of month, since it will "zero out" the hour and minute
            if (!isValid(nextDayOfMonth, daysOfMonth)) {
                // When both sets are given, the day must satisfy daysOfMonth and daysOfWeek.
                // Whichever check fails advances the date, and the loop then re-checks every
                // field.
                increment(nextAvailableTime, Calendar.DATE, nextYear, nextMonthOfYear, nextDayOfMonth, nextHourOfDay, nextMinuteOfHour);
                continue;
            }
            // Next, attempt the day of week, as it may need to overwrite the day of month and "zero out" the hour and minute
            if (!isValid(nextDayOfWeek, daysOfWeek)) {
                increment(nextAvailableTime, Calendar.DATE, nextYear, nextMonthOfYear, nextDayOfMonth, nextHourOfDay, nextMinuteOfHour);
                continue;
            }

            // Attempt the hour of day after both day of week and day of month, since it will "zero out" the minute
            if (!isValid(nextHourOfDay, hoursOfDay)) {
                increment(nextAvailableTime, Calendar.HOUR_OF_DAY, nextYear, nextMonthOfYear, nextDayOfMonth, nextHourOfDay, nextMinuteOfHour);
                continue;
            }

            // Finally, attempt the minute of the hour, which doesn't impact any of the other calendar values
            if (isValid(nextMinuteOfHour, minutesOfHour)) {
                // Calculate the return value relative to the target time zone.
                GregorianCalendar returnCalendar = new GregorianCalendar(timeZone);
                // The found wall-clock fields are interpreted in the target zone to produce the
                // returned instant.
                returnCalendar.set(nextYear, nextMonthOfYear, nextDayOfMonth, nextHourOfDay, nextMinuteOfHour, 0);
                // Explicitly zero out the milliseconds before returning the calculated date/time
                returnCalendar.set(GregorianCalendar.MILLISECOND, 0);
                return returnCalendar.getTimeInMillis();
            }

            /*
             * The day of month, day of week and hour of day values are valid, so
             * increment the minute of hour
             */
            increment(nextAvailableTime, Calendar.MINUTE, nextYear, nextMonthOfYear, nextDayOfMonth, nextHourOfDay, nextMinuteOfHour);
        }
    }

    @Override
    public long nextExpireAt(long time) {
        // Individual runs never expire; only expireRecurrenceAt limits this schedule.
        return Long.MAX_VALUE;
    }

    @Override
    public long expireRecurrenceAt() {
        return expireRecurrenceAt;
    }

    /*
     * Indicates whether the given value is valid. The current value is valid if either the
     * set of valid values is empty (indicating that any value is valid) or the current value
     * is found in the set of valid values.
     */
    private static boolean isValid(Integer current, NavigableSet<Integer> validValues) {
        return validValues.isEmpty() || validValues.contains(current);
    }

    /*
     * Returns the next valid value when one exists and is less than or equal to maxValue.
     */
    private static Integer getNextValid(Integer current, NavigableSet<Integer> validValues, int maxValue) {
        // For allowed values {15, 45}, current 20 gives 45 and current 50 gives null, which tells
        // the caller to roll into the next larger field. With no constraint the value rises by one
        // up to maxValue.
        if (!validValues.isEmpty()) {
            Integer nextValid = validValues.higher(current);
            return nextValid != null && nextValid <= maxValue ? nextValid : null;
        }
        return current < maxValue ? current + 1 : null;
    }

    /*
     * Advances the given calendarField to its next valid value, rolling over into the higher-level
     * fields when none is left, and resets the lower-level fields to their first values.
     */
    private void increment(GregorianCalendar nextAvailableTime, int calendarField,
            Integer nextYear, Integer nextMonthOfYear, Integer nextDayOfMonth, Integer nextHourOfDay, Integer nextMinuteOfHour) {

        // The cases fall through on purpose: a field with no next valid value passes the step to
        // the next larger field. A field that advances resets the smaller ones to their lowest
        // value, and the loop checks those again.
        switch (calendarField) {
        case Calendar.MINUTE:
            nextMinuteOfHour = getNextValid(nextMinuteOfHour, minutesOfHour, nextAvailableTime.getMaximum(GregorianCalendar.MINUTE));
            if (nextMinuteOfHour != null) {
                break;
            }
            // no break
        case Calendar.HOUR_OF_DAY:
            nextHourOfDay = getNextValid(nextHourOfDay, hoursOfDay, nextAvailableTime.getMaximum(GregorianCalendar.HOUR_OF_DAY));
            if (nextHourOfDay != null) {
                nextMinuteOfHour = 0;
                break;
            }
            // no break
        case Calendar.DATE:
            // getActualMaximum uses the length of the month being searched, e.g. 28 in a non-leap
            // February, so day 30 rolls into March.
            nextDayOfMonth = getNextValid(nextDayOfMonth, daysOfMonth, nextAvailableTime.getActualMaximum(GregorianCalendar.DATE));
            if (nextDayOfMonth != null) {
                nextHourOfDay = 0;
                nextMinuteOfHour = 0;
                break;
            }
            // no break
        case Calendar.MONTH:
            // Months and years carry no constraint, so they advance by one. Month 11 (December)
            // rolls into the next year.
            nextMonthOfYear = getNextValid(nextMonthOfYear, new TreeSet<Integer>(), nextAvailableTime.getMaximum(GregorianCalendar.MONTH));
            if (nextMonthOfYear != null) {
                nextDayOfMonth = 1;
                nextHourOfDay = 0;
                nextMinuteOfHour = 0;
                break;
            }
            // no break
        case Calendar.YEAR:
            // Move to the next year and explicitly set all lower-level fields to their first possible value.
            nextYear = getNextValid(nextYear, new TreeSet<Integer>(), nextAvailableTime.getMaximum(GregorianCalendar.YEAR));
            nextMonthOfYear = 0;
            nextDayOfMonth = 1;
            nextHourOfDay = 0;
            nextMinuteOfHour = 0;
            break;
        default:
            break;
        }

        // The parameters are local copies, so this calendar is the method's only output. Seconds
        // are reset to 0.
        nextAvailableTime.set(nextYear, nextMonthOfYear, nextDayOfMonth, nextHourOfDay, nextMinuteOfHour, 0);
    }

    @Override
    public int hashCode() {
        // Every field, including the time zone and the cutoff, takes part in hashing and equality.
        return IBusUtils.hashCode(expireRecurrenceAt, timeZone, daysOfMonth, daysOfWeek, hoursOfDay, minutesOfHour);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        ScheduledRecurrence o = (ScheduledRecurrence) obj;
        return expireRecurrenceAt == o.expireRecurrenceAt
                && IBusUtils.equal(timeZone, o.timeZone)
                && IBusUtils.equal(daysOfMonth, o.daysOfMonth)
                && IBusUtils.equal(daysOfWeek, o.daysOfWeek)
                && IBusUtils.equal(hoursOfDay, o.hoursOfDay)
                && IBusUtils.equal(minutesOfHour, o.minutesOfHour);
    }

    @Override
    public String toString() {
        return ScheduledRecurrence.class.getSimpleName() + ": [expireRecurrenceAt='" + expireRecurrenceAt + "', timeZone='"
                + timeZone.getID() + "', minutesOfHour="
                + minutesOfHour + ", hoursOfDay=" + hoursOfDay + ", daysOfMonth=" + daysOfMonth + ", daysOfWeek=" + daysOfWeek + "]";
    }
}
