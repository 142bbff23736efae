// Stand-in for the maker's EDC client framework: the manager of an environment's bus connection.
package com.ixravio.edc.framework.client.connection;

import com.ixravio.careaware.ibus.connection.IBusConnection;
import com.ixravio.careaware.ibus.connection.state.ConnectionState;
import com.ixravio.careaware.ibus.connection.state.ConnectionStateListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wraps the iBus connection of an environment and passes its state changes to status listeners.
 */
public class BusConnectionManager {
    private final IBusConnection connection;
    private final Map<ConnectionStatusListener, ConnectionStateListener> listeners = new ConcurrentHashMap<>();

    public BusConnectionManager(IBusConnection connection) {
        this.connection = connection;
    }

    public IBusConnection getConnection() {
        return connection;
    }

    public void addConnectionStatusLister(ConnectionStatusListener listener) {
        ConnectionStateListener adapter = event -> listener.statusChanged(event.getEnvironment(),
                event.getState() == ConnectionState.CONNECTED);
        if (listeners.putIfAbsent(listener, adapter) == null) {
            connection.registerStateListener(adapter);
        }
    }

    public void removeConnectionStatusListener(ConnectionStatusListener listener) {
        ConnectionStateListener adapter = listeners.remove(listener);
        if (adapter != null) {
            connection.deregisterStateListener(adapter);
        }
    }
}
