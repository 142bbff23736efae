package com.ixravio.careaware.ibus.data.task.impl;

import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.tenant.TenantContext;
import com.ixravio.careaware.ibus.data.task.Task;
import com.ixravio.careaware.ibus.data.task.Tasks;
import com.ixravio.careaware.ibus.data.transaction.DataTransaction;
import com.ixravio.careaware.ibus.data.transaction.annotation.TransactionCommit;
import com.ixravio.careaware.ibus.data.transaction.annotation.TransactionEnd;
import com.ixravio.careaware.ibus.data.transaction.annotation.TransactionRollback;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * A task board held in memory, one per tenant, data group and name. Posting signals the notifier. Polled tasks
 * enlist in the current {@link DataTransaction}: a rollback puts them back, and once handled a recurring task is
 * posted again for its next run (as is an expired one).
 *
 * @param <C> the task content type
 */
public class MemoryTaskBoard<C> extends BasicTaskBoard<C> {
    private static final I18N I18N = I18NFactory.createI18N(MemoryTaskBoard.class);

    /** The boards by tenant key, group and name */
    private static final Map<List<String>, MemoryTaskBoard<?>> BOARDS = new ConcurrentHashMap<>();

    /** The tasks by ID, in posting order */
    private final Map<String, Task<C>> tasks = new LinkedHashMap<>();

    protected MemoryTaskBoard(ObjectLoader loader, String group, String name) {
        super(loader, group, name, new BasicTaskNotifier());
    }

    /**
     * @return the current tenant's board of this group and name, created with the loader on first use
     */
    @SuppressWarnings("unchecked")
    public static <C> MemoryTaskBoard<C> getBoard(ObjectLoader loader, String group, String name) {
        return (MemoryTaskBoard<C>) BOARDS.computeIfAbsent(Arrays.asList(TenantContext.getKey(), group, name),
                key -> new MemoryTaskBoard<>(loader, group, name));
    }

    @Override
    public synchronized int size() {
        return ordered(System.currentTimeMillis()).size();
    }

    @Override
    public synchronized long nextAvailableAt() {
        List<Task<C>> list = ordered(System.currentTimeMillis());
        return list.isEmpty() ? -1L : list.get(0).getAvailableAt();
    }

    @Override
    public void post(Collection<Task<C>> posted) {
        synchronized (this) {
            for (Task<C> task : posted) {
                tasks.put(task.getID(), task);
            }
        }
        notifier.signalNotEmpty();
    }

    @Override
    public void postIfAbsent(Collection<Task<C>> posted) {
        boolean added = false;
        synchronized (this) {
            for (Task<C> task : posted) {
                added |= tasks.putIfAbsent(task.getID(), task) == null;
            }
        }
        if (added) {
            notifier.signalNotEmpty();
        }
    }

    @Override
    public synchronized List<Task<C>> peek(int count) {
        List<Task<C>> list = ordered(System.currentTimeMillis());
        return new ArrayList<>(list.subList(0, Math.min(count, list.size())));
    }

    @Override
    public synchronized Map<String, Task<C>> getByIDs(Collection<String> taskIDs) {
        ordered(System.currentTimeMillis());
        Map<String, Task<C>> found = new LinkedHashMap<>();
        for (String id : taskIDs) {
            if (tasks.containsKey(id)) {
                found.put(id, tasks.get(id));
            }
        }
        return found;
    }

    @Override
    public List<Task<C>> poll(int count) {
        List<Task<C>> polled = new ArrayList<>();
        synchronized (this) {
            long now = System.currentTimeMillis();
            for (Task<C> task : ordered(now)) {
                if (polled.size() == count || !task.isAvailable(now)) {
                    break;
                }
                polled.add(tasks.remove(task.getID()));
            }
        }
        if (polled.isEmpty()) {
            return polled;
        }
        // Outside a transaction a polled task counts as handled at once
        if (DataTransaction.isTransacted()) {
            DataTransaction.enlist(new Polled(polled));
        } else {
            postIfAbsent(Tasks.reschedule(polled));
        }
        return polled;
    }

    @Override
    public List<Task<C>> poll(int count, long timeout, TimeUnit unit) throws InterruptedException {
        long deadline = System.currentTimeMillis() + unit.toMillis(timeout);
        while (true) {
            long notifyCount = notifier.notifyCount.get();
            List<Task<C>> polled = poll(count);
            long next = nextAvailableAt();
            if (!polled.isEmpty() || System.currentTimeMillis() >= deadline) {
                return polled;
            }
            notifier.awaitUntil((next < 0) ? deadline : Math.min(next, deadline), notifyCount);
        }
    }

    @Override
    public synchronized int removeByIDs(Collection<String> taskIDs) {
        int removed = 0;
        for (String id : taskIDs) {
            removed += (tasks.remove(id) != null) ? 1 : 0;
        }
        return removed;
    }

    @Override
    public synchronized int removeAll() {
        int removed = tasks.size();
        tasks.clear();
        return removed;
    }

    @Override
    public synchronized int removeAvailable() {
        long now = System.currentTimeMillis();
        int removed = 0;
        for (Task<C> task : ordered(now)) {
            if (task.isAvailable(now)) {
                tasks.remove(task.getID());
                removed++;
            }
        }
        return removed;
    }

    /**
     * Drops the expired tasks, posting the next run of recurring ones.
     *
     * @return the tasks, earliest available first
     */
    private List<Task<C>> ordered(long now) {
        List<Task<C>> expired = new ArrayList<>();
        for (Iterator<Task<C>> it = tasks.values().iterator(); it.hasNext();) {
            Task<C> task = it.next();
            if (task.isExpired(now)) {
                it.remove();
                expired.add(task);
            }
        }
        if (!expired.isEmpty()) {
            I18N.trace("Expired tasks {0} on TaskBoard({1}, {2})", Tasks.getIDs(expired), group, name);
            for (Task<C> task : Tasks.reschedule(expired)) {
                tasks.putIfAbsent(task.getID(), task);
            }
        }
        List<Task<C>> list = new ArrayList<>(tasks.values());
        list.sort(Comparator.comparingLong(Task::getAvailableAt));
        return list;
    }

    /**
     * Tasks polled in a transaction: put back on rollback, their next runs posted once handled.
     */
    private final class Polled {
        private final List<Task<C>> polled;
        private boolean done;

        private Polled(List<Task<C>> polled) {
            this.polled = polled;
        }

        @TransactionCommit
        private void commit() {
            end();
        }

        @TransactionRollback
        private void rollback() {
            if (!done) {
                done = true;
                postIfAbsent(polled);
            }
        }

        /** Ends a non-atomic transaction, where the handling counts whatever its outcome */
        @TransactionEnd
        private void end() {
            if (!done) {
                done = true;
                postIfAbsent(Tasks.reschedule(polled));
            }
        }
    }
}
