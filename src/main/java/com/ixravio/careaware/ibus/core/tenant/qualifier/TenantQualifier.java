/*
 * Selects tenants by key. Keys passed to key() accumulate across calls, apply tests a tenant
 * against them, and copy returns a separate qualifier holding the same keys.
 */
package com.ixravio.careaware.ibus.core.tenant.qualifier;

import com.ixravio.careaware.ibus.core.expression.AbstractQualifier;
import com.ixravio.careaware.ibus.core.tenant.Tenant;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Selects tenants by key.
 */
public class TenantQualifier extends AbstractQualifier<Tenant> {
    /**
     * The LinkedHashSet keeps the keys in the order given and drops duplicates.
     */
    private final Set<String> keys = new LinkedHashSet<String>();

    /**
     * @param keys tenant keys to accept
     * @return this qualifier
     */
    public TenantQualifier key(String... keys) {
        for (String key : keys) {
            this.keys.add(key);
        }
        return this;
    }

    @Override
    public boolean apply(Tenant tenant) {
        // An empty key set accepts any non-null tenant. With keys {a, b}, a tenant keyed c is
        // refused.
        return tenant != null && (keys.isEmpty() || keys.contains(tenant.getKey()));
    }

    @Override
    public TenantQualifier copy() {
        TenantQualifier copy = new TenantQualifier();
        copy.keys.addAll(keys);
        return copy;
    }
}
