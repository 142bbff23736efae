/*
 * Forwards each component registration to the calling thread's delegate; with none set, the
 * registration is dropped, and removal clears only if that delegate is still current.
 */
package com.ixravio.careaware.datamodel.monitoring;

public class MonitorManager {

    private static ThreadLocal<MonitorDelegate> localDelegate = new ThreadLocal<>();
    
    public static void register(MonitoredComponent component) {
        MonitorDelegate delegate = localDelegate.get();
        if (delegate != null) {
            delegate.register(component);
        }
    }

    static void addDelegate(MonitorDelegate delegate) {
        localDelegate.set(delegate);
    }
    
    static void removeDelegate(MonitorDelegate delegate) {
        if (localDelegate.get() == delegate) {
            localDelegate.remove();
        }
    }

    private MonitorManager() {
    }
}
