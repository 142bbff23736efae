// Stand-in for the maker's EDC client framework: the per-environment object store.
package com.ixravio.edc.framework.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds named objects per environment.
 */
public final class EDCContextManager {
    private static final Map<String, Map<String, Object>> CONTEXTS = new ConcurrentHashMap<>();

    private EDCContextManager() {
    }

    /** @return the object stored under the key for the environment, or null */
    public static Object getContext(String env, String key) {
        Map<String, Object> context = CONTEXTS.get(env);
        return context == null ? null : context.get(key);
    }

    public static void setContext(String env, String key, Object value) {
        CONTEXTS.computeIfAbsent(env, e -> new ConcurrentHashMap<>()).put(key, value);
    }

    public static void removeContext(String env, String key) {
        Map<String, Object> context = CONTEXTS.get(env);
        if (context != null) {
            context.remove(key);
        }
    }
}
