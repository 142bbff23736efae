package com.ixravio.careaware.ibus.container;

import com.ixravio.careaware.ibus.container.state.ContainerState;

/**
 * A simple interface which listens for state changes in an iBus Container.
 */
public interface ContainerStateListener {

    /**
     * Called when a state change has occurred.
     * 
     * @param state
     *            the state which has changed
     */
    void onStateChange(ContainerState state);
}
