/*
 * Static helpers for the iBus code: null-tolerant equality, emptiness checks and number parsing,
 * read-only views and mutable copies of collections that treat null as empty, quiet closing and
 * sleeping, and thread and executor helpers. Copies and new sets or maps use LinkedHashSet and
 * LinkedHashMap, so they keep the source's iteration order. The two executor wrappers pass each
 * task through ContextualThreadFactory.wrap on the submitting thread before handing it to the
 * wrapped executor, and forward every lifecycle call unchanged.
 */
package com.ixravio.careaware.ibus.core;

import com.ixravio.careaware.ibus.core.concurrent.ContextualThreadFactory;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.io.Closeable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers shared by every part of iBus. None throws a checked exception.
 */
public final class IBusUtils {
    /**
     * Used only by close, to log failures.
     */
    private static final I18N I18N = I18NFactory.createI18N(IBusUtils.class);

    private IBusUtils() {
    }

    /** Null-safe equality; arrays compare by content. */
    public static boolean equal(Object a, Object b) {
        // Arrays compare by content at any depth, so equal(new int[]{1}, new int[]{1}) is true
        // where Object.equals would be false.
        return Objects.deepEquals(a, b);
    }

    /** A hash consistent with {@link #equal}. */
    public static int hashCode(Object... values) {
        // A single Object[] argument is taken as the values array itself rather than as one
        // element, and hashCode(x) differs from x.hashCode() because x is hashed inside an array.
        return Arrays.deepHashCode(values);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Collection<?> values) {
        return values == null || values.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> values) {
        return values == null || values.isEmpty();
    }

    /** True for null, empty or whitespace only. */
    public static boolean isBlank(String value) {
        // trim strips every character up to the space, so "  \t" counts as blank.
        return value == null || value.trim().isEmpty();
    }

    /** @return the value; IllegalArgumentException when it is null or an empty String */
    public static <T> T requireNotEmpty(T value, String name) {
        // Only Strings are checked for emptiness; an empty collection passes. requireNotEmpty("",
        // "name") throws with the message "name must not be empty".
        if (value == null || (value instanceof String && ((String) value).isEmpty())) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
        return value;
    }

    /** A read-only view; null gives an empty list. */
    public static <T> List<T> unmodifiable(List<T> values) {
        // The view follows later changes to the source list; null gives the shared immutable empty
        // list.
        return values == null ? Collections.emptyList() : Collections.unmodifiableList(values);
    }

    public static <T> Set<T> unmodifiable(Set<T> values) {
        return values == null ? Collections.emptySet() : Collections.unmodifiableSet(values);
    }

    public static <K, V> Map<K, V> unmodifiable(Map<K, V> values) {
        return values == null ? Collections.emptyMap() : Collections.unmodifiableMap(values);
    }

    /** A mutable copy taken while holding the source's lock (as synchronized collections use). */
    public static <T> List<T> safeCopy(List<T> values) {
        if (values == null) {
            return new ArrayList<>();
        }
        // Locking the collection itself matches the lock Collections.synchronized wrappers use, so
        // the copy cannot interleave with writers going through such a wrapper; other collections
        // gain nothing from the lock.
        synchronized (values) {
            return new ArrayList<>(values);
        }
    }

    public static <T> Set<T> safeCopy(Set<T> values) {
        if (values == null) {
            return new LinkedHashSet<>();
        }
        synchronized (values) {
            return new LinkedHashSet<>(values);
        }
    }

    public static <K, V> Map<K, V> safeCopy(Map<K, V> values) {
        if (values == null) {
            return new LinkedHashMap<>();
        }
        synchronized (values) {
            return new LinkedHashMap<>(values);
        }
    }

    /** A new list; null gives an empty list. */
    public static <T> List<T> copyList(Collection<? extends T> values) {
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    public static <T> List<T> copyListOrNullIfEmpty(Collection<? extends T> values) {
        // Both null and an empty collection give null, so callers can store "no values" as absent.
        return isEmpty(values) ? null : new ArrayList<>(values);
    }

    public static <T> Set<T> copySet(Collection<? extends T> values) {
        return values == null ? new LinkedHashSet<>() : new LinkedHashSet<>(values);
    }

    public static <T> Set<T> copySetOrNullIfEmpty(Collection<? extends T> values) {
        return isEmpty(values) ? null : new LinkedHashSet<>(values);
    }

    public static <T> List<T> emptyList() {
        return new ArrayList<>();
    }

    public static <T> Set<T> emptySet() {
        return new LinkedHashSet<>();
    }

    public static <K, V> Map<K, V> emptyMap() {
        return new LinkedHashMap<>();
    }

    @SafeVarargs
    public static <T> List<T> asList(T... values) {
        // Unlike the fixed-size Arrays.asList view, the result can grow and does not write through
        // to the array.
        return values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values));
    }

    @SafeVarargs
    public static <T> Set<T> asSet(T... values) {
        return values == null ? new LinkedHashSet<>() : new LinkedHashSet<>(Arrays.asList(values));
    }

    public static <K, V> Map<K, V> asMap(K key, V value) {
        Map<K, V> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    /** Adds the values to the key's list, creating it when absent. */
    @SafeVarargs
    public static <K, V> void addToList(Map<K, List<V>> map, K key, V... values) {
        // The key's list is created even when no values are given; a null varargs array makes
        // Arrays.asList throw after that list exists.
        map.computeIfAbsent(key, k -> new ArrayList<>()).addAll(Arrays.asList(values));
    }

    @SafeVarargs
    public static <K, V> void addToSet(Map<K, Set<V>> map, K key, V... values) {
        map.computeIfAbsent(key, k -> new LinkedHashSet<>()).addAll(Arrays.asList(values));
    }

    /** Closes each, skipping nulls; failures are logged. */
    public static void close(Closeable... closeables) {
        close(true, closeables);
    }

    /** Closes each, skipping nulls; failures are ignored. */
    public static void closeNoLog(Closeable... closeables) {
        close(false, closeables);
    }

    private static void close(boolean log, Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        // Each closeable is tried even after an earlier one fails; only Exceptions are caught, so
        // an Error stops the loop.
        for (Closeable c : closeables) {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
                if (log) {
                    I18N.error("error.close", "Error closing {0}", e, c);
                }
            }
        }
    }

    /** Sleeps; an interrupt ends the sleep and keeps the thread's interrupt flag. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restoring the flag lets callers see the interrupt; the sleep simply ends early.
            Thread.currentThread().interrupt();
        }
    }

    /** A named, unstarted thread. */
    public static Thread newThread(Runnable runnable, String name) {
        return new Thread(runnable, name);
    }

    /** Daemon threads named from the prefix plus a counter, running with the contexts of the thread calling this. */
    public static ThreadFactory daemonThreadFactory(String name) {
        // The true argument makes the threads daemons, so they do not keep the JVM alive.
        return new ContextualThreadFactory(name, true);
    }

    /** @return the executor, running each task with the thread-local contexts of the thread that submits it */
    public static ExecutorService withContext(ExecutorService executor) {
        return new ContextExecutorService(executor);
    }

    /** @return the executor, running each task with the thread-local contexts of the thread that schedules it */
    public static ScheduledExecutorService withContext(ScheduledExecutorService executor) {
        return new ContextScheduledExecutorService(executor);
    }

    /** Shuts down and waits up to the timeout, then stops what still runs. Accepts null. */
    public static void shutdownExecutor(ExecutorService executor, long timeout, TimeUnit unit) {
        if (executor == null) {
            return;
        }
        executor.shutdown();
        try {
            // The already queued tasks get the whole timeout to finish; only on expiry is
            // shutdownNow used, which interrupts running tasks and drops queued ones.
            if (!executor.awaitTermination(timeout, unit)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting also forces shutdownNow and then puts the interrupt flag
            // back for the caller.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /** A unique token of hex digits (never contains '~'). */
    public static String uniqueString() {
        // A UUID string of 36 characters loses its 4 hyphens, leaving 32 hex digits.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            // Falls back when the local host name cannot be resolved.
            return "localhost";
        }
    }

    /** Joins the values with the separator: ["A","B"] and "," give "A,B". */
    public static String toString(Collection<?> values, String separator) {
        StringJoiner joiner = new StringJoiner(separator);
        if (values != null) {
            // Null elements appear as "null"; a null collection gives the empty string.
            values.forEach(v -> joiner.add(String.valueOf(v)));
        }
        return joiner.toString();
    }

    public static int parseInt(String value, int def) {
        try {
            // Input is trimmed, so " 42 " gives 42, while "4.2" or an overflowing "3000000000"
            // throws NumberFormatException and gives the default.
            return value == null ? def : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long parseLong(String value, long def) {
        try {
            return value == null ? def : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static double parseDouble(String value, double def) {
        try {
            // Anything Double.parseDouble accepts counts, including "1e3" and "NaN".
            return value == null ? def : Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * AbstractExecutorService builds submit, invokeAll and invokeAny on execute, so overriding
     * execute alone puts every task through the wrapper.
     */
    private static class ContextExecutorService extends AbstractExecutorService {
        private final ExecutorService delegate;

        ContextExecutorService(ExecutorService delegate) {
            this.delegate = delegate;
        }

        @Override
        public void execute(Runnable command) {
            // wrap runs here on the submitting thread, before the task reaches the pool.
            delegate.execute(ContextualThreadFactory.wrap(command));
        }

        @Override
        public void shutdown() {
            delegate.shutdown();
        }

        @Override
        public List<Runnable> shutdownNow() {
            // The returned tasks are the wrapped objects the delegate queued, not the Runnables
            // the caller submitted.
            return delegate.shutdownNow();
        }

        @Override
        public boolean isShutdown() {
            return delegate.isShutdown();
        }

        @Override
        public boolean isTerminated() {
            return delegate.isTerminated();
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            return delegate.awaitTermination(timeout, unit);
        }
    }

    private static final class ContextScheduledExecutorService extends ContextExecutorService
            implements ScheduledExecutorService {
        /**
         * Kept with its scheduled type because the superclass field is private and typed
         * ExecutorService; execute and submit still go through the inherited path.
         */
        private final ScheduledExecutorService delegate;

        ContextScheduledExecutorService(ScheduledExecutorService delegate) {
            super(delegate);
            this.delegate = delegate;
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            return delegate.schedule(ContextualThreadFactory.wrap(command), delay, unit);
        }

        @Override
        public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
            return delegate.schedule(ContextualThreadFactory.wrap(callable), delay, unit);
        }

        @Override
        public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
            // wrap is called once, so every periodic run executes the same wrapped command.
            return delegate.scheduleAtFixedRate(ContextualThreadFactory.wrap(command), initialDelay, period, unit);
        }

        @Override
        public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
            return delegate.scheduleWithFixedDelay(ContextualThreadFactory.wrap(command), initialDelay, delay, unit);
        }
    }
}
