package com.ixravio.careaware.ibus.core.concurrent;

/**
 * A timed part of the current transaction, started by {@link TransactionContext.Advanced#startSegment(String, String)}.
 */
public class TransactionSegment {
    private final String category;
    private final String name;
    private final long start = System.nanoTime();
    private volatile ExternalParameters external;
    private volatile long durationNanos = -1;

    /**
     * Parameters describing a call to an external system.
     */
    public interface ExternalParameters {
    }

    TransactionSegment(String category, String name) {
        this.category = category;
        this.name = name;
    }

    /**
     * Marks this segment as a call to an external system.
     *
     * @param parameters the parameters of the call
     */
    public void reportAsExternal(ExternalParameters parameters) {
        this.external = parameters;
    }

    /**
     * Ends this segment; only the first call counts.
     */
    public void end() {
        if (durationNanos < 0) {
            durationNanos = System.nanoTime() - start;
            TransactionContext.I18N.trace("Segment {0}/{1} ended after {2} ns, external={3}", category, name,
                    durationNanos, external);
        }
    }
}
