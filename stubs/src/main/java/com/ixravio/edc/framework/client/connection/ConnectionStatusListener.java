// Stand-in for the maker's EDC client framework: listener for bus connection status changes.
package com.ixravio.edc.framework.client.connection;

/**
 * Told when the bus connection of an environment goes up or down.
 */
public interface ConnectionStatusListener {
    void statusChanged(String env, boolean connected);
}
