package com.ixravio.careaware.ibus.core.concurrent;

/**
 * A per-thread value that the framework carries from a submitting thread to the worker thread that runs its
 * task (see {@link ContextualThreadFactory#wrap(Runnable)}).
 *
 * @param <T> type of the context value
 */
public interface ThreadLocalContext<T> {
    /**
     * @return the value held by the current thread
     */
    T getContext();

    /**
     * Sets the value of the current thread.
     *
     * @param value the new value
     * @return the previous value, which restores the thread when passed back
     */
    T setContext(T value);
}
