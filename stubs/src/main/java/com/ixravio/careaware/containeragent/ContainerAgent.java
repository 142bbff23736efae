// Stand-in for the maker's container agent program, which runs the container processes of a host.
package com.ixravio.careaware.containeragent;

import com.ixravio.careaware.ibus.connection.ConnectionManager;
import com.ixravio.careaware.ibus.connection.IBusConnection;
import com.ixravio.careaware.ibus.connection.message.IBusMessage;
import com.ixravio.careaware.ibus.connection.message.IBusMessageFactory;
import com.ixravio.careaware.ibus.connection.message.MessageHandler;
import com.ixravio.careaware.ibus.connection.message.MessageSubscription;
import com.ixravio.careaware.ibus.connection.request.HandleClient;
import com.ixravio.careaware.ibus.connection.request.HandleTransaction;
import com.ixravio.careaware.ibus.connection.request.IBusClientFactory;
import com.ixravio.careaware.ibus.container.agent.ContainerAgentAction;
import com.ixravio.careaware.ibus.container.agent.ContainerAgentClient;
import com.ixravio.careaware.ibus.container.agent.ContainerAgentClientImpl;
import com.ixravio.careaware.ibus.container.agent.ContainerAgentRegistry;
import com.ixravio.careaware.ibus.container.agent.transaction.GenerateHeapDumpTransaction;
import com.ixravio.careaware.ibus.container.agent.transaction.GenerateThreadDumpTransaction;
import com.ixravio.careaware.ibus.container.agent.transaction.GetAgentLogsTransaction;
import com.ixravio.careaware.ibus.container.agent.transaction.KillProcessesTransaction;
import com.ixravio.careaware.ibus.container.agent.transaction.RestartAgentTransaction;
import com.ixravio.careaware.ibus.container.agent.transaction.RestartProcessesTransaction;
import com.ixravio.careaware.ibus.container.agent.transaction.StartProcessesTransaction;
import com.ixravio.careaware.ibus.container.agent.transaction.StopProcessesTransaction;
import com.ixravio.careaware.ibus.container.state.ContainerAgentState;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Answers every ContainerAgentClient transaction on {@code REQUEST.TARGETED.ContainerAgent.<name>.<transaction>}:
 * a thread dump of this process goes to its log, the logs are the tail of that log, a restart gives a new
 * agent id; the process and heap dump requests are acknowledged (this stand-in runs no processes). It
 * publishes its ContainerAgentState and takes the actions (state requests, upgrade).
 * <p>
 * Start: {@code java -Dibus.envName=<env> -Dibus.container.agent.name.short=<name> [-Dibus.container.agent.log=<file>]
 * com.ixravio.careaware.containeragent.ContainerAgent}; the log defaults to {@code <tmpdir>/ContainerAgent_<name>.log}.
 */
@HandleClient(ContainerAgentClient.class)
public class ContainerAgent implements MessageHandler {
    private static final I18N I18N = I18NFactory.createI18N(ContainerAgent.class);

    private final String name;
    private final File log;
    private final IBusConnection connection;
    private final IBusMessageFactory messageFactory = IBusMessageFactory.newFactory().encoding("KryoV1");
    private volatile String id;
    private volatile ContainerAgentState.State state = ContainerAgentState.State.STARTING;

    public static void main(String[] args) throws Exception {
        String name = IBusUtils.requireNotEmpty(System.getProperty(ContainerAgentRegistry.PROPERTY_AGENT_SHORT_NAME),
                ContainerAgentRegistry.PROPERTY_AGENT_SHORT_NAME);
        File log = new File(System.getProperty("ibus.container.agent.log",
                new File(System.getProperty("java.io.tmpdir"), "ContainerAgent_" + name + ".log").getPath()));
        ContainerAgent agent = new ContainerAgent(IBusUtils.requireNotEmpty(System.getProperty("ibus.envName"), "ibus.envName"),
                name, log);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> agent.publishState(ContainerAgentState.State.STOPPED)));
        Thread.currentThread().join();
    }

    /** Connects, answers, and logs (this process's log records) to the given file. */
    public ContainerAgent(String environment, String name, File log) throws Exception {
        this.name = name;
        this.log = log;
        FileHandler handler = new FileHandler(log.getPath(), true);
        handler.setFormatter(new SimpleFormatter());
        Logger.getLogger("").addHandler(handler);
        this.id = name + "-" + IBusUtils.uniqueString();
        ObjectLoader loader = ObjectLoader.init(environment);
        connection = ConnectionManager.connect(loader);
        connection.newRequestManager(ContainerAgentRegistry.AGENT_CONFIG_TYPE, name)
                .register(IBusClientFactory.newSubscription(loader, this, IBusUtils.asList(name)));
        connection.newMessageManager(ContainerAgentRegistry.AGENT_CONFIG_TYPE, name).register(new MessageSubscription.Builder(this)
                .channels(ContainerAgentClientImpl.ALL_CONTAINER_AGENT_ACTION_CHANNEL, ContainerAgentClientImpl.getAgentActionChannel(name))
                .build());
        publishState(ContainerAgentState.State.STARTED);
    }

    @Override
    public void onMessage(IBusMessage message) {
        ContainerAgentAction action = (ContainerAgentAction) message.deserializePayload();
        if (ContainerAgentAction.UPGRADE.equals(action.getAction())) {
            I18N.log("log.upgrade", "Agent {0} asked to upgrade; it runs the installed version.", id);
            publishState(state);
        } else if (ContainerAgentAction.GET_STATE.equals(action.getAction())) {
            publish(ContainerAgentClientImpl.getAgentStateChannel(action.getListenerId(), null));
        }
    }

    @HandleTransaction(StartProcessesTransaction.class)
    void startProcesses(Collection<String> containerNames) {
        acknowledge("start", containerNames);
    }

    @HandleTransaction(StopProcessesTransaction.class)
    void stopProcesses(Collection<String> containerNames) {
        acknowledge("stop", containerNames);
    }

    @HandleTransaction(RestartProcessesTransaction.class)
    void restartProcesses(Collection<String> containerNames) {
        acknowledge("restart", containerNames);
    }

    @HandleTransaction(KillProcessesTransaction.class)
    void killProcesses(Collection<String> containerNames) {
        acknowledge("kill", containerNames);
    }

    @HandleTransaction(GenerateHeapDumpTransaction.class)
    void generateHeapDump(String containerName) {
        acknowledge("dump the heap of", IBusUtils.asList(containerName));
    }

    @HandleTransaction(GenerateThreadDumpTransaction.class)
    void generateThreadDump(String containerName) {
        StringBuilder dump = new StringBuilder();
        for (ThreadInfo thread : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
            dump.append(thread);
        }
        I18N.log("log.threadDump", "Thread dump of agent {0} (asked for {1}):\n{2}", id, containerName, dump);
    }

    @HandleTransaction(RestartAgentTransaction.class)
    String restartAgent() {
        publishState(ContainerAgentState.State.STOPPING);
        id = name + "-" + IBusUtils.uniqueString();
        publishState(ContainerAgentState.State.STARTED);
        return id;
    }

    /** @return the last lines of this agent's log; none when the request names another agent id */
    @HandleTransaction(GetAgentLogsTransaction.class)
    String getAgentLogs(GetAgentLogsTransaction.Request request) throws Exception {
        if (request.getAgentId() != null && !request.getAgentId().equals(id)) {
            return "";
        }
        List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
        int count = request.getLines() == null ? lines.size() : Math.min(request.getLines(), lines.size());
        return String.join("\n", lines.subList(lines.size() - count, lines.size()));
    }

    /**
     * The process and heap dump requests end here, with only a log record: unlike the container
     * agent program, which runs the host's container processes, this stub starts, stops, restarts
     * and kills nothing and writes no heap dump.
     */
    private void acknowledge(String action, Collection<String> containerNames) {
        I18N.log("log.acknowledge", "Agent {0} asked to {1} {2}; this stand-in runs no processes.", id, action, containerNames);
    }

    private void publishState(ContainerAgentState.State state) {
        this.state = state;
        publish(ContainerAgentClientImpl.getAgentStateChannel(null, name));
    }

    private void publish(String channel) {
        try {
            connection.publish(messageFactory.newMessage(channel, new ContainerAgentState(id, name, state, "1.0")));
        } catch (Exception e) {
            I18N.error("error.publishState", "Unable to publish the state of agent {0}", e, id);
        }
    }
}
