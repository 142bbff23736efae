package com.ixravio.careaware.ibus.connection.state;

/**
 * Listens to all connection state changes.<br>
 * Implementations of this interface should be thread safe.
 *
 */
public interface ConnectionStateListener {
    
    /**
     * Process a connection state change.
     * @param event The event.
     */
    void onStateChange(ConnectionStateChangeEvent event);

}
