/*
 * Holds shared constants for configuration declarations: the implementation-type value used by
 * context-backed types, and typed ContextKey identifiers such as the implementation-type key that
 * ConfigurationType reads and writes.
 */
package com.ixravio.careaware.datamodel.configuration;

import com.ixravio.icommand.ContextKey;

/**
 * General utility functions relating to generic configuration functionality.
 *
 */
public class ConfigurationUtils {

    /**
     * Stored by both ConfigurationTypeContext constructors, and returned by getImplementationType
     * when no implementation type is stored.
     */
    public static final String IMPLEMENTATION_TYPE_CONTEXT = "context";

    public static final ContextKey<String> DECLARATION_IMPLEMENTATION_TYPE = ContextKey.of("com.ixravio.careaware.datamodel.configuration.type.impl");
    public static final ContextKey<String> DECLARATION_DISPLAY_NAME = ContextKey.of("com.ixravio.careaware.datamodel.configuration.type.name");
    /**
     * The generic key types fix the value types: a Long for the purge time and an Integer for the
     * purge count.
     */
    public static final ContextKey<Long> DECLARATION_PURGE_MAX_TIME = ContextKey.of("com.ixravio.careaware.datamodel.configuration.purge.time");
    public static final ContextKey<Integer> DECLARATION_PURGE_MAX_COUNT = ContextKey.of("com.ixravio.careaware.datamodel.configuration.purge.count");
    public static final ContextKey<Boolean> EXCLUDE_SCHEMA = ContextKey.of("com.ixravio.careaware.datamodel.configuration.type.excludeSchema");
    public static final ContextKey<Boolean> HIDE_BY_DEFAULT = ContextKey.of("com.ixravio.careaware.dataaccess.configuration.hideByDefault");
    public static final ContextKey<Boolean> RESTRICTED_PATHS = ContextKey.of("com.ixravio.careaware.datamodel.configuration.paths.restrict");


}
