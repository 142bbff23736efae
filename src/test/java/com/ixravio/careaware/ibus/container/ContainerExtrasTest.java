/*
 * Tests four container features against an in-process broker: hyper tracing of a service call in a
 * "Traced" scenario, a launcher-run "Tenanted" container that follows its tenant's settings, a
 * separate JVM whose shutdown hook writes to its log file, and a container agent answering an
 * agent client. Two static queues carry what the running code does back to the tests. EVENTS is
 * filled by GreetService, and LOG is filled by a handler on two loggers. The tests poll both
 * queues with 10-second timeouts. Order matters: the order-2 test shuts the launcher down, which
 * disconnects every connection, so only the order-3 test runs after it, and that test uses its own
 * process.
 */
package com.ixravio.careaware.ibus.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravio.careaware.containeragent.ContainerAgent;
import com.ixravio.careaware.ibus.connection.ConnectionManager;
import com.ixravio.careaware.ibus.connection.IBusConnection;
import com.ixravio.careaware.ibus.connection.impl.TenantIBusConnection;
import com.ixravio.careaware.ibus.connection.local.LocalBroker;
import com.ixravio.careaware.ibus.connection.request.IBusRequestFactory;
import com.ixravio.careaware.ibus.container.agent.ContainerAgentClient;
import com.ixravio.careaware.ibus.container.agent.ContainerAgentStateListener;
import com.ixravio.careaware.ibus.container.state.ContainerAgentState;
import com.ixravio.careaware.ibus.container.state.qualifier.ContainerAgentStateQualifier;
import com.ixravio.careaware.ibus.core.annotation.Invocable;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectValue;
import com.ixravio.careaware.ibus.core.tenant.TenantContext;
import com.ixravio.careaware.ibus.core.tenant.TenantRegistry;
import com.ixravio.careaware.ibus.core.tenant.qualifier.TenantQualifier;
import com.ixravio.careaware.ibus.service.IBusService;
import com.ixravio.careaware.ibus.service.annotation.Start;
import com.ixravio.careaware.ibus.service.annotation.Stop;
import com.ixravio.icommand.ContextData;
import com.ixravio.icommand.ContextKey;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Hyper tracing, a tenant container, the container agent and the launcher's shutdown log, against an in-process broker; configuration read from the folder directly. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ContainerExtrasTest {
    /**
     * Static so that GreetService instances created by a container can reach it; it holds one line
     * per start, stop or action.
     */
    static final BlockingQueue<String> EVENTS = new LinkedBlockingQueue<>();
    /**
     * Message text of every record published on the loggers in LOGGERS; awaitLog reads it, and
     * tests clear it before the step they check.
     */
    private static final BlockingQueue<String> LOG = new LinkedBlockingQueue<>();
    /** Held here, as java.util.logging keeps loggers only weakly. */
    private static final List<Logger> LOGGERS = List.of(Logger.getLogger("com.ixravio.careaware.ibus.core.bind.HyperTracer"),
            Logger.getLogger(SingleTenantIBusContainer.class.getName()));

    /**
     * Static, so every test shares the environment that start() builds once under this folder.
     */
    @TempDir
    static Path dir;
    /**
     * Returned by ContainerTestBed.start and closed in stop() after all connections are dropped.
     */
    private static LocalBroker broker;
    /**
     * Connection used to invoke the service directly over the bus.
     */
    private static IBusConnection client;

    /** Reports its greeting and connection type on start. */
    public static class GreetService extends IBusService {
        @InjectValue
        ContextData config;
        @InjectValue
        IBusConnection connection;

        @Start
        void start() {
            // For the Tenanted container this becomes "Hi TenantIBusConnection": the tenant's
            // greeting replaces greeting=Hello, and the injected connection is tenant-bound.
            EVENTS.add(config.get(ContextKey.of("greeting")) + " " + connection.getClass().getSimpleName());
        }

        @Invocable
        public String greet(String name) {
            return config.get(ContextKey.of("greeting")) + " " + name;
        }

        @Stop
        void stop() {
            EVENTS.add("stop");
        }

        @Override
        public List<ServiceAction> getActions() {
            // One custom action, "wave"; invokeAction records it so the tenant test can see it
            // ran.
            return List.of(new ServiceAction("wave", "Wave"));
        }

        @Override
        public void invokeAction(ServiceAction action) {
            EVENTS.add("action " + action.getAction());
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Builds the environment under dir and returns the broker; the "x" reappears as the suffix
        // of instance IDs such as "Greet.1.Tenanted-x@T1".
        broker = ContainerTestBed.start(dir, "CX", "x");
        // Both scenarios run Greet and differ only in hyper tracing: NORMAL for Traced and
        // DISABLED for Tenanted.
        for (String scenario : List.of("Traced", "Tenanted")) {
            ContainerTestBed.scenario(dir, scenario, List.of("Greet"),
                    "ibus.container.tracing.hyper.enabled=" + (scenario.equals("Traced") ? "NORMAL" : "DISABLED"));
        }
        // greeting=Hello is the default that the tenant file later overrides.
        ContainerTestBed.service(dir, "Greet", GreetService.class, "greeting=Hello");
        // Sets the dependency delay time property to 1 so service starts do not wait long.
        System.setProperty("com.ixravio.careaware.ibus.service.dependencies.delayTime", "1");
        client = ObjectLoader.init("CX:client").get(IBusConnection.class);
        // Keeps only each record's message; String.valueOf turns a null message into "null" rather
        // than failing in publish.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                LOG.add(String.valueOf(record.getMessage()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The same handler goes on both loggers, so trace lines and tenant-update lines land in
        // one queue.
        for (Logger logger : LOGGERS) {
            logger.addHandler(handler);
        }
    }

    @AfterAll
    static void stop() {
        // Connections are dropped before the broker they use is closed.
        ConnectionManager.disconnectAll();
        broker.close();
    }

    /**
     * Skips lines until one contains part and returns it. It returns null once no line arrives
     * within 10 seconds, and each arriving line restarts that wait.
     */
    private static String awaitLog(String part) throws InterruptedException {
        String line;
        do {
            line = LOG.poll(10, TimeUnit.SECONDS);
        } while (line != null && !line.contains(part));
        return line;
    }

    @Test
    @Order(1)
    void serviceCallsAreHyperTraced() throws Exception {
        IBusContainer container = ContainerTestBed.container("Traced");
        assertTrue(container.start());
        // Discards the container's start event so that later polls on EVENTS see only what
        // follows.
        EVENTS.poll(10, TimeUnit.SECONDS);
        // Clearing here means only lines logged for the invocation below can match.
        LOG.clear();
        client.invoke(IBusRequestFactory.newFactory("CAREAWARE_SERVICE.Greet").encoding("ENCODING_XML")
                .newRequest("CAREAWARE_SERVICE_METHOD_REQUEST.Greet.greet", "tracer"));
        // The hyper trace names the method by its signature and shows both the XML-encoded
        // argument and the result, which is "Hello" plus the argument.
        String trace = awaitLog("greet(java.lang.String)");
        assertTrue(trace.contains("<string>tracer</string>") && trace.contains("Hello tracer"), trace);
        // This stop puts a "stop" event on EVENTS, which the tenant test removes before polling.
        container.stop();
    }

    @Test
    @Order(2) // last: stopping the launcher's container disconnects every connection
    void tenantContainerRunsWithTheTenantsSettings() throws Exception {
        Path tenants = dir.resolve("tenants.properties");
        // Tenant k1 has short name T1 and overrides the service property greeting with "Hi".
        Files.write(tenants, List.of("k1.shortName=T1", "k1.service.greeting=Hi"));
        // These properties tell StandaloneLauncher where the tenant file is, which tenant to use
        // and which scenario to run.
        System.setProperty("ibus.tenant.config", tenants.toString());
        System.setProperty("ibus.tenant.key", "k1");
        System.setProperty("ibus.scenarioName", "Tenanted");
        StandaloneLauncher launcher = new StandaloneLauncher();
        try {
            launcher.launch();
            EVENTS.removeIf("stop"::equals); // of the traced container
            assertEquals("T1", TenantRegistry.getTenant(new TenantQualifier().key("k1")).getShortName());
            // The first event after launch is the tenant container's start, carrying the tenant
            // greeting and the tenant connection type.
            assertEquals("Hi " + TenantIBusConnection.class.getSimpleName(), EVENTS.poll(10, TimeUnit.SECONDS));
            LOG.clear();
            // Rewriting the tenant file with a new greeting makes the launcher log the tenant
            // update; "Hey" is checked after the restart below.
            Files.write(tenants, List.of("k1.shortName=T1", "k1.service.greeting=Hey"));
            assertEquals("Tenant T1 has been updated.", awaitLog("updated"));

            // actions in the tenant container from a client without tenant, once the instance's action thread
            // has ended (after 1 s idle)
            TenantContext.Advanced.setKey(null);
            Thread.sleep(1500);
            ContainerToolkit toolkit = ObjectLoader.init("CX:tools").get(ContainerToolkit.class);
            // Made of the service name, instance 1, scenario and "x", then "@" and the tenant's
            // short name.
            String id = "Greet.1.Tenanted-x@T1";
            toolkit.requestAction(id, new ServiceAction("wave", "Wave"));
            assertEquals("action wave", EVENTS.poll(10, TimeUnit.SECONDS));
            // DESTROY stops the instance and START builds a new one, which reads the rewritten
            // greeting "Hey".
            toolkit.requestAction(id, ServiceAction.DESTROY());
            assertEquals("stop", EVENTS.poll(10, TimeUnit.SECONDS));
            toolkit.requestAction(id, ServiceAction.START());
            assertEquals("Hey " + TenantIBusConnection.class.getSimpleName(), EVENTS.poll(10, TimeUnit.SECONDS));
        } finally {
            // Cleared in finally so that a failure leaves no tenant key for later code in this
            // JVM.
            System.clearProperty("ibus.tenant.key");
            TenantContext.Advanced.setKey(null);
            launcher.shutdown();
        }
    }

    @Test
    @Order(3)
    void shutdownHookLogsToTheLogFile() throws Exception {
        // Folder the child JVM's file logging writes to; the log's name is derived from the
        // scenario and JVM name set below.
        Path logs = dir.resolve("launcherLogs");
        // Runs StandaloneLauncher in a new JVM with this test's classpath, pointing it at the same
        // environment folder and broker settings, with scenario ConfigurationContainer and JVM
        // name sub; its console output is discarded.
        Process container = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.util=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
                "-Dibus.env.dir=" + dir, "-Dibus.configuration.dir=" + dir.resolve("config"), "-Dibus.envName=CX",
                "-Dibus.hostName=localhost", "-Dibus.scenarioName=ConfigurationContainer", "-Dibus.jvmName=sub",
                "-Dcom.ixravio.edc.logging.filelocationdirectory=" + logs, StandaloneLauncher.class.getName())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Path log = logs.resolve("ConfigurationContainer-sub.0.log");
        // Waits at most 600 × 100 ms = 60 s for the child to log that it started, so the hook runs
        // on a fully started launcher.
        for (int i = 0; i < 600 && !(Files.exists(log) && Files.readString(log).contains("Successfully started")); i++) {
            Thread.sleep(100);
        }
        // Process.destroy asks for normal termination, which runs JVM shutdown hooks.
        container.destroy(); // SIGTERM
        assertTrue(container.waitFor(30, TimeUnit.SECONDS));
        String text = Files.readString(log);
        assertTrue(text.contains("Executing StandaloneLauncher shutdown hook") && text.contains("StandaloneLauncher stopped"), text);
        // A leftover .lck file would mean the log file handler was never closed.
        assertFalse(Files.exists(logs.resolve("ConfigurationContainer-sub.0.log.lck")));
    }

    @Test
    @Order(1)
    void agentAnswersTheAgentClient() throws Exception {
        // Starts an agent named agent1 on the bus that logs to agent.log; the client reaches it by
        // that name.
        new ContainerAgent("CX:agent", "agent1", dir.resolve("agent.log").toFile());
        ObjectLoader loader = ObjectLoader.init("CX:agentClient");
        ContainerAgentClient agents = loader.get(ContainerAgentClient.class);

        BlockingQueue<ContainerAgentState> states = new LinkedBlockingQueue<>();
        // One listener serves both the subscription to agent1's state messages and the direct
        // state request.
        ContainerAgentStateListener listener = states::add;
        loader.get(IBusConnection.class).newMessageManager()
                .register(agents.getAgentStateSubscription(listener, new ContainerAgentStateQualifier().name("agent1")));
        agents.requestAgentStates(listener);
        // The answer to the state request arrives first and reports the agent as STARTED.
        assertEquals("STARTED", states.poll(10, TimeUnit.SECONDS).getState());
        agents.upgradeAgent("agent1");
        // An upgrade makes agent1 publish another state, which the subscription delivers.
        assertEquals("agent1", states.poll(10, TimeUnit.SECONDS).getName());

        // startProcesses answers with null.
        assertNull(agents.startProcesses("agent1", List.of("c1")).invoke());
        agents.generateThreadDump("agent1", "c1").invoke();
        // The thread dump requested just before is written to the agent's log, which is read back
        // as its last 1000 lines.
        assertTrue(agents.getAgentLogs("agent1").lines(1000).invoke().contains("Thread dump of agent"));
        // The answer to a restart begins with the agent name and a dash.
        assertTrue(agents.restartAgent("agent1").invoke().startsWith("agent1-"));
    }
}
