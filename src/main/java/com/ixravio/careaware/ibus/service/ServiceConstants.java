package com.ixravio.careaware.ibus.service;

import com.ixravio.icommand.ContextKey;

/**
 * Keys used internally by services in a few places.
 */
public interface ServiceConstants {
    /** Override option for database connections. */
    public static final ContextKey<Boolean> DB_CONNECTION_OVERRIDE = new ContextKey<Boolean>(
            "DB_CONNECTION_OVERRIDE");
    /** Can override connection string for database connections. */
    public static final ContextKey<String> DB_CONNECTION_STRING = new ContextKey<String>(
            "CONFIG_PARAMETER_CONNECTION_STRING");
    /** Can override username for database connections. */
    public static final ContextKey<String> DB_CONNECTION_USERNAME = new ContextKey<String>(
            "CONFIG_PARAMETER_CONNECTION_USERNAME");
    /** Can override password for database connections. */
    public static final ContextKey<String> DB_CONNECTION_PASSWORD = new ContextKey<String>(
            "CONFIG_PARAMETER_CONNECTION_PASSWORD");

    /** Overrides the default Mill credentials for Mill configuration. */
    public static final ContextKey<Boolean> MILLENNIUM_OVERRIDE = new ContextKey<Boolean>(
            "MILL_OVERRIDE");
    /** Overrides the domain used to connect to Mill. */
    public static final ContextKey<String> MILLENNIUM_DOMAIN = new ContextKey<String>("MILLDOMAIN");
    /** Overrides the username to connect to Mill. */
    public static final ContextKey<String> MILLENNIUM_USERNAME = new ContextKey<String>("MILLUSERNAME");
    /** Overrides the password to connect to Mill. */
    public static final ContextKey<String> MILLENNIUM_PASSWORD = new ContextKey<String>("MILLPASSWORD");
    /** Overrides the logical domain to connect to. */
    public static final ContextKey<Long> MILLENNIUM_LOGICAL_DOMAIN_ID = new ContextKey<Long>(
            "MILLENNIUM_LOGICAL_DOMAIN_ID");

    /** Overrides the default Mill database credentials for Mill configuration. */
    public static final ContextKey<Boolean> MILLENNIUM_DB_OVERRIDE = new ContextKey<Boolean>(
            "MILL_DB_OVERRIDE");
    /** Overrides the Mill database connection string to use for configuration. */
    public static final ContextKey<String> MILLENNIUM_DB_CONNECTION_STRING = new ContextKey<String>(
            "MILL_DB_CONNECTION_STRING");
    /** Overrides the Mill database username to use for configuration. */
    public static final ContextKey<String> MILLENNIUM_DB_USERNAME = new ContextKey<String>(
            "MILL_DB_USERNAME");
    /** Overrides the Mill database password to use for configuration. */
    public static final ContextKey<String> MILLENNIUM_DB_PASSWORD = new ContextKey<String>(
            "MILL_DB_PASSWORD");

    /** Overrides the default Mill Consumer key. */
    public static final ContextKey<String> MILLENNIUM_CONSUMER_KEY = new ContextKey<String>(
            "MILL_CONSUMER_KEY");
    /** Overrides the default Mill Consumer Secret. */
    public static final ContextKey<String> MILLENNIUM_CONSUMER_SECRET = new ContextKey<String>(
            "MILL_CONSUMER_SECRET");

    /** Overrides the output topic for a custom service. */
    public static final ContextKey<String> CUSTOM_SERVICE_TOPIC = new ContextKey<String>("ibus.service.serviceTopic");

}
