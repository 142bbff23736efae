package com.ixravio.careaware.ibus.core.tenant;

import com.ixravio.careaware.ibus.core.bind.annotation.DefaultBinding;
import com.ixravio.careaware.ibus.core.concurrent.ThreadLocalContext;
import com.ixravio.careaware.ibus.core.tenant.qualifier.TenantQualifier;

/**
 * The tenant the current thread works for, held by its key.
 */
public final class TenantContext {
    private static final ThreadLocal<String> KEY = new ThreadLocal<String>();

    private TenantContext() {
    }

    /**
     * @return the current tenant key, or null when none
     */
    public static String getKey() {
        return KEY.get();
    }

    /**
     * @return the current tenant, or null when none is set or the registry does not know it
     */
    public static Tenant getTenant() {
        String key = KEY.get();
        return key == null ? null : TenantRegistry.getTenant(new TenantQualifier().key(key));
    }

    /**
     * @return the short name of the current tenant, or null
     */
    public static String getShortName() {
        Tenant tenant = getTenant();
        return tenant == null ? null : tenant.getShortName();
    }

    /**
     * Rejects a caller whose tenant differs from the expected one.
     *
     * @param expectedKey the key captured when the checked object was created
     * @throws IllegalStateException if the current key differs
     */
    public static void checkTenant(String expectedKey) {
        String key = KEY.get();
        if (key == null ? expectedKey != null : !key.equals(expectedKey)) {
            throw new IllegalStateException("Tenant context " + key + " does not match tenant " + expectedKey);
        }
    }

    /**
     * Functions that change the context.
     */
    public static final class Advanced {
        private Advanced() {
        }

        /**
         * @param key the new tenant key; null clears it
         * @return the previous key
         */
        public static String setKey(String key) {
            String previous = KEY.get();
            if (key == null) {
                KEY.remove();
            } else {
                KEY.set(key);
            }
            return previous;
        }
    }

    /**
     * Carries the tenant key to worker threads.
     */
    @DefaultBinding(ThreadLocalTenantContext.class)
    public static class ThreadLocalTenantContext implements ThreadLocalContext<String> {
        private ThreadLocalTenantContext() {
        }

        @Override
        public String getContext() {
            return getKey();
        }

        @Override
        public String setContext(String key) {
            return Advanced.setKey(key);
        }
    }
}
