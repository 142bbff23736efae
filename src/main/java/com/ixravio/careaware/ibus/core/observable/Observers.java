package com.ixravio.careaware.ibus.core.observable;

import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Hands notable objects (exceptions, {@link CareAwareEvent}s) to the registered observers.
 */
public final class Observers {
    private static final I18N I18N = I18NFactory.createI18N(Observers.class);
    private static final CopyOnWriteArrayList<Consumer<Object>> OBSERVERS = new CopyOnWriteArrayList<Consumer<Object>>();

    private Observers() {
    }

    /**
     * Notifies every observer; never throws, so it may be called from constructors.
     *
     * @param observed the object to report
     * @return the given object
     */
    public static <T> T notify(T observed) {
        for (Consumer<Object> observer : OBSERVERS) {
            try {
                observer.accept(observed);
            } catch (RuntimeException e) {
                I18N.trace("Observer {0} failed", e, observer);
            }
        }
        return observed;
    }

    /**
     * @param observer called with every notified object
     */
    public static void register(Consumer<Object> observer) {
        OBSERVERS.addIfAbsent(observer);
    }

    /**
     * @param observer a registered observer
     * @return true if it was registered
     */
    public static boolean deregister(Consumer<Object> observer) {
        return OBSERVERS.remove(observer);
    }
}
