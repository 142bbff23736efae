package com.ixravio.careaware.ibus.core;

import com.ixravio.careaware.ibus.core.tenant.TenantContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The parts of an environment string: {@code base[@tenant][:metaData][#primary[,secondary...]]}, for example
 * {@code DEV@t1:c1-jvm.Management#LOCAL}. {@link #toString()} is the canonical form and parses back.
 * <p>
 * Settings of a base environment come from the file {@code <base>.properties} in the folder named by the system
 * property {@value #ENV_DIR_PROPERTY}.
 */
public final class EnvironmentDetails {
    /** System property naming the folder of the environment property files */
    public static final String ENV_DIR_PROPERTY = "ibus.env.dir";

    private final String baseEnvironment;
    private final String tenantShortName;
    private final String metaData;
    private final String primaryEndpoint;
    private final List<String> secondaryEndpoints;

    private EnvironmentDetails(Builder builder) {
        baseEnvironment = builder.baseEnvironment;
        tenantShortName = builder.tenantShortName;
        metaData = builder.metaData;
        primaryEndpoint = builder.primaryEndpoint;
        secondaryEndpoints = IBusUtils.unmodifiable(new ArrayList<>(builder.secondaryEndpoints));
    }

    /** @return the parts of the environment string */
    public static EnvironmentDetails get(String environment) {
        return builder(environment).build();
    }

    /** @return a builder starting from the parts of the environment string */
    public static Builder builder(String environment) {
        Builder builder = new Builder();
        String env = (environment == null) ? "" : environment.trim();
        int hash = env.indexOf('#');
        if (hash >= 0) {
            String[] endpoints = env.substring(hash + 1).split(",", -1);
            builder.primaryEndpoint(endpoints[0]);
            builder.secondaryEndpoints(Arrays.copyOfRange(endpoints, 1, endpoints.length));
            env = env.substring(0, hash);
        }
        int colon = env.indexOf(':');
        if (colon >= 0) {
            builder.metaData(env.substring(colon + 1));
            env = env.substring(0, colon);
        }
        int at = env.indexOf('@');
        if (at >= 0) {
            builder.tenantShortName(env.substring(at + 1));
            env = env.substring(0, at);
        }
        builder.baseEnvironment = env;
        return builder;
    }

    /** @return the base environment of the environment string */
    public static String getBaseEnvironment(String environment) {
        return get(environment).getBaseEnvironment();
    }

    /** @return the setting from the environment's property file, null if absent */
    public static String getProperty(String environment, String key) {
        return properties(getBaseEnvironment(environment)).getProperty(key);
    }

    /** @return the setting from the environment's property file, or the default */
    public static String getProperty(String environment, String key, String defaultValue) {
        String value = getProperty(environment, key);
        return (value == null) ? defaultValue : value.trim();
    }

    /** @return the boolean setting from the environment's property file, or the default */
    public static boolean getProperty(String environment, String key, boolean defaultValue) {
        String value = getProperty(environment, key);
        return IBusUtils.isBlank(value) ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /** @return the environment string with every character unsafe in a file name replaced by '_' */
    public static String fileEscape(String environment) {
        return String.valueOf(environment).replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static Properties properties(String baseEnvironment) {
        Properties properties = new Properties();
        String dir = System.getProperty(ENV_DIR_PROPERTY);
        File file = new File(dir == null ? "." : dir, fileEscape(baseEnvironment) + ".properties");
        if (dir != null && file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Unable to read " + file, e);
            }
        }
        return properties;
    }

    public String getBaseEnvironment() {
        return baseEnvironment;
    }

    /** @return the meta data, "" when none */
    public String getMetaData() {
        return metaData;
    }

    /** @return the primary endpoint, "" when none */
    public String getPrimaryEndpoint() {
        return primaryEndpoint;
    }

    /** @return the secondary endpoints in configured order */
    public List<String> getSecondaryEndpoints() {
        return secondaryEndpoints;
    }

    /** @return the tenant short name, "" when none */
    public String getTenantShortName() {
        return tenantShortName;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof EnvironmentDetails) && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /** @return the canonical environment string */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(baseEnvironment);
        if (!tenantShortName.isEmpty())
            text.append('@').append(tenantShortName);
        if (!metaData.isEmpty())
            text.append(':').append(metaData);
        if (!primaryEndpoint.isEmpty() || !secondaryEndpoints.isEmpty()) {
            text.append('#').append(primaryEndpoint);
            for (String endpoint : secondaryEndpoints)
                text.append(',').append(endpoint);
        }
        return text.toString();
    }

    /**
     * Builds an environment string part by part; a null part clears it.
     */
    public static final class Builder {
        private String baseEnvironment = "";
        private String tenantShortName = "";
        private String metaData = "";
        private String primaryEndpoint = "";
        private final List<String> secondaryEndpoints = new ArrayList<>();

        private Builder() {
        }

        /** Starts from a copy of all parts */
        public Builder(EnvironmentDetails details) {
            baseEnvironment = details.baseEnvironment;
            tenantShortName = details.tenantShortName;
            metaData = details.metaData;
            primaryEndpoint = details.primaryEndpoint;
            secondaryEndpoints.addAll(details.secondaryEndpoints);
        }

        public Builder metaData(String metaData) {
            this.metaData = clean(metaData);
            return this;
        }

        /** Appends a meta data segment, '.' separated */
        public Builder appendMetaData(String segment) {
            segment = clean(segment);
            if (!segment.isEmpty())
                metaData = metaData.isEmpty() ? segment : metaData + "." + segment;
            return this;
        }

        public Builder primaryEndpoint(String endpoint) {
            primaryEndpoint = clean(endpoint);
            return this;
        }

        /** Replaces the secondary endpoints; no argument clears them */
        public Builder secondaryEndpoints(String... endpoints) {
            secondaryEndpoints.clear();
            for (String endpoint : endpoints) {
                if (!IBusUtils.isBlank(endpoint))
                    secondaryEndpoints.add(endpoint.trim());
            }
            return this;
        }

        public Builder tenantShortName(String shortName) {
            tenantShortName = clean(shortName);
            return this;
        }

        /** Sets the short name of the current thread's tenant (none when there is no tenant) */
        public Builder addTenantShortName() {
            return tenantShortName(TenantContext.getShortName());
        }

        public Builder removeTenantShortName() {
            return tenantShortName(null);
        }

        public EnvironmentDetails build() {
            return new EnvironmentDetails(this);
        }

        /** @return the environment string */
        @Override
        public String toString() {
            return build().toString();
        }

        private static String clean(String value) {
            return (value == null) ? "" : value.trim();
        }
    }
}
