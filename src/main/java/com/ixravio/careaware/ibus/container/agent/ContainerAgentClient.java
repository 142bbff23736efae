package com.ixravio.careaware.ibus.container.agent;

import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.message.MessageSubscription;
import com.ixravio.careaware.ibus.connection.request.Targeted;
import com.ixravio.careaware.ibus.container.agent.transaction.GenerateHeapDumpTransaction;
import com.ixravio.careaware.ibus.container.agent.transaction.GenerateThreadDumpTransaction;
import com.ixravio.careaware.ibus.container.agent.transaction.GetAgentLogsTransaction;
import com.ixravio.careaware.ibus.container.agent.transaction.KillProcessesTransaction;
import com.ixravio.careaware.ibus.container.agent.transaction.RestartAgentTransaction;
import com.ixravio.careaware.ibus.container.agent.transaction.RestartProcessesTransaction;
import com.ixravio.careaware.ibus.container.agent.transaction.StartProcessesTransaction;
import com.ixravio.careaware.ibus.container.agent.transaction.StopProcessesTransaction;
import com.ixravio.careaware.ibus.container.state.qualifier.ContainerAgentStateQualifier;
import com.ixravio.careaware.ibus.core.bind.annotation.DefaultBinding;

import java.util.Collection;

/**
 * Clients connected to the iBus can access the ContainerAgents running on the platform via an implementation
 * of this ContainerAgentClient.
 */
@Targeted
@DefaultBinding(ContainerAgentClientImpl.class)
public interface ContainerAgentClient {
    /** Used to start particular containers (by name) across a particular agent in the platform */
    StartProcessesTransaction startProcesses(String agentName, Collection<String> containerNames);

    /** Used to stop particular containers (by name) across a particular agent in the platform */
    StopProcessesTransaction stopProcesses(String agentName, Collection<String> containerNames);

    /** Used to restart particular containers (by name) across a particular agent in the platform */
    RestartProcessesTransaction restartProcesses(String agentName, Collection<String> containerNames);

    /** Used to kill particular containers (by name) across a particular agent in the platform */
    KillProcessesTransaction killProcesses(String agentName, Collection<String> containerNames);

    /** Instruct an agent to create a thread dump for the specified container */
    GenerateThreadDumpTransaction generateThreadDump(String agentName, String containerName);

    /** Instruct an agent to create a heap dump for the specified container */
    GenerateHeapDumpTransaction generateHeapDump(String agentName, String containerName);

    /** Instruct a container agent to restart. This call will return the new agent identifier once the
     * Container Agent has restarted successfully. */
    RestartAgentTransaction restartAgent(String agentName);

    /** Fetch agent's log file, by default the last 100 lines.*/
    GetAgentLogsTransaction getAgentLogs(String agentName);

    /**
     * Broadcasts an action that tells all container agents to upgrade.
     */
    void upgradeAllAgents() throws IBusConnectionException;

    /**
     * Sends an action that tells the named container agent to upgrade.
     */
    void upgradeAgent(String agentName) throws IBusConnectionException;

    /**
     * Broadcasts an instruction to all container agents asking them report their current states to the provided
     * listener.
     */
    void requestAgentStates(ContainerAgentStateListener listener) throws IBusConnectionException;

    /**
     * Obtains a {@link MessageSubscription} that can be used to subscribe for agent states
     * that meet the qualifier's description.
     */
    MessageSubscription getAgentStateSubscription(ContainerAgentStateListener listener,
                                                  ContainerAgentStateQualifier qualifier);
}
