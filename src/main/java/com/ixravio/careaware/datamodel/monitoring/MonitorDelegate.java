/*
 * Base for per-thread registration collectors: subclasses implement the hooks, and the protected
 * helpers make this delegate the calling thread's MonitorManager target or clear it.
 */
package com.ixravio.careaware.datamodel.monitoring;

public abstract class MonitorDelegate {
    public abstract void register(MonitoredComponent component);
    
    public abstract void deregister(MonitoredComponent component);

    public abstract void accept();

    public abstract void end();

    public abstract void clear();

    protected void acceptComponentRegistration() {
        MonitorManager.addDelegate(this);
    }

    protected void endComponentRegistration() {
        MonitorManager.removeDelegate(this);
    }
}
