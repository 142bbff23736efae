// Stand-in for the maker's com.ixravio.system.instrument library (diagnostic context, error reporting, timers).
package com.ixravio.system.instrument.diagnosticcontext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the diagnostic contexts of each thread by key.
 */
public class DiagnosticContextManager {
    private static final DiagnosticContextManager MANAGER = new DiagnosticContextManager();

    private final ThreadLocal<Map<String, DiagnosticContext>> contexts = ThreadLocal.withInitial(LinkedHashMap::new);

    public static DiagnosticContextManager getManager() {
        return MANAGER;
    }

    public void put(String key, DiagnosticContext context) {
        contexts.get().put(key, context);
    }

    public void remove(String key) {
        contexts.get().remove(key);
    }

    /** @return a copy of the current thread's contexts */
    public Map<String, DiagnosticContext> getContexts() {
        return new LinkedHashMap<>(contexts.get());
    }
}
