package com.ixravio.careaware.ibus.core.observable;

/**
 * Hands notable objects (exceptions, {@link CareAwareEvent}s) to observers; this program registers none.
 */
public final class Observers {

    private Observers() {
    }

    /**
     * @param observed the object to report
     * @return the given object
     */
    public static <T> T notify(T observed) {
        return observed;
    }
}
