// Stand-in for the maker's tenant library (com.ixravio.ibus.tenant).
package com.ixravio.ibus.tenant.api;

import com.ixravio.ibus.tenant.TenantConfig;

/**
 * Holds tenant configurations and tells its listeners when one changes.
 */
public interface TenantConfigCache {
    /** @param include whether the tenants' Millennium settings are read too */
    TenantConfigCache includeMillenniumConfig(boolean include);

    /** Reads the tenants and starts watching for changes. */
    TenantConfigCache start() throws Exception;

    void registerChangeListener(TenantConfigChangeListener listener);

    interface TenantConfigChangeListener {
        void onTenantConfigChange(ChangeEvent changeEvent) throws Exception;
    }

    /** A tenant's configuration changed (UPDATE) or went away (REMOVE, with no new configuration). */
    class ChangeEvent {
        public enum Type {
            UPDATE, REMOVE
        }

        private final Type type;
        private final TenantConfig previous;
        private final TenantConfig next;

        public ChangeEvent(Type type, TenantConfig previous, TenantConfig next) {
            this.type = type;
            this.previous = previous;
            this.next = next;
        }

        public Type getType() {
            return type;
        }

        public String getShortName() {
            return (next != null ? next : previous).getShortName();
        }

        public TenantConfig getPreviousTenantConfig() {
            return previous;
        }

        public TenantConfig getNewTenantConfig() {
            return next;
        }
    }
}
