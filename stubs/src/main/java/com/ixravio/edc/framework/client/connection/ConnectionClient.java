// Stand-in for the maker's EDC client framework: connects an environment to the bus.
package com.ixravio.edc.framework.client.connection;

import com.ixravio.careaware.ibus.connection.ConnectionManager;
import com.ixravio.careaware.ibus.connection.IBusConnection;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.edc.framework.client.EDCContextManager;

/**
 * Connects through the iBus {@link ConnectionManager} and keeps a {@link BusConnectionManager} for the
 * environment in the {@link EDCContextManager} under {@code CONTEXT_BUS_CONNECTION_MANAGER}.
 */
public final class ConnectionClient {
    public static final String CONTEXT_BUS_CONNECTION_MANAGER = "CONTEXT_BUS_CONNECTION_MANAGER";

    private ConnectionClient() {
    }

    public static synchronized void connect(String env) throws IBusConnectionException {
        IBusConnection connection = ConnectionManager.connect(env);
        BusConnectionManager manager = (BusConnectionManager) EDCContextManager.getContext(env, CONTEXT_BUS_CONNECTION_MANAGER);
        // a manager left from an earlier, since closed connection is replaced
        if (manager == null || manager.getConnection() != connection) {
            EDCContextManager.setContext(env, CONTEXT_BUS_CONNECTION_MANAGER, new BusConnectionManager(connection));
        }
    }
}
