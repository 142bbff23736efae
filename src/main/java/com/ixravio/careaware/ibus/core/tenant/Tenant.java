package com.ixravio.careaware.ibus.core.tenant;

import java.util.Map;
import java.util.Objects;

/**
 * A tenant known to the {@link TenantRegistry}: its key, short name and attributes.
 */
public class Tenant {
    /** Attribute holding the tenant's service configuration (a ContextMap). */
    public static final String SERVICE_CONFIG = "SERVICE_CONFIG";

    private final String key;
    private final String shortName;
    private final Map<String, Object> attributes;

    /**
     * @param key the tenant key
     * @param shortName the tenant short name
     * @param attributes the attributes
     */
    public Tenant(String key, String shortName, Map<String, Object> attributes) {
        this.key = key;
        this.shortName = shortName;
        this.attributes = attributes;
    }

    public String getKey() {
        return key;
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * @param name the attribute name, e.g. {@link #SERVICE_CONFIG}
     * @return the value or null
     */
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Tenant other = (Tenant) o;
        return Objects.equals(key, other.key) && Objects.equals(shortName, other.shortName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, shortName);
    }

    @Override
    public String toString() {
        return "Tenant[key=" + key + ", shortName=" + shortName + "]";
    }
}
