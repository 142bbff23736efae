package com.ixravio.careaware.ibus.container.agent;

import com.ixravio.careaware.ibus.connection.IBusConnection;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.message.IBusMessageFactory;
import com.ixravio.careaware.ibus.connection.message.MessageSubscription;
import com.ixravio.careaware.ibus.connection.request.IBusClientFactory;
import com.ixravio.careaware.ibus.container.agent.transaction.GenerateHeapDumpTransaction;
import com.ixravio.careaware.ibus.container.agent.transaction.GenerateThreadDumpTransaction;
import com.ixravio.careaware.ibus.container.agent.transaction.GetAgentLogsTransaction;
import com.ixravio.careaware.ibus.container.agent.transaction.KillProcessesTransaction;
import com.ixravio.careaware.ibus.container.agent.transaction.RestartAgentTransaction;
import com.ixravio.careaware.ibus.container.agent.transaction.RestartProcessesTransaction;
import com.ixravio.careaware.ibus.container.agent.transaction.StartProcessesTransaction;
import com.ixravio.careaware.ibus.container.agent.transaction.StopProcessesTransaction;
import com.ixravio.careaware.ibus.container.state.qualifier.ContainerAgentStateQualifier;
import com.ixravio.careaware.ibus.data.serialize.annotation.Encoding;

import java.util.Collection;

/**
 * A mechanism to access an iBus cluster's container agents. Supports:
 * <ul>
 *     <li>Starting, stopping, restarting, and killing processes</li>
 *     <li>Generating thread and heap dumps</li>
 *     <li>Restarting Container Agents</li>
 *     <li>Fetching Container Agent logs</li>
 *     <li>Upgrading the container agents running the cluster</li>
 *     <li>Requesting and subscribing to Container Agent states</li>
 * </ul>
 */
@Encoding("KryoV1")
public class ContainerAgentClientImpl implements ContainerAgentClient {
    /**
     * Action channels end in "all" for a broadcast or "agent.<name>" for one agent. State channels
     * end in "agent.<name>" or "listener.<id>".
     */
    private static final String CONTAINER_AGENT_ACTION_CHANNEL_PREFIX = "PUBLISH.ContainerAgent.requestAction.";
    private static final String CONTAINER_AGENT_STATE_CHANNEL_PREFIX = "PUBLISH.ContainerAgent.stateChange.";
    public static final String ALL_CONTAINER_AGENT_ACTION_CHANNEL = CONTAINER_AGENT_ACTION_CHANNEL_PREFIX + "all";
    private final IBusConnection connection;
    private final IBusClientFactory factory;
    private final IBusMessageFactory messageFactory;

    /**
     * This will resolve to the target channel to send system administration/serviceability
     * commands ("dump the heap", "upgrade yourself", etc.) to a container agent specifically.
     */
    public static String getAgentActionChannel(String agentName) {
        // For example, "node1" gives "PUBLISH.ContainerAgent.requestAction.agent.node1". A null
        // name is concatenated as the text "null".
        return CONTAINER_AGENT_ACTION_CHANNEL_PREFIX  + "agent." + agentName;
    }

    /**
     * This will resolve to the target channel to listen for changes to the state of an agent.
     * <p>
     * If a listenerId is supplied, the channel is targeted to that single listener; otherwise
     * it is targeted to listeners for the given agent.
     */
    public static String getAgentStateChannel(String listenerId, String agentName) {
        final String channel;
        // listenerId wins. For example, ("42", "node1") gives
        // "PUBLISH.ContainerAgent.stateChange.listener.42" and agentName is ignored.
        if (listenerId != null) {
            channel = "listener." + listenerId;
        } else {
            channel = "agent." + agentName;
        }

        return CONTAINER_AGENT_STATE_CHANNEL_PREFIX + channel;
    }

    ContainerAgentClientImpl(IBusConnection connection, IBusClientFactory factory, IBusMessageFactory messageFactory) {
        this.connection = connection;
        this.factory = factory;
        this.messageFactory = messageFactory;
    }

    @Override
    public StartProcessesTransaction startProcesses(String agentName, Collection<String> containerNames) {
        return new StartProcessesTransaction(connection, factory, containerNames, agentName);
    }

    @Override
    public StopProcessesTransaction stopProcesses(String agentName, Collection<String> containerNames) {
        return new StopProcessesTransaction(connection, factory, containerNames, agentName);
    }

    @Override
    public RestartProcessesTransaction restartProcesses(String agentName, Collection<String> containerName) {
        return new RestartProcessesTransaction(connection, factory, containerName, agentName);
    }

    @Override
    public KillProcessesTransaction killProcesses(String agentName, Collection<String> containerNames) {
        return new KillProcessesTransaction(connection, factory, containerNames, agentName);
    }

    @Override
    public GenerateThreadDumpTransaction generateThreadDump(String agentName, String containerName) {
        return new GenerateThreadDumpTransaction(connection, factory, containerName, agentName);
    }

    @Override
    public GenerateHeapDumpTransaction generateHeapDump(String agentName, String containerName) {
        return new GenerateHeapDumpTransaction(connection, factory, containerName, agentName);
    }

    @Override
    public RestartAgentTransaction restartAgent(String agentName) {
        return new RestartAgentTransaction(connection, factory, agentName);
    }

    @Override
    public GetAgentLogsTransaction getAgentLogs(String agentName) {
        return new GetAgentLogsTransaction(connection, factory, agentName);
    }

    @Override
    public void upgradeAllAgents() throws IBusConnectionException {
        upgradeAgents();
    }

    @Override
    public void upgradeAgent(String agentName) throws IBusConnectionException {
        upgradeAgents(agentName);
    }

    @Override
    public void requestAgentStates(ContainerAgentStateListener listener) throws IBusConnectionException {
        // The listener's hashCode is its identity on the bus. getAgentStateSubscription builds its
        // listener channel from the same value, so a listener must return the same hashCode in
        // both calls to receive these replies. A null listener fails here before anything is
        // published.
        connection.publish(
                messageFactory.newMessage(ALL_CONTAINER_AGENT_ACTION_CHANNEL,
                        ContainerAgentAction.getState(String.valueOf(listener.hashCode()))));
    }

    /**
     * The qualifier's names are turned into one state channel per agent (or a wildcard channel when no
     * names are given), plus the channel targeted at this listener.
     */
    @Override
    public MessageSubscription getAgentStateSubscription(ContainerAgentStateListener listener,
                                                         ContainerAgentStateQualifier qualifier) {
        final MessageSubscription.Builder builder = new MessageSubscription.Builder(listener, ContainerAgentStateListener.class, qualifier);

        String hostId;
        // No names means every agent: the channel becomes
        // "PUBLISH.ContainerAgent.stateChange.agent.#".
        if (qualifier.getNames().isEmpty()) {
            hostId = "#";
            builder.addChannels(getAgentStateChannel(null, hostId));
        } else {
            // Each name gets its own channel. Duplicate names add the same channel again.
            for (String name:qualifier.getNames()) {
                hostId = name;
                builder.addChannels(getAgentStateChannel(null, hostId));
            }
        }

        // This channel is always added, whatever the qualifier says, so replies to
        // requestAgentStates reach this listener.
        builder.addChannels(getAgentStateChannel(String.valueOf(listener.hashCode()), null));

        return builder.build();
    }

    private void upgradeAgents(String... agents) throws IBusConnectionException {
        // upgradeAllAgents() passes no arguments, which gives an empty array and a broadcast.
        // upgradeAgent(null) passes a one-element array holding null, so it takes the per-agent
        // branch.
        if (agents == null || agents.length == 0) {
            connection.publish(
                    messageFactory.newMessage(ALL_CONTAINER_AGENT_ACTION_CHANNEL,
                            ContainerAgentAction.upgrade()));
        } else {
            // One publish per name. If a publish throws, the agents before it have already been
            // sent the action.
            for (String agent:agents) {
                connection.publish(
                        messageFactory.newMessage(getAgentActionChannel(agent),
                                ContainerAgentAction.upgrade()));
            }
        }
    }
}
