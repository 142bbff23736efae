package com.ixravio.careaware.ibus.connection.state;

/**
 * Listens to <i>connection established</i> events.
 *
 */
public interface DowntimeConnectionStateListener {

    /**
     * Processes a connection that has become established.
     */
    void onUptimeConnection();

}
