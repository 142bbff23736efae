package com.ixravio.careaware.ibus.core.concurrent;

import com.ixravio.careaware.ibus.core.bind.SPILoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The ThreadLocalContext implementations listed in META-INF/services, in listed order, loaded once.
 */
final class ThreadLocalContexts {
    private static volatile List<ThreadLocalContext<Object>> contexts;

    private ThreadLocalContexts() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static List<ThreadLocalContext<Object>> get() {
        List<ThreadLocalContext<Object>> list = contexts;
        if (list == null) {
            List loaded = SPILoader.using(ThreadLocalContext.class).load();
            list = Collections.unmodifiableList(new ArrayList<ThreadLocalContext<Object>>(
                    loaded == null ? Collections.<ThreadLocalContext<Object>>emptyList() : loaded));
            contexts = list;
        }
        return list;
    }
}
