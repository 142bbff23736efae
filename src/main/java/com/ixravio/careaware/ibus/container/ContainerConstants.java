/*
 * Exposes the container configuration keys under one interface so a class can read its
 * configuration through these names. Nearly every key is the same object as a ContainerUtils
 * constant, so reading through either name reaches the same entry. Container start-up reads the
 * scenario configuration with keys such as the container type, service list, service type and
 * hyper-tracing setting.
 */
package com.ixravio.careaware.ibus.container;

import com.ixravio.icommand.ContextData;
import com.ixravio.icommand.ContextKey;

import java.util.List;

/**
 * These are a bunch of context keys that parse container config.
 */
public interface ContainerConstants {

    /**
     * The container reads this with an empty-string default and reports the value as its container
     * type in each published state.
     */
    ContextKey<String> CONTAINER_TYPE = ContainerUtils.CONTAINER_TYPE;

    ContextKey<String> DEPLOYMENT_TYPE = ContainerUtils.DEPLOYMENT_TYPE;

    ContextKey<String> CLIENT_PERSIST_TYPE = ContainerUtils.CLIENT_PERSIST_TYPE;

    ContextKey<String> HYPER_TRACING_TYPE = ContainerUtils.HYPER_TRACING_TYPE;

    ContextKey<Boolean> USE_DEVICES = ContainerUtils.USE_DEVICES;

    ContextKey<Boolean> DISABLED = ContainerUtils.DISABLED;

    ContextKey<Boolean> USE_JDBC_POOLING = ContainerUtils.USE_JDBC_POOLING;

    /**
     * The only key built here from its own literal name rather than taken from ContainerUtils, so
     * changing the string changes which configuration entry it reads.
     */
    ContextKey<Integer> MAX_ACTIVE_SERVICES = ContextKey.of("ibus.container.service.max.active");

    /**
     * Each AD-prefixed name refers to the matching AGENT key object in ContainerUtils, so either
     * name reads the same entry.
     */
    ContextKey<List<ContextData>> ASSIGNED_ADS = ContainerUtils.ASSIGNED_AGENTS;

    ContextKey<ContextData> PRIMARY_AD = ContainerUtils.PRIMARY_AGENT;

    ContextKey<ContextData> BACKUP_AD = ContainerUtils.BACKUP_AGENT;

    ContextKey<String> AD_SHORT_NAME = ContainerUtils.AGENT_SHORT_NAME;

    ContextKey<String> AD_HOSTNAME = ContainerUtils.AGENT_HOSTNAME;

    ContextKey<Boolean> AUTO_START_AD = ContainerUtils.AUTO_START_AGENT;

    ContextKey<Integer> CONTAINERS_PER_AD = ContainerUtils.CONTAINERS_PER_AGENT;

    ContextKey<List<ContextData>> DEVICE_LIST = ContainerUtils.DEVICE_LIST;

    ContextKey<String> DEVICE_VENDOR = ContainerUtils.DEVICE_VENDOR;

    ContextKey<String> DEVICE_MODEL = ContainerUtils.DEVICE_MODEL;

    ContextKey<String> DEVICE_VERSION = ContainerUtils.DEVICE_VERSION;

    ContextKey<List<String>> AVAILABLE_SERVICES = ContainerUtils.AVAILABLE_SERVICES;

    /**
     * Entries are grouped by their SERVICE_TYPE value. An entry with a blank type is logged as an
     * error and skipped. Service types that no longer appear in the list are released on reload.
     */
    ContextKey<List<ContextData>> SERVICE_LIST = ContainerUtils.SERVICE_LIST;

    ContextKey<String> SERVICE_TYPE = ContainerUtils.SERVICE_TYPE;

    ContextKey<String> SERVICE_PATH = ContainerUtils.SERVICE_PATH;

    ContextKey<Integer> SERVICES_PER_CONTAINER = ContainerUtils.SERVICES_PER_CONTAINER;

    ContextKey<List<ContextData>> DELIVERY_POOLS = ContainerUtils.DELIVERY_POOLS;

    ContextKey<String> DELIVERY_POOL_DESCRIPTION = ContainerUtils.DELIVERY_POOL_DESCRIPTION;

    ContextKey<Integer> DELIVERY_POOL_SIZE = ContainerUtils.DELIVERY_POOL_SIZE;

    ContextKey<String> DELIVERY_POOL_GROUP = ContainerUtils.DELIVERY_POOL_GROUP;

    ContextKey<String> DELIVERY_POOL_NAME = ContainerUtils.DELIVERY_POOL_NAME;

    ContextKey<String> DELIVERY_POOL_RATIO = ContainerUtils.DELIVERY_POOL_RATIO;

    ContextKey<Integer> JDBC_POOL_SIZE_MAX = ContainerUtils.JDBC_POOL_SIZE_MAX;

    ContextKey<List<String>> REQUIRED_CLASSPATHS = ContainerUtils.REQUIRED_CLASSPATHS;

    ContextKey<List<String>> CUSTOM_CLASSPATHS = ContainerUtils.CUSTOM_CLASSPATHS;

    ContextKey<List<String>> CLASSPATH_ENTRIES = ContainerUtils.CLASSPATH_ENTRIES;

    ContextKey<String> LOG_FILE_LOCATION = ContainerUtils.LOG_FILE_LOCATION;

    ContextKey<ContextData> SYSTEM_PROPERTIES = ContainerUtils.SYSTEM_PROPERTIES;

    ContextKey<List<ContextData>> ADDITIONAL_PROPERTIES = ContainerUtils.ADDITIONAL_PROPERTIES;

    ContextKey<String> SYSTEM_PROPERTY_KEY = ContainerUtils.SYSTEM_PROPERTY_KEY;

    ContextKey<String> SYSTEM_PROPERTY_VALUE = ContainerUtils.SYSTEM_PROPERTY_VALUE;

    ContextKey<String> JVM_ARGUMENTS = ContainerUtils.JVM_ARGUMENTS;

    /**
     * Read with a default of DISABLED and bound under the name hyperTracingSupport. Any value
     * other than DISABLED is also logged.
     */
    ContextKey<String> HYPER_TRACING_ENABLED = ContainerUtils.HYPER_TRACING_ENABLED;

    ContextKey<List<Integer>> HAZELCAST_PORT_LIST = ContainerUtils.HAZELCAST_PORT_LIST;
}
