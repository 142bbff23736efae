package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.connection.ConnectionConfig;
import com.ixravio.careaware.ibus.connection.IBusConnection;
import com.ixravio.careaware.ibus.core.EnvironmentDetails;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.directory.IBusDirectory;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.Arrays;
import java.util.List;

/**
 * BusConnection config loader. Will resolve which type of connection based on configurations.
 *
 */
public class ConnectionConfigLoader {
    /**
     * Messages from this class are looked up and formatted through this I18N instance.
     */
    private static final I18N I18N = I18NFactory.createI18N(ConnectionConfigLoader.class);

    private final Class<? extends IBusConnection> connectionClass;
    private final Class<? extends IBusDirectory> directoryClass;
    private final List<String> preDefinedEndpoints;

    /**
     * The endpoint list is a fixed-size view over the varargs array. With no endpoints it is
     * empty, so resolve never takes the predefined branch.
     */
    protected ConnectionConfigLoader(final Class<? extends IBusConnection> connectionClass,
                                     final Class<? extends IBusDirectory> directoryClass, final String... preDefinedEndpoints) {
        this.connectionClass = connectionClass;
        this.directoryClass = directoryClass;
        this.preDefinedEndpoints = Arrays.asList(preDefinedEndpoints);
    }

    public Class<? extends IBusConnection> getIBusConnectionClass() {
        return connectionClass;
    }

    public Class<? extends IBusDirectory> getIBusDirectoryClass() {
        return directoryClass;
    }

    public List<String> getPreDefinedEndpoints() {
        return IBusUtils.unmodifiable(preDefinedEndpoints);
    }

    /**
     * Resolve details about the connection configuration. Intended to be used for validation and initialization only.
     * <p/>
     * This method allows decision logic to be embedded in making determinations, such as the type of connection to be
     * used or which connection URL to connect to.
     *
     * @param config
     *     The connection configuration.
     */
    public void resolve(final ConnectionConfig config) {
        // Pre-defined endpoint?
        if (config.isEndpointConfig()
                 && this.preDefinedEndpoints.contains(config.getEnvironmentDetails().getPrimaryEndpoint())) {
            // A predefined endpoint wins over everything below, including an explicitly set
            // implementation, and always forces this loader's class.
            I18N.trace("Using predefined endpoint for env={0}. Setting connection implementation to class={1}.",
                config.getEnvironment(), this.connectionClass.getSimpleName());
            config.endpoint().setImplementationClass(this.connectionClass.getName());
            return;
        }

        // Check the endpoint impl, if explicitly set, prevent overriding
        if (!config.advanced().getExplicitly("ibus.connection.endpoint.impl", "").isEmpty()) {
            // Any explicit implementation, ours or another, stops resolution here, so an explicit
            // URL is not checked against urlMatches.
            return;
        }

        // Skip if we are not in endpoint mode, an implementation is set and no URL is set explicitly
        // (Already determined it was not a predefined endpoint)
        if (!config.isEndpointConfig() 
                && !config.endpoint().getImplementationClass().isEmpty()
                && config.advanced().getExplicitly("ibus.connection.endpoint.url", "").isEmpty()) {
            // Outside endpoint mode, an implementation already chosen stays unless an explicit URL
            // gives a reason to test it.
            return;
        }

        // Lookup config url
        String url = config.advanced().getExplicitly("ibus.connection.endpoint.url");
        // With an explicit URL, the default lookup below never runs. It returns whether or not the
        // URL matches.
        if (!IBusUtils.isEmpty(url)) {
            if (urlMatches(url)) {
                I18N.trace("Connection URL for env={0} matches a predefined type. Setting connection implementation to class={1}.",
                    config.getEnvironment(), this.connectionClass.getSimpleName());
                config.endpoint().setImplementationClass(connectionClass.getName());
            } else {
                I18N.trace("Connection URL for env={0} does not match implementation class={1}.", config.getEnvironment(),
                    this.connectionClass.getSimpleName());

            }
            return;
        }
        
        // Lookup default url
        if (config.isBaseConfig()) {
            // Only a base config gets a default URL. Here lookupUrl returns null, so nothing
            // changes unless a subclass supplies one.
            url = lookupUrl(config);
            if (!IBusUtils.isEmpty(url)) {
                I18N.trace("Found URL={0} for env={1}. Setting connection implementation to class={2}.", url,
                    config.getEnvironment(), this.connectionClass.getSimpleName());
                config.endpoint().setImplementationClass(connectionClass.getName());
                config.endpoint().setUrl(url);
            }
        }
    }

    /**
     * Load connection implementation class, url and any connection-specific properties, if the connection is not
     * explicitly set.
     * 
     * @param config the connection configuration 
     */
    public void load(final ConnectionConfig config) {
        // If we are a base config, then check if our implementation is set (explicitly)
        // If it is, then we CANNOT set anything if the explicitly defined values do not apply to us
        if (config.isBaseConfig() && config.advanced().getExplicitly("ibus.connection.endpoint.impl", "").isEmpty()) {
            // Not set, so apply ours
            config.endpoint().setImplementationClass(connectionClass.getName());
        } else if (!isImplSetExplicitly(config, connectionClass)){
            // Either impl is not set, or it is set to a different value
            // We are not going to apply any properties
            return;
        }
        
        // If="not set explicitly to a different value", then apply all properties

        // If a directory is defined, then set it
        if (directoryClass != null) {
            // This overwrites any directory implementation already set. It is reached only when
            // the implementation is ours.
            config.advanced().setExplicitly("ibus.directory.impl", directoryClass.getName());
        }

        // Load any connection properties to the config object
        loadProperties(config);

        // Lookup default URL
        loadUrl(config);
    }
    
    /**
     * Legacy hook for loading values from the bus configuration file.
     * @param config the configuration
     * @param key the key to lookup.
     * @return value or {@code null} if not found. 
     */
    public String getConfig(ConnectionConfig config, String key) {
        // This returns null for every key. Subclasses that read a bus configuration file override
        // it.
        return null;
    }
    
    /** 
     * Determines if the url matches the pre-defined patterns of a given connection implementation.
     * 
     * @param url
     * @return boolean
     */
    protected boolean urlMatches(String url) {
        // This never matches, so resolve only logs for an explicit URL unless a subclass overrides
        // it.
        return false;
    }
    
    /**
     * Looks up a physical url for a given environment and bus
     * @param config
     * @return url or {@code null} if not found.
     */
    protected String lookupUrl(final ConnectionConfig config) {
        // A null result makes loadUrl log the missing-URL error and makes resolve leave the URL
        // unset.
        return null;
    }

    /**
     * Lookup the proper connection URL.
     * The URL is only set if {@link #needsToBeSet(ConnectionConfig, String, Class)} is true 
     *  and {@link #lookupUrl(ConnectionConfig)} resolves a URL. Otherwise an error is logged if no URL is found.
     * @param config the configuration 
     */
    public void loadUrl(final ConnectionConfig config) {
        // When this is false, either the implementation is not ours or a URL is already explicit
        // in the hierarchy. No error is logged then.
        if (needsToBeSet(config, "ibus.connection.endpoint.url", this.connectionClass)) {
            // No URL defined, try loading from default discovery
            String url = lookupUrl(config);
            if (!IBusUtils.isEmpty(url)) {
                I18N.trace("Found URL={0} for env={1}, class={2}", url, config.getEnvironment(),
                    this.connectionClass.getSimpleName());
                config.endpoint().setUrl(url);
            } else {
                // A missing URL is only logged, not thrown, so the config keeps whatever URL it
                // had.
                I18N.error("error.missingUrl", "Missing the connection URL for env={0}.", config.getEnvironment());
            }
        }
    }
    
    /**
     * Override method for subclasses to load any advanced property values.
     * <p>
     * Note: This method is always invoked. It should not check if the property needs to be set yet.
     * </p> 
     * @param config the connection configuration 
     */
    protected void loadProperties(final ConnectionConfig config) {
        
    }
    
    /**
     * Helper method to load legacy configuration properties.
     * <p>
     * The new property will only be set if {@link #needsToBeSet(ConnectionConfig, String, Class)} is true and the
     * legacy property is not empty. 
     * </p>
     * @param config the connection configuration 
     * @param oldProperty the legacy key
     * @param newProperty the new advanced key 
     *   
     */
    protected void loadLegacyProperty(final ConnectionConfig config, final String oldProperty, final String newProperty) {
        // The legacy value is read from the base environment, even when the config is a child.
        if (needsToBeSet(config, newProperty, this.connectionClass)) {
            final String legacyValue = EnvironmentDetails.getProperty(config.getBaseEnvironment(), oldProperty, "");
            // An empty legacy value counts as unset, so the new key is left alone.
            if (!legacyValue.isEmpty()) {
                // old property is defined, so make it explicitly the connection specific property 
                I18N.trace("Using legacy property={0} for env={1}.", oldProperty, config.getEnvironment());
                config.advanced().setExplicitly(newProperty, legacyValue);
            }
        }
    }

    /**
     * Is the connection implementation class set explicitly to the same value in the configuration?
     * 
     * @param config
     *     the config to use
     * @param connectionClass
     *     connection implementation class
     * @return {@code true} if the connection class is explicitly set with the value matching the connection class
     */
    protected static boolean isImplSetExplicitly(final ConnectionConfig config,
                                                 final Class<? extends IBusConnection> connectionClass) {
        // The check compares full class names. With no explicit value the lookup may give null,
        // and String.equals(null) is false.
        return connectionClass.getName().equals(config.advanced().getExplicitly("ibus.connection.endpoint.impl"));
    }
    
    /**
     * Check if a provided property will be set successfully on the provided configuration.
     * <p>
     * What value is actually set depends on the configuration hierarchy: parent, child and base values.
     * If structure is as follows:
     * 
     * <pre>
     * base-env 
     *   - child #1 
     *     - child #1-1
     *   - child #2
     * </pre>
     * <ul>
     * <li>If property is returned true on the base environment, then it is safe to call {@code child.setProperty} or
     * {@code child1.setProperty} to set the child versions of the config. (even if property is set at the base level)</li>
     * <li>If property is returned true on child#1 level, then it is safe to call {@code child1-1.setProperty} to set
     * the property for {@code child1-1}</li>
     * <li>If property is returned false at child#1, then the child properties values were configured
     * explicitly and we leave those values. (even if property is set at the base level)</li>
     * </ul>
     * 
     * @param config
     *     the config to check at the class level
     * @param key
     *     the key,
     * @return {@code true} if the key will be applied to the config, {@code false} otherwise
     */
    static boolean needsToBeSet(final ConnectionConfig config, final String key,
                                       final Class<? extends IBusConnection> connectionClass) {
        // Our implementation must be set explicitly to our class
        if (!isImplSetExplicitly(config, connectionClass)) {
            // A config whose explicit implementation is not ours never receives our values.
            return false;
        }

        // Implementation is set to our class, now we step up the hierarchy until we find the relevant value
        for (ConnectionConfig temp = config; temp != null; temp = temp.advanced().getParent()) {
            // Implementation is not currently ours
            String impl = temp.advanced().getExplicitly("ibus.connection.endpoint.impl", "");
            // Reaching a level that names a different implementation means the values from there
            // up belong to it, so ours may be applied. For example, if the child impl is ours with
            // no URL and the parent impl is foreign with a URL, the result is true.
            if (!impl.isEmpty() && !connectionClass.getName().equals(impl)) {
                return true;
            }

            // Found a configured value for this key at this level
            // This is an explict configuration, so we should not override
            if (!temp.advanced().getExplicitly(key, "").isEmpty()) {
                // An explicit value for the key at this level, or at any level below the nearest
                // foreign implementation, blocks the override.
                return false;
            }
        }

        // Either the impl is blank or ours, so we are safe to apply
        return true;
    }

}
