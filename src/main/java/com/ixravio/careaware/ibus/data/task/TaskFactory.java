package com.ixravio.careaware.ibus.data.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Factory for creating instances of {@link Task}, providing default implementation logic. Override {@link #newBuilder}
 * to control availableAt/expireAt logic. Override {@link #getNow()} to control how the now is retrieved.
 * 
 */
public class TaskFactory
{
    /**
     * Creates a new task with the given explicit task ID
     * 
     * @param taskID, not null
     * @return task, not null
     */
    public final <C> Task<C> newTask(String taskID)
    {
        // With null content and the call chained into build, C cannot be inferred, hence the
        // explicit type argument.
        return this.<C>newBuilder(taskID, false, null, getNow()).build();
    }

    /**
     * Creates a new task with the given explicit task ID
     * 
     * @param taskID, not null
     * @param content
     * @return task, not null
     */
    public final <C> Task<C> newTask(String taskID, C content)
    {
        return newBuilder(taskID, false, content, getNow()).build();
    }

    /**
     * Creates a new unique task with the given content
     * 
     * @param content
     * @return task, not null
     */
    public final <C> Task<C> newUniqueTask(C content)
    {
        return newBuilder(UUID.randomUUID().toString(), true, content, getNow()).build();
    }

    /**
     * Copies the given task, respecting its uniqueness settings.
     * 
     * @param task, not null
     * @return task, not null
     */
    public final <C> Task<C> newTask(Task<C> task)
    {
        // Unique tasks get a fresh random ID on copy, and others keep theirs. Only ID, uniqueness
        // and content carry over. Times and recurrence come from newBuilder, so the default
        // builder drops them.
        String id = task.isUnique() ? UUID.randomUUID().toString() : task.getID();
        return newBuilder(id, task.isUnique(), task.getContent(), getNow()).build();
    }

    /**
     * Creates new tasks with the given explicit task IDs
     * 
     * @param taskIDs, not null
     * @return tasks, not null
     */
    public final <C> List<Task<C>> newTasks(Collection<String> taskIDs)
    {
        // The time is read once, so every task in the batch is built with the same time.
        final long now = getNow();
        List<Task<C>> list = new ArrayList<Task<C>>();
        for (String taskID : taskIDs) {
            list.add(this.<C>newBuilder(taskID, false, null, now).build());
        }
        return list;
    }

    /**
     * Creates new tasks with the given content
     * 
     * @param content
     * @return tasks, not null
     */
    public final <C> List<Task<C>> newUniqueTasks(Collection<C> content)
    {
        final long now = getNow();
        List<Task<C>> list = new ArrayList<Task<C>>();
        for (C c : content) {
            list.add(newBuilder(UUID.randomUUID().toString(), true, c, now).build());
        }
        return list;
    }

    /**
     * Creates new tasks with the given map of ID to content.
     * 
     * @param map of ID to content
     * @return tasks, not null
     */
    public final <C> List<Task<C>> newTasks(Map<String, C> map)
    {
        final long now = getNow();
        List<Task<C>> list = new ArrayList<Task<C>>();
        for (Map.Entry<String, C> entry : map.entrySet()) {
            // The list follows the map's iteration order.
            list.add(newBuilder(entry.getKey(), false, entry.getValue(), now).build());
        }
        return list;
    }

    /**
     * Returns now, the current timestamp used for creating tasks.
     * 
     * @return now
     */
    protected long getNow()
    {
        // The default ignores the clock, and the default newBuilder ignores nowInMillis. To base
        // times on the current time, override this together with newBuilder.
        return -1L;
    }

    /**
     * Creates the builder of the task.
     * 
     * @param taskID
     * @param unique
     * @param content
     * @param nowInMillis
     * @return builder, not null
     */
    protected <C> Task.Builder<C> newBuilder(String taskID, boolean unique, C content, long nowInMillis)
    {
        // availableAt stays 0 and expireAt stays Long.MAX_VALUE, so the task is available at once
        // and never expires. No recurrence is set.
        return new Task.Builder<C>(taskID, unique).content(content);
    }
}
