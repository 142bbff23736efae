package com.ixravio.careaware.ibus.container;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.icommand.ContextData;
import com.ixravio.icommand.ContextKey;

import java.util.List;
import java.util.Map;

/**
 * A collection of container utilities.
 */
public class ContainerUtils {

    /** The type of container to be used when processing service(s). */
    public static final ContextKey<String> CONTAINER_TYPE = ContextKey.of("ibus.container.type");

    /** The deployment type for the working configuration or site in which the container will be deployed. */
    public static final ContextKey<String> DEPLOYMENT_TYPE = ContextKey.of("ibus.container.deployment.type");

    /** The client persistence type to use for the container. */
    public static final ContextKey<String> CLIENT_PERSIST_TYPE = ContextKey.of("ibus.container.clientpersist.type");

    /** The hyper tracing type be used when processing service(s). */
    public static final ContextKey<String> HYPER_TRACING_TYPE = ContextKey.of("ibus.container.tracing.hyper.type");

    /** Flag representing if the container should be running on devices or just host devices. */
    public static final ContextKey<Boolean> USE_DEVICES = ContextKey.of("ibus.container.devices.use");

    /** Flag indicating if the deployment configuration is disabled. */
    public static final ContextKey<Boolean> DISABLED = ContextKey.of("ibus.container.deployment.disabled");

    /** Flag indicating if JDBC pooling should be used by default by the container. */
    public static final ContextKey<Boolean> USE_JDBC_POOLING = ContextKey.of("ibus.container.jdbc.pool.enable");

    /** Lists the agents assigned to the deployment. */
    public static final ContextKey<List<ContextData>> ASSIGNED_AGENTS = ContextKey.of("ibus.container.ad.assigned");

    /** The list of agents that may host the container and is used as the primary agent. */
    public static final ContextKey<ContextData> PRIMARY_AGENT = ContextKey.of("ibus.container.ad.primary");

    /** The list of agents that may host the container and is used as the backup agent. */
    public static final ContextKey<ContextData> BACKUP_AGENT = ContextKey.of("ibus.container.ad.backup");

    /** Agent context key indicating if the agent short name. */
    public static final ContextKey<String> AGENT_SHORT_NAME = ContextKey.of("ibus.container.ad.name");

    /** Agent context key and knob key indicating if the agent's hostname or IP. */
    public static final ContextKey<String> AGENT_HOSTNAME = ContextKey.of("ibus.container.ad.hostname");

    /** Indicates if the container should automatically start for this agent. */
    public static final ContextKey<Boolean> AUTO_START_AGENT = ContextKey.of("ibus.container.ad.autostart");

    /** Count indicating how many containers of this deployment may run on a single agent. */
    public static final ContextKey<Integer> CONTAINERS_PER_AGENT = ContextKey.of("ibus.container.ad.count");

    /** Lists the device information assigned to the deployment. */
    public static final ContextKey<List<ContextData>> DEVICE_LIST = ContextKey.of("ibus.container.devices");

    /** Device context value for the device vendor. */
    public static final ContextKey<String> DEVICE_VENDOR = ContextKey.of("ibus.container.device.vendor");

    /** Device context value for the device model number. */
    public static final ContextKey<String> DEVICE_MODEL = ContextKey.of("ibus.container.device.model");

    /** Device context value for the device version. */
    public static final ContextKey<String> DEVICE_VERSION = ContextKey.of("ibus.container.device.version");

    /** The max number of active services value for a device. */
    public static final ContextKey<Integer> MAX_ACTIVE_SERVICES = ContextKey.of("ibus.container.service.max.active");

    /** The service types that can be run on this device. */
    public static final ContextKey<List<String>> AVAILABLE_SERVICES = ContextKey.of("ibus.container.services.available");

    /** List of service information that the container will run. */
    public static final ContextKey<List<ContextData>> SERVICE_LIST = ContextKey.of("ibus.container.services");

    /** The class or interface name of the service that the container will host. */
    public static final ContextKey<String> SERVICE_TYPE = ContextKey.of("ibus.container.service.type");

    /** The class path to the service that the container will host. */
    public static final ContextKey<String> SERVICE_PATH = ContextKey.of("ibus.container.service.path");

    /** For each of the services, this identifies the number of services of the given service type that will be hosted. */
    public static final ContextKey<Integer> SERVICES_PER_CONTAINER = ContextKey.of("ibus.container.service.count");

    /** Provides a list of delivery pools that a container can utilize. */
    public static final ContextKey<List<ContextData>> DELIVERY_POOLS = ContextKey.of("ibus.container.delivery.pool");

    /** The description of the delivery pool. */
    public static final ContextKey<String> DELIVERY_POOL_DESCRIPTION = ContextKey
            .of("ibus.container.delivery.pool.description");

    /** The number of threads for the delivery pool. */
    public static final ContextKey<Integer> DELIVERY_POOL_SIZE = ContextKey.of("ibus.container.delivery.pool.size");

    /** Context key containing the logical group name of this delivery pool. */
    public static final ContextKey<String> DELIVERY_POOL_GROUP = ContextKey.of("ibus.container.delivery.pool.group");

    /** Context key containing the logical name of this delivery pool. */
    public static final ContextKey<String> DELIVERY_POOL_NAME = ContextKey.of("ibus.container.delivery.pool.name");

    /** Context key containing the ratio of the total thread count that this delivery pool will have. */
    public static final ContextKey<String> DELIVERY_POOL_RATIO = ContextKey.of("ibus.container.delivery.pool.ratio");

    /** The value for the maximum number of JDBC connections to attempt to pool for each datasource URL. */
    public static final ContextKey<Integer> JDBC_POOL_SIZE_MAX = ContextKey.of("ibus.container.jdbc.pool.size.max");

    /** Lists classpath entries that the container will always add to it's class loader. */
    public static final ContextKey<List<String>> REQUIRED_CLASSPATHS = ContextKey.of("ibus.container.classpaths");

    /** Lists additional classpath entries that the container will add to it's class loader. */
    public static final ContextKey<List<String>> CUSTOM_CLASSPATHS = ContextKey.of("ibus.container.classpaths.custom");

    /** Lists classpath entries that will get added to the container as it tries to process the container. */
    public static final ContextKey<List<String>> CLASSPATH_ENTRIES = ContextKey.of("ibus.classpath.entries");

    /** The location of the preferred log file to load for the container. */
    public static final ContextKey<String> LOG_FILE_LOCATION = ContextKey.of("ibus.container.log.file");

    /** The container 'system.property' configuration. */
    public static final ContextKey<ContextData> SYSTEM_PROPERTIES = ContextKey
            .of("ibus.container.system.property.properties");

    /** The list of additional key-value pairs to load into the container's system properties. */
    public static final ContextKey<List<ContextData>> ADDITIONAL_PROPERTIES = ContextKey
            .of("ibus.container.system.property.additional");

    /** A knob key representing the key of a system property. */
    public static final ContextKey<String> SYSTEM_PROPERTY_KEY = ContextKey.of("ibus.container.system.property.key");

    /** A knob key representing the value of a system property. */
    public static final ContextKey<String> SYSTEM_PROPERTY_VALUE = ContextKey
            .of("ibus.container.system.property.value");

    /** Specifies any additional JVM arguments that need to be specified when spinning up a container JVM process. */
    public static final ContextKey<String> JVM_ARGUMENTS = ContextKey.of("ibus.container.system.arguments");

    /** Knob key specifying whether Hyper Tracing is enabled for a site */
    public static final ContextKey<String> HYPER_TRACING_ENABLED = ContextKey.of("ibus.container.tracing.hyper.enabled");

    /**
     * Specify a list of custom ports for hazelcast to use.
     */
    public static final ContextKey<List<Integer>> HAZELCAST_PORT_LIST = ContextKey
            .of("ibus.container.hazelcast.port.list");

    /**
     * Converts a container's configuration into a map of system properties.
     * 
     * @param containerConfig
     *            the container's configuration
     * @return the system properties
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> getSystemProperties(ContextData containerConfig) {
        // Plain entries are copied as they are, and the additional properties list is flattened
        // into the same map.
        Map<String, String> systemProps = IBusUtils.emptyMap();

        // Entries are applied in iteration order. If a plain entry and an additional property
        // share a key, whichever is applied last wins.
        for (Map.Entry<String, Object> entry : containerConfig.getContext(SYSTEM_PROPERTIES).getEntries()) {
            if (ADDITIONAL_PROPERTIES.getID().equals(entry.getKey())) {
                // The additional properties value is assumed to be a list of ContextData. Any
                // other type fails with ClassCastException here or while iterating.
                List<ContextData> properties = (List<ContextData>) entry.getValue();
                for (ContextData property : properties) {
                    String key = property.get(SYSTEM_PROPERTY_KEY, "");
                    // Additional properties with a missing or empty key are skipped. A missing
                    // value becomes an empty string rather than being skipped.
                    if (!key.isEmpty()) {
                        systemProps.put(key, property.get(SYSTEM_PROPERTY_VALUE, ""));
                    }
                }
            } else {
                // Other values are stored through toString, so a null value here throws
                // NullPointerException.
                systemProps.put(entry.getKey(), entry.getValue().toString());
            }
        }

        return systemProps;
    }

    /**
     * Retrieves the main container name from an instance.
     * <p>
     * Some containers may be running in tenant-specific instances. These instances have names with "@TENANT" appended to
     * the end of the container name. This method will return just the container name, without the tenant ID.
     * 
     * @param containerName
     *            the name of the server/service instance to be looked up
     * @return the container name or <code>null</code> if name is <code>null</code>
     */
    public static String getBaseContainerName(String containerName) {
        if (containerName == null) {
            return null;
        }
        // Only the last '@' separates the tenant. Examples: "svc@a@T1" gives "svc@a", "svc" stays
        // "svc", and "@T1" gives an empty name.
        int tenantIdIndex = containerName.lastIndexOf('@');
        if (tenantIdIndex == -1) {
            return containerName;
        } else {
            return containerName.substring(0, tenantIdIndex);
        }
    }

}
