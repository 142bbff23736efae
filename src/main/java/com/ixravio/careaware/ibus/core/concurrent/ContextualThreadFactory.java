package com.ixravio.careaware.ibus.core.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread factory whose threads run their Runnable with the {@link ThreadLocalContext} values of the thread
 * that created the factory, whichever thread later asks for a thread (unless
 * {@link #wrapWithContext(boolean) wrapWithContext(false)}). The static wrap methods do the same for single tasks
 * handed to an executor, with the values of the thread that wraps them.
 */
public class ContextualThreadFactory implements ThreadFactory {
    private final String prefix;
    private final boolean daemon;
    private final AtomicInteger count = new AtomicInteger();
    private final Snapshot snapshot = new Snapshot();
    private volatile boolean wrap = true;

    /**
     * @param threadNamePrefix prefix of the thread names, followed by a counter
     * @param daemon true for daemon threads
     */
    public ContextualThreadFactory(String threadNamePrefix, boolean daemon) {
        this.prefix = threadNamePrefix;
        this.daemon = daemon;
    }

    /**
     * @param wrap false to run the Runnables of new threads without the creating thread's context
     * @return this factory
     */
    public ContextualThreadFactory wrapWithContext(boolean wrap) {
        this.wrap = wrap;
        return this;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(wrap ? wrap(runnable, snapshot) : runnable, prefix + "-" + count.incrementAndGet());
        thread.setDaemon(daemon);
        return thread;
    }

    /**
     * Captures the current thread's contexts for a task that runs on another thread.
     *
     * @param runnable the task
     * @return a task that runs the given one with the captured contexts and restores the worker afterwards
     */
    public static Runnable wrap(final Runnable runnable) {
        return wrap(runnable, new Snapshot());
    }

    private static Runnable wrap(final Runnable runnable, final Snapshot snapshot) {
        return () -> {
            List<Object> previous = snapshot.apply();
            try {
                runnable.run();
            } finally {
                snapshot.restore(previous);
            }
        };
    }

    /**
     * Captures the current thread's contexts for a task that runs on another thread.
     *
     * @param callable the task
     * @return a task that runs the given one with the captured contexts and restores the worker afterwards
     */
    public static <V> Callable<V> wrap(final Callable<V> callable) {
        final Snapshot snapshot = new Snapshot();
        return () -> {
            List<Object> previous = snapshot.apply();
            try {
                return callable.call();
            } finally {
                snapshot.restore(previous);
            }
        };
    }

    /** The values of every known context, taken on the capturing thread. */
    private static final class Snapshot {
        private final List<ThreadLocalContext<Object>> contexts = ThreadLocalContexts.get();
        private final List<Object> values = new ArrayList<Object>();

        Snapshot() {
            for (ThreadLocalContext<Object> context : contexts) {
                values.add(context.getContext());
            }
        }

        List<Object> apply() {
            List<Object> previous = new ArrayList<Object>();
            for (int i = 0; i < contexts.size(); i++) {
                previous.add(contexts.get(i).setContext(values.get(i)));
            }
            return previous;
        }

        void restore(List<Object> previous) {
            // In reverse order, so layered contexts unwind as they were built.
            for (int i = previous.size() - 1; i >= 0; i--) {
                try {
                    contexts.get(i).setContext(previous.get(i));
                } catch (RuntimeException e) {
                    TransactionContext.I18N.error("error.restoreContext", "Unable to restore context {0}", e,
                            contexts.get(i));
                }
            }
        }
    }
}
