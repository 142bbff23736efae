package com.ixravio.careaware.ibus.data.task;

import com.ixravio.careaware.ibus.core.IBusUtils;

/**
 * A task to perform.
 */
public class Task<C>
{
    /**
     * All fields are final. A task with different values is made through new Builder(task).
     */
    private final String id;
    private final boolean unique;
    private final C content;
    private final long availableAt;
    private final long expireAt;
    private final TaskRecurrence recurrence;

    /**
     * Constructor
     * 
     * @param builder
     */
    private Task(Builder<C> builder)
    {
        this.id = builder.id;
        this.content = builder.content;
        this.unique = builder.unique;
        this.expireAt = builder.expireAt;
        this.availableAt = builder.availableAt;
        this.recurrence = builder.recurrence;
    }

    /**
     * Returns the ID for this task
     * 
     * @return taskID
     */
    public String getID()
    {
        return this.id;
    }

    /**
     * Returns the content to use for this task
     * 
     * @return the content
     */
    public C getContent()
    {
        return this.content;
    }

    /**
     * Returns true if this task is unique, in which case copies and reschedules get a new random ID.
     * 
     * @return if unique.
     */
    public boolean isUnique()
    {
        return this.unique;
    }

    /**
     * Returns the recurrence for this task or null if non-recurring.
     * 
     * @return recurrence. May be null.
     */
    public TaskRecurrence getRecurrence()
    {
        return this.recurrence;
    }

    /**
     * Returns the date/time when this task will be available
     * 
     * @return availableAt timestamp, not null
     */
    public long getAvailableAt()
    {
        return this.availableAt;
    }

    /**
     * Returns the duration in milliseconds when this task will be available at, starting now; 0 if now.
     * 
     * @return duration, not null
     */
    public long getAvailableIn()
    {
        // Clamped at 0, e.g. availableAt 1000 gives 600 at time 400 and 0 at time 1500.
        return Math.max(0, this.availableAt - System.currentTimeMillis());
    }

    /**
     * Returns true if this task is available now.
     * 
     * @return if available
     */
    public boolean isAvailable()
    {
        return getAvailableIn() == 0;
    }

    /**
     * Returns true if this task is available.
     * 
     * @param timeInMillis
     * @return if available
     */
    public boolean isAvailable(long timeInMillis)
    {
        // True exactly when availableAt is at or before timeInMillis.
        return Math.max(0, this.availableAt - timeInMillis) == 0;
    }

    /**
     * Returns the date/time when this task will expire
     * 
     * @return expireAt, not null
     */
    public long getExpireAt()
    {
        return this.expireAt;
    }

    /**
     * Returns the duration in milliseconds when this task will expire at starting now; 0 if now.
     * 
     * @return duration, not null
     */
    public long getExpireIn()
    {
        // Long.MAX_VALUE is the builder default, meaning no expiry. It is returned as-is, not
        // reduced by the current time, so callers can test for it.
        if (this.expireAt == Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        } else {
            return Math.max(0, this.expireAt - System.currentTimeMillis());
        }
    }

    /**
     * Returns true if this task is expired now.
     * 
     * @return if expired
     */
    public boolean isExpired()
    {
        return getExpireIn() == 0;
    }

    /**
     * Returns true if this task is expired.
     * 
     * @param timeInMillis
     * @return if expired
     */
    public boolean isExpired(long timeInMillis)
    {
        // Long.MAX_VALUE is not special-cased here. For any non-negative time it is never expired.
        return Math.max(0, this.expireAt - timeInMillis) == 0;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Task: [");
        sb.append("id='").append(this.id);
        sb.append("', availableAt='").append(this.availableAt);
        sb.append("', expireAt='").append(this.expireAt);
        sb.append("', content='").append(this.content);
        sb.append("', recurrence='").append(this.recurrence);
        sb.append("']");

        return sb.toString();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof Task<?> == false) {
            return false;
        }
        Task<?> o = (Task<?>) obj;
        // unique is not compared, so a unique and a non-unique task with the same fields are
        // equal.
        return IBusUtils.equal(this.id, o.id)
            && IBusUtils.equal(this.content, o.content)
            && this.availableAt == o.availableAt
            && this.expireAt == o.expireAt
            && IBusUtils.equal(this.recurrence, o.recurrence);
    }

    @Override
    public int hashCode()
    {
        // Only the id is used. Equal tasks always share it, so this stays consistent with equals.
        return this.id.hashCode();
    }

    /**
     * Builder for a {@link Task}
     */
    public static class Builder<C>
    {
        private final String id;
        private final boolean unique;
        private C content;
        private long availableAt;
        /**
         * No expiry by default. availableAt defaults to 0, so a new task is available at once.
         */
        private long expireAt = Long.MAX_VALUE;
        private TaskRecurrence recurrence;

        /**
         * Constructor
         * 
         * @param id
         * @param unique
         */
        public Builder(String id, boolean unique)
        {
            this.id = id;
            this.unique = unique;
        }

        /**
         * Constructor
         * 
         * @param task
         */
        public Builder(Task<C> task)
        {
            // All fields are copied, including id and unique. Unlike TaskFactory.newTask(Task), a
            // unique task keeps its ID here.
            this.id = task.id;
            this.content = task.content;
            this.unique = task.unique;
            this.expireAt = task.expireAt;
            this.availableAt = task.availableAt;
            this.recurrence = task.recurrence;
        }

        /**
         * Builds the task
         * 
         * @return task, not null
         */
        public Task<C> build()
        {
            return new Task<C>(this);
        }

        /**
         * Sets the content for this task
         * 
         * @param content
         */
        public Builder<C> content(C content)
        {
            this.content = content;
            return this;
        }

        /**
         * Sets the timestamp when this task should be available at
         * 
         * @param availableAt
         */
        public Builder<C> availableAt(long availableAt)
        {
            this.availableAt = availableAt;
            return this;
        }

        /**
         * Sets the timestamp when this task should expire at
         * 
         * @param expireAt
         */
        public Builder<C> expireAt(long expireAt)
        {
            this.expireAt = expireAt;
            return this;
        }

        /**
         * Sets the recurrence for this task
         * 
         * @param recurrence
         */
        public Builder<C> recurrence(TaskRecurrence recurrence)
        {
            this.recurrence = recurrence;
            return this;
        }
    }
}
