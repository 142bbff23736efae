package com.ixravio.careaware.service.client.bindings;

import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;
import com.ixravio.system.registry.Registry;
import com.ixravio.system.util.ServiceProviderLookupFacility;
import com.ixravio.system.util.lang.ClassAssistant;

/**
 * This serves as a factory to create {@link ServiceClientBindings} instances.  It utilizes service provider 
 * information from SPI using the ServiceProviderLookupFacility to locate a binding provider to create.
 * 
 * @see ServiceProviderLookupFacility
 */
public class ServiceClientBindingsFactory {
    /** Logging.  */
    private static final I18N I18N = I18NFactory.createI18N(ServiceClientBindingsFactory.class);

    /** Handle to the registry. */
    private static Registry m_registry;

    /** The qualified path to the registry property that holds service classname. */
    private static final String BINDINGS_CLASS_REG_PATH = 
        "System/CareAware/Services/Client/Bindings/Class";

    /**
     * The default serviceGlue implementation class to use if no override is specified.
     */
    private static final String DEFAULT_BINDINGS_CLASS_NAME = 
        "com.ixravio.careaware.core.bindings.impl.mdbus.MDBusServiceClientBindings";

    /**
     * Gets a handle to the registry instance (and creates it if it doesn't yet exist).
     * 
     * @return a handle to the registry instance.
     */
    private static final Registry getRegistry() {
        // The registry is created lazily on first use, bound to this class's loader rather than
        // the context class loader.
        if (m_registry == null) {
            m_registry = Registry.registry(ServiceClientBindingsFactory.class.getClassLoader());
        }
        return m_registry;
    }

    /**
     * Looks up the value for a field.  Will check the Config environment and the default environment to find the 
     * property.
     *
     * @param _registry The registry context object to use.
     * @param _path     The path to use to get the value.  It shoud NOT have either the Config or 
     *                  Default prefix.
     */
    private static String getRegistryContextValue(Registry _registry, String _path) {
        // A null registry yields null, the same as a missing entry.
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
     * Instantiates the serviceGlue instance from the classpath.
     */
    private static ServiceClientBindings createServiceClientBindingsClassic() {
        //Get the name of the serviceBindings class to use
        //Make sure to check the EDC registry first before looking in the default
        String bindingsClassName = null;
        // Lookup order: Config/ then Default/ in this class's registry, then both paths in the
        // context class loader's registry.
        if ((bindingsClassName  = getRegistryContextValue(getRegistry(), BINDINGS_CLASS_REG_PATH)) == null) {
            //Check the TCL as a fall back
            bindingsClassName = getRegistryContextValue(Registry.registry(Thread.currentThread().getContextClassLoader()), BINDINGS_CLASS_REG_PATH);
        }
        // An empty class name is treated as unset and replaced by the default.
        if (bindingsClassName == null || bindingsClassName.length() == 0) {
            bindingsClassName = DEFAULT_BINDINGS_CLASS_NAME;
        }

        //Create an instance of the service bindings
        try {
            // This class's loader is tried first, then the context class loader. If both fail,
            // null is returned, so callers must handle a null binding.
            return (ServiceClientBindings)ClassAssistant.instantiateClass(bindingsClassName, ServiceClientBindingsFactory.class.getClassLoader());
        } catch (Throwable t) {
            try {
                //Try the TCL
                return (ServiceClientBindings)ClassAssistant.instantiateClass(bindingsClassName, Thread.currentThread().getContextClassLoader());
            } catch (Throwable t2) {
                I18N.error("error.failedToCreateInstance", "Failed to create interface provider instance.", t);                
                return null;
            }
        }
    }

    /**
     * Returns an instance of a newly instantiated ServiceClientBindings implementation.  *** NOTE *** Implementations 
     * should not just return a singleton instance of themselves.  This method should return a new instance every time 
     * this is accessed.
     * 
     * @return an instance of a newly instantiated ServiceClientBindings.
     */
    public static ServiceClientBindings createServiceClientBindings() {
        ServiceClientBindings retVal = null;

        //First try and use the service provider interface (SPI) system to get a handle on a bindings 
        //provider for communication with the bus.
        Class<?>[] implClasses = null;
        try {
            implClasses = ServiceProviderLookupFacility.lookupServiceProviders(ServiceClientBindings.class, 
                                                                                            ServiceClientBindings.class.getClassLoader());
            // The interface's own loader is searched first. The context class loader is searched
            // only when that finds no providers.
            if (implClasses == null || implClasses.length == 0) {
                implClasses = ServiceProviderLookupFacility.lookupServiceProviders(ServiceClientBindings.class, 
                                                                                                Thread.currentThread().getContextClassLoader());
            }
        } catch (Throwable t) {
            // A lookup failure is only logged. implClasses then stays null, and the registry path
            // below is used.
            I18N.log("error.failedToResolveProviderWEX", "Could not find an interface provider.", t);
        }

        if (implClasses != null && implClasses.length != 0) {
            // With more than one provider, null is returned rather than picking one, and the
            // registry path is not consulted.
            if (implClasses.length > 1) {
                I18N.error("error.multipleProviders", "Found multiple interface providers.  Only one provider is " 
                                                  + "allowed.");
                return null;
            }

            //Found a binding provider, create an instance.
            try {
                // Once SPI has found a provider, an instantiation failure returns null. There is
                // no fallback to the registry lookup.
                retVal = (ServiceClientBindings)ClassAssistant.instantiateClass(implClasses[0]);
            } catch (Throwable t) {
                I18N.error("error.failedToCreateInstance", "Failed to create interface provider instance.", t);                
            }

            return retVal;
        }

        //Either we couldn't use SPI or the SPI didn't find anything, so fall back to the "classic" method 
        // that looks up the provider class name from an EDC registry entry.
        I18N.trace("An interface provider could not be located with SPI resolution.  Attempting to " 
                                   + "location a provider through a registry lookup.");
        return createServiceClientBindingsClassic();
    }
}
