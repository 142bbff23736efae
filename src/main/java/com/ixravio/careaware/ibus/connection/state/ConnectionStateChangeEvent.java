package com.ixravio.careaware.ibus.connection.state;

import com.ixravio.careaware.ibus.connection.IBusConnection;

/**
 * A connection state change event.
 *
 */
public class ConnectionStateChangeEvent {

    /** Connection */
    private final IBusConnection connection;

    /** State */
    private final ConnectionState state;

    /**
     * Constructor
     *
     * @param connection
     *            The connection.
     * @param state
     *            The state.
     */
    public ConnectionStateChangeEvent(
            IBusConnection connection,
            ConnectionState state) {

        // There is no null check here, but getEnvironment and toString dereference connection.
        this.connection = connection;
        this.state = state;
    }

    /**
     * @return The environment of the connection that changed state.
     */
    public String getEnvironment() {
        // This is read from the connection on each call, not captured when the event was made.
        return connection.getEnvironment();
    }

    /**
     * @return The connection that changed state.
     */
    public IBusConnection getConnection() {
        return connection;
    }

    /** @return the connection state that triggered this event. */
    public ConnectionState getState() {
        // This is captured at construction and may differ from the connection's current state.
        return state;
    }

    @Override
    public String toString() {
        return "ConnectionStateChangeEvent[environment=" +
                connection.getEnvironment() + ", state=" + state + "]";
    }
}
