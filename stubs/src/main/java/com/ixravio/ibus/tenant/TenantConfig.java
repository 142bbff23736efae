// Stand-in for the maker's tenant library (com.ixravio.ibus.tenant).
package com.ixravio.ibus.tenant;

import java.util.Map;
import java.util.Objects;

/**
 * A tenant's key, short name and settings, as read by a TenantConfigCache.
 */
public class TenantConfig {
    private final String key;
    private final String shortName;
    private final Map<String, String> settings;

    public TenantConfig(String key, String shortName, Map<String, String> settings) {
        this.key = key;
        this.shortName = shortName;
        this.settings = settings;
    }

    public String getKey() {
        return key;
    }

    public String getShortName() {
        return shortName;
    }

    public Map<String, String> getSettings() {
        return settings;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TenantConfig && Objects.equals(key, ((TenantConfig) o).key)
                && Objects.equals(shortName, ((TenantConfig) o).shortName)
                && Objects.equals(settings, ((TenantConfig) o).settings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, shortName, settings);
    }

    @Override
    public String toString() {
        return "TenantConfig[key=" + key + ", shortName=" + shortName + "]";
    }
}
