package com.ixravio.careaware.ibus.container.agent;

import com.ixravio.careaware.ibus.container.state.ContainerAgentState;

/**
 * Register this handler to receive Container Agent state changes published on the iBus.
 */
public interface ContainerAgentStateListener {
    /**
     * The client identifies each listener by its hashCode when it builds the per-listener state
     * channel.
     */
    void onStateChange(ContainerAgentState state);
}
