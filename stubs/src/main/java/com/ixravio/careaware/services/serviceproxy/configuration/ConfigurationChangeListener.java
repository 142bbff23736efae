// Stand-in for the maker's configuration service client (com.ixravio.careaware.services.serviceproxy).
package com.ixravio.careaware.services.serviceproxy.configuration;

import com.ixravio.careaware.datamodel.configuration.ConfigurationPath;

/**
 * Told of a change to a configuration it subscribed to through {@link ConfigurationServiceProxy}.
 */
public interface ConfigurationChangeListener {
    /**
     * @param path the changed configuration, a ConfigurationPathContext holding the new
     *            configuration (null when it was removed)
     */
    void onConfigurationChange(ConfigurationPath path);
}
