package com.ixravio.careaware.ibus.container.agent;

import com.ixravio.careaware.ibus.core.IBusUtils;

/**
 * A single action to be performed by a collection of ContainerAgents.
 * <p/>
 * An action may optionally carry a listenerId identifying the process that made the request.
 */
public class ContainerAgentAction {

    /**
     * An action type to indicate that the intended agent should report its current state.
     *
     * @param listenerId the unique ID of the process asking
     * @return a request to ask the state of all Container Agents in an iBus system
     */
    public static ContainerAgentAction getState(String listenerId) {
        // Unlike upgrade(), a state request must say who is asking. The id is validated here, so a
        // blank one is never sent.
        if (IBusUtils.isBlank(listenerId)) {
            throw new IllegalArgumentException("listenerId cannot be blank");
        }
        return new ContainerAgentAction(GET_STATE, listenerId);
    }

    /**
     * An action type to indicate that all of agents should start their upgrade process.
     *
     * @return a request to upgrade all ContainerAgents in the iBus system
     */
    public static ContainerAgentAction upgrade() { return UPGRADE_ACTION; }

    /**
     * One shared instance serves every upgrade() call; equals compares values, so copies match
     * too. UPGRADE is a compile-time constant, so it is already set even though it is declared
     * below.
     */
    private static final ContainerAgentAction UPGRADE_ACTION = new ContainerAgentAction(ContainerAgentAction.UPGRADE, null);

    public static final String GET_STATE = "getState";
    public static final String UPGRADE = "upgrade";

    private final String action;
    private final String listenerId;

    private ContainerAgentAction(String action, String listenerId) {
        this.action = action;
        this.listenerId = listenerId;
    }

    public String getAction() {
        return action;
    }

    /** If non-null, the identity of the process making the request */
    public String getListenerId() {
        return listenerId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ContainerAgentAction that = (ContainerAgentAction) o;
        // Either field may be null: listenerId always is for upgrade, and is never blank for
        // getState.
        return IBusUtils.equal(action, that.action) && IBusUtils.equal(listenerId, that.listenerId);
    }

    @Override
    public int hashCode() {
        return IBusUtils.hashCode(action, listenerId);
    }
}
