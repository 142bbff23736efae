package com.ixravio.careaware.service.client;

import com.ixravio.careaware.service.client.serviceproxy.CareAwareServiceClientProxy;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;
import com.ixravio.edc.framework.client.EDCContextManager;
import com.ixravio.edc.framework.client.connection.BusConnectionManager;
import com.ixravio.edc.framework.client.connection.ConnectionStatusListener;
import com.ixravio.system.registry.Registry;

import java.util.Hashtable;

/**
 * The CareAwareToolkit is used to allow developers to access CareAware services.
 *
 * @see CareAwareClient#init(String)
 * @see CareAwareServiceClientProxy
 */
@Deprecated
public final class CareAwareToolkit {
    /** Logging.  */
    private static final I18N I18N = I18NFactory.createI18N(CareAwareToolkit.class);

    /** Handle to the registry. */
    private static Registry m_registry;

    /** 
     * The default CareAware service proxy package repository for this implementation. 
     */
    private static final String DEFAULT_BASE_PROXY_IMPL_PACKAGE = 
        "com.ixravio.careaware.service.client.serviceproxy.impl.mdbus";

    /** The registry path under which all service proxy settings are kept. */
    private static final String BASE_PROXY_PACKAGE_REG_PATH = "System/CareAware/Services/Client/Proxies";

    /** The name of the registry property that holds the base package for all service proxies. */
    private static final String BASE_PROXY_PACKAGE_IMPL_REG_PATH = BASE_PROXY_PACKAGE_REG_PATH + "/ProxyImplPackage";

    static {
        //Load a registry instance from which to lookup service info.
        try {
            // If loading fails, m_registry stays null. getRegistryContextValue treats a null
            // registry as "no value", so lookups fall through to the context class loader's
            // registry and then to the defaults.
            m_registry = Registry.registry(CareAwareToolkit.class.getClassLoader());
        } catch (Exception e) {
            I18N.trace("Error loading registry instance.", e);
        }
    }

    /** The environment for this instance. */
    private final String m_env;

    /**
     * Creates a toolkit instance.
     * @param _env The environment for which to service connections.
     */
    CareAwareToolkit(String _env) {
        super();
        m_env = _env;
    }

    /**
     * Get the environment that this toolkit is using.
     * @return The environment that this toolkit is using.
     */
    public String getEnv() {
        return m_env;
    }

    /**
     * Instanciate a CareAwareServiceClientProxy instance from the provided service name.
     * @param _service The name of the service for which to create a proxy.
     * @return a newly created CareAwareServiceClientProxy instance.  This cannot return null.
     * @throws CareAwareToolkitException If a service proxy cannot be created for the provided service.
     */
    private CareAwareServiceClientProxy instanciateServiceProxyInstance(String _service)
    throws CareAwareToolkitException {
        //Find the class name from the registry
        //Check both the toolkit's registry and the context classloader's registry first before using the default
        //package
        String specificInstanceClass = BASE_PROXY_PACKAGE_REG_PATH + "/" + _service + "/Class";
        // Lookup order for service "Foo": Config/ then Default/ plus
        // System/CareAware/Services/Client/Proxies/Foo/Class in this class's registry, then the
        // same two paths in the context class loader's registry.
        String serviceClass = getRegistryContextValue(m_registry, specificInstanceClass);
        String basePackage = null;
        if (serviceClass == null) {
            //Try to load using the thread context classloader so custom services can be loaded
            Registry regCtxCL = Registry.registry(Thread.currentThread().getContextClassLoader());
            serviceClass = getRegistryContextValue(regCtxCL, specificInstanceClass);
            if (serviceClass == null) {
                //Still can't find it, build the class name using the prefix and postfix defaults
                //Get the base package location to load the class from
                basePackage = getRegistryContextValue(m_registry, BASE_PROXY_PACKAGE_IMPL_REG_PATH);
                if (basePackage == null) {
                    //Try to load using the thread context classloader so custom services can be loaded
                    basePackage = getRegistryContextValue(regCtxCL, BASE_PROXY_PACKAGE_IMPL_REG_PATH);
                    if (basePackage == null) {
                        //If we don't have a base package then use the default
                        basePackage = DEFAULT_BASE_PROXY_IMPL_PACKAGE;
                    }
                }
                // With no registry entries, service "Foo" becomes
                // com.ixravio.careaware.service.client.serviceproxy.impl.mdbus.FooProxyImpl.
                serviceClass = basePackage + "." + _service + "ProxyImpl";
            }
        }

        //Load the class into memory, create an instance and init
        ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
        CareAwareServiceClientProxy retVal = null;
        try {
            //Set the current classloader to the classloader for this class so that the class will load
            //properly
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
            Class<?> newClass = null;
            try {
                newClass = Class.forName(serviceClass);
            } catch (ClassNotFoundException e) {
                //If we didn't find the class switch to using the context class loader so that
                //custom services can be loaded
                newClass = Class.forName(serviceClass, true, oldLoader);
            }
            // The proxy class needs an accessible no-argument constructor. Any Throwable,
            // including a ClassCastException or a linkage error, is wrapped as error code 301.
            retVal = (CareAwareServiceClientProxy)(newClass).newInstance();
            retVal.setEnv(m_env);
        } catch (Throwable t) {
            throw new CareAwareToolkitException(I18N.translate("error.failedCreateProxyWEX", "Could not create CareAware service proxy with name {0}",(Object)_service),
                    t, 301L);
        } finally {
            //Make sure to put the classloader back into its original state
            Thread.currentThread().setContextClassLoader(oldLoader);
        }
        return retVal;
    }

    /**
     * Looks up the value for a field.  Will check the local environment and the default environment to find the 
     * property.
     *
     * @param _registry The registry context object to use.
     * @param _path     The path to use to get the value.  It shoud NOT have either the Config or Default prefix.
     */
    private static String getRegistryContextValue(Registry _registry, String _path) {
        if (_registry == null) {
            return null;
        }
        Registry.Context ctx = null;
        if ((ctx = _registry.lookup("Config/" + _path)) == null) {
            ctx = _registry.lookup("Default/" + _path);
        }
        return ctx != null ? ctx.value().get() : null;
    }


    /**
     * Gets a particular CareAwareServiceClientProxy that can be used to communicate with a requested CareAware service.
     *
     * @param _service the CAS service for which to create a proxy.
     * @return an instance of CareAwareServiceClientProxy for the requested CAS service.  This value will never be 
     * <code>null</code>.
     * @throws CareAwareToolkitException if the bus connection manager has not been initialized or an error occurs 
     * creating the proxy.
     */
    public synchronized CareAwareServiceClientProxy getServiceClientProxy(String _service)
    throws CareAwareToolkitException {
        //Make sure the bus connection manager is still available
        if (EDCContextManager.getContext(m_env,"CONTEXT_BUS_CONNECTION_MANAGER") == null) {
            // This is checked before the proxy cache is touched, so a missing bus connection
            // manager never creates a cache entry.
            throw new CareAwareToolkitException(I18N.translate("error.noConnection", "Bus connection manager has not been initialized."), 
                    302L);
        }
    
        //Look up the service proxies from the context
        Hashtable<String, CareAwareServiceClientProxy> proxies = 
            (Hashtable<String, CareAwareServiceClientProxy>)EDCContextManager.getContext(m_env, "CONTEXT_CAREAWARE_CLIENT_SERVICE_PROXIES");
        // The cache lives in the environment context rather than in this object, so close() can
        // find and clear it by environment.
        if (proxies == null) {
            //If it hasn't been created yet then create it
            proxies = new Hashtable<String, CareAwareServiceClientProxy>();
            //Save it to the context
            EDCContextManager.setContext(m_env,"CONTEXT_CAREAWARE_CLIENT_SERVICE_PROXIES", proxies);
        }

        CareAwareServiceClientProxy retVal = null;
        // Hashtable rejects null keys, so a null service name throws NullPointerException here.
        // The method is synchronized, so each service name gets at most one proxy per toolkit.
        if ((retVal = proxies.get(_service)) == null) {
            //If we don't currently have the service proxy then create it.
            retVal = instanciateServiceProxyInstance(_service);
            //Save the new service in the context
            proxies.put(_service,retVal);
        }
        return retVal;
    }

    /**
     * Adds a listener that will be notified  any time the connection status changes, such as when connections go up or 
     * down.
     *
     * @param _listener The listener to register with the notification processor.
     */
    public void addConnectionStatusLister(ConnectionStatusListener _listener)
    throws CareAwareToolkitException {
        BusConnectionManager manager = (BusConnectionManager)EDCContextManager.getContext(m_env,"CONTEXT_BUS_CONNECTION_MANAGER");
        // This uses the same 302 code and message as getServiceClientProxy when no bus connection
        // manager is in the context.
        if (manager == null) {
            throw new CareAwareToolkitException(I18N.translate("error.noConnection", "Bus connection manager has not been initialized."), 
                    302L);
        }
        manager.addConnectionStatusLister(_listener);
    }


    /**
     * Removes a listener that will be notified  any time the connection status changes, such as when connections go up 
     * or down.
     *
     * @param _listener The listener to de-register from the notification processor.
     */
    public void removeConnectionStatusListener(ConnectionStatusListener _listener)
    throws CareAwareToolkitException {
        BusConnectionManager manager = (BusConnectionManager)EDCContextManager.getContext(m_env,"CONTEXT_BUS_CONNECTION_MANAGER");
        if (manager == null) {
            throw new CareAwareToolkitException(I18N.translate("error.noConnection", "Bus connection manager has not been initialized."), 
                    302L);
        }
        manager.removeConnectionStatusListener(_listener);
    }

    /**
     * Close this CareAwareToolkit instance.  This will close all service proxies that were created by this toolkit.
     * @throws CareAwareToolkitException If a service proxy cannot be closed.
     */
    public void close() throws CareAwareToolkitException {
        //Close all services
        Hashtable<String, CareAwareServiceClientProxy> proxies = (Hashtable<String, CareAwareServiceClientProxy>)EDCContextManager.getContext(m_env, "CONTEXT_CAREAWARE_CLIENT_SERVICE_PROXIES");
        if (proxies != null) {
            for (CareAwareServiceClientProxy service : proxies.values()) {
                // If one proxy's close throws, the exception propagates at once. The remaining
                // proxies stay open, and both context entries stay in place.
                service.close();
            }
            //Clear all entries
            proxies.clear();
            // After removal, the next getServiceClientProxy call starts with a fresh, empty cache.
            EDCContextManager.removeContext(m_env, "CONTEXT_CAREAWARE_CLIENT_SERVICE_PROXIES");
        }
        //Remove CareAwareToolkit from EDC context
        EDCContextManager.removeContext(m_env, "CONTEXT_CAREAWARE_SERVICE_TOOLKIT");
    }
}
