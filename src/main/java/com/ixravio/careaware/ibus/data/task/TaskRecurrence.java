package com.ixravio.careaware.ibus.data.task;

/**
 * Recurrence of tasks.
 * 
 */
public interface TaskRecurrence
{
    /**
     * Returns the timestamp in milliseconds of the next recurrence of availableAt, given the current timestamp; 0 if
     * now.
     * 
     * @param availableAt, not null
     * @return timestamp, not null
     */
    public long nextAvailableAt(long availableAt);

    /**
     * Returns the timestamp in milliseconds of the next recurrence of expireAt, given the next availableAt
     * timestamp.
     * 
     * @param availableAt, not null
     * @return timestamp, not null
     */
    public long nextExpireAt(long availableAt);

    /**
     * Returns the last date for which this recurrence applies
     * 
     * @return epoch timestamp in milliseconds, not null
     */
    public long expireRecurrenceAt();
}
