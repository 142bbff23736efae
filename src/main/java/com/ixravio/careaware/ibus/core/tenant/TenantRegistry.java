package com.ixravio.careaware.ibus.core.tenant;

import com.ixravio.careaware.ibus.core.tenant.qualifier.TenantQualifier;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tenants of this process, registered by whoever reads the tenant configuration.
 */
public final class TenantRegistry {
    private static final Map<String, Tenant> TENANTS = new ConcurrentHashMap<String, Tenant>();

    private TenantRegistry() {
    }

    /**
     * @param qualifier selects the tenant
     * @return the first registered tenant the qualifier accepts, or null
     */
    public static Tenant getTenant(TenantQualifier qualifier) {
        for (Tenant tenant : TENANTS.values()) {
            if (qualifier.apply(tenant)) {
                return tenant;
            }
        }
        return null;
    }

    /**
     * Functions that change the registry.
     */
    public static final class Advanced {
        private Advanced() {
        }

        /**
         * Adds or replaces a tenant (by key).
         *
         * @param tenant the tenant
         */
        public static void register(Tenant tenant) {
            TENANTS.put(tenant.getKey(), tenant);
        }

        /**
         * @param key the tenant key
         * @return the removed tenant or null
         */
        public static Tenant deregister(String key) {
            return TENANTS.remove(key);
        }
    }
}
