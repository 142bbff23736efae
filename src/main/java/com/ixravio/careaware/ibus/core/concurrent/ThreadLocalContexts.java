/*
 * Lazily loads the ThreadLocalContext providers through SPILoader, caches them as an unmodifiable
 * list and returns that list on later calls.
 */
package com.ixravio.careaware.ibus.core.concurrent;

import com.ixravio.careaware.ibus.core.bind.SPILoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The ThreadLocalContext implementations listed in META-INF/services, in listed order, loaded once.
 */
final class ThreadLocalContexts {
    /**
     * Volatile, so another thread sees the fully built list once it is assigned.
     */
    private static volatile List<ThreadLocalContext<Object>> contexts;

    private ThreadLocalContexts() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static List<ThreadLocalContext<Object>> get() {
        List<ThreadLocalContext<Object>> list = contexts;
        if (list == null) {
            // The raw cast retypes the loaded providers as contexts of Object.
            list = Collections.unmodifiableList(new ArrayList<ThreadLocalContext<Object>>(
                    (List) SPILoader.using(ThreadLocalContext.class).load()));
            contexts = list;
        }
        return list;
    }
}
