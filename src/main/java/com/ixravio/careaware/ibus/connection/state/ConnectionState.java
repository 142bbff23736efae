package com.ixravio.careaware.ibus.connection.state;

import com.ixravio.careaware.ibus.core.IBusUtils;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The state of the connection.
 *
 */
public enum ConnectionState {

    /** The connection state is unknown. */
    UNKNOWN,
    /** The connection is establishing a connection. */
    CONNECTING,
    /** The connection is connected. */
    CONNECTED,
    /** The connection has been dropped. */
    DROPPED,
    /** The connection is being re-established. */
    RECONNECTING,
    /** The connection is being disconnected. */
    DISCONNECTING,
    /** The connection is disconnected. */
    DISCONNECTED;

    /**
     * Merges the connection states associated with a connection.<br>
     *
     * @param states
     *            All may be empty, each state given should belong to the same connection (a logical or multi-server
     *            channel).
     * @return If all are the same state then that state. If any are {@link #CONNECTING} then {@link #CONNECTING}.
     *         If any are not {@link #CONNECTED}, {@link #DROPPED} or {@link #RECONNECTING} then {@link #UNKNOWN}.
     *         Otherwise, if any are {@link #DROPPED} then {@link #DROPPED}, if any are {@link #RECONNECTING} then
     *         {@link #RECONNECTING}, else {@link #CONNECTED}.
     */
    public static ConnectionState merge(Collection<ConnectionState> states) {
        // With no states at all, nothing is known about the connection.
        if (IBusUtils.isEmpty(states)) {
            return UNKNOWN;
        }
        // Collapses duplicates, so [CONNECTED, CONNECTED] reaches the single-state case and
        // returns CONNECTED.
        final Set<ConnectionState> statesSet = new LinkedHashSet<ConnectionState>(states); // Removes duplicates
        if (statesSet.size() == 1) {
            return statesSet.iterator().next();
        }

        // CONNECTING outranks everything, so {CONNECTING, DISCONNECTED} gives CONNECTING.
        if (statesSet.contains(CONNECTING)) {
            return CONNECTING;
        }

        // At this point no state in the set is CONNECTING
        for (ConnectionState state : statesSet) {
            // Any non-established state makes the mix unknown, so {CONNECTED, DISCONNECTED} gives
            // UNKNOWN.
            if (!isEstablished(state)) {
                return UNKNOWN; // If unknown, disconnecting, or disconnected
            }
        }

        // At this point all added states in the set are CONNECTED, DROPPED, or RECONNECTING
        if (statesSet.contains(DROPPED)) {
            // The priority is DROPPED, then RECONNECTING, then CONNECTED. For example, {CONNECTED,
            // RECONNECTING} gives RECONNECTING.
            return DROPPED;
        } else if (statesSet.contains(RECONNECTING)) {
            return RECONNECTING;
        } else {
            return CONNECTED;
        }
    }

    private static boolean isEstablished(ConnectionState state) {
        return (state == CONNECTED) || (state == DROPPED) || (state == RECONNECTING);
    }
}
