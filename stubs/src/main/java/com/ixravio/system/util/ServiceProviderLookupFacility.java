// Stand-in for the maker's com.ixravio.system library (service provider lookup).
package com.ixravio.system.util;

import java.util.ServiceLoader;

/**
 * Finds the provider classes listed in META-INF/services/&lt;interface name&gt;.
 */
public final class ServiceProviderLookupFacility {
    private ServiceProviderLookupFacility() {
    }

    public static Class<?>[] lookupServiceProviders(Class<?> spi, ClassLoader loader) {
        return ServiceLoader.load(spi, loader).stream().map(ServiceLoader.Provider::type).toArray(Class<?>[]::new);
    }
}
