/*
 * Runs a ConfigurationContainer and a container of scenario Demo built by ContainerTestBed, then
 * takes EchoService through its life in test order: start, invocation, state and status over the
 * bus, configuration swap, actions, log download and stop. EchoService reports each lifecycle step
 * to the static EVENTS queue, and the tests read it through nextEvent. Each test consumes every
 * event it causes, so the next test starts on an empty queue; this is why the order annotations
 * are needed. Both containers are started once in startContainers. stopAll stops only the
 * ConfigurationContainer, because stopRunsStop stops Demo.
 */
package com.ixravio.careaware.ibus.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravio.careaware.core.messages.ServiceInstanceStatus;
import com.ixravio.careaware.core.messages.ServiceReplyMessage;
import com.ixravio.careaware.core.messages.ServiceStatusRequest;
import com.ixravio.careaware.datamodel.monitoring.ComponentReport;
import com.ixravio.careaware.datamodel.monitoring.MonitorManager;
import com.ixravio.careaware.datamodel.monitoring.MonitoredComponent;
import com.ixravio.careaware.datamodel.monitoring.TestResultStatus;
import com.ixravio.careaware.ibus.connection.ConnectionManager;
import com.ixravio.careaware.ibus.connection.IBusConnection;
import com.ixravio.careaware.ibus.connection.local.LocalBroker;
import com.ixravio.careaware.ibus.connection.message.IBusMessageFactory;
import com.ixravio.careaware.ibus.connection.message.MessageSubscription;
import com.ixravio.careaware.ibus.connection.request.IBusRequestFactory;
import com.ixravio.careaware.ibus.container.state.ContainerState;
import com.ixravio.careaware.ibus.container.state.LifecycleState;
import com.ixravio.careaware.ibus.container.state.ServiceInstanceState;
import com.ixravio.careaware.ibus.container.state.StatusMessage;
import com.ixravio.careaware.ibus.core.annotation.Invocable;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectValue;
import com.ixravio.careaware.ibus.service.IBusService;
import com.ixravio.careaware.ibus.service.StatusFeedback;
import com.ixravio.careaware.ibus.service.annotation.AutoSwapConfiguration;
import com.ixravio.careaware.ibus.service.annotation.Start;
import com.ixravio.careaware.ibus.service.annotation.Stop;
import com.ixravio.careaware.ibus.service.annotation.attributes.Reloadable;
import com.ixravio.icommand.ContextData;
import com.ixravio.icommand.ContextKey;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * A ConfigurationContainer and a container of scenario Demo running {@link EchoService},
 * built as the launcher builds them, against an in-process broker.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ContainerJobsTest {
    /**
     * Static so that EchoService instances built by the container can report into it.
     */
    static final BlockingQueue<String> EVENTS = new LinkedBlockingQueue<>();
    /**
     * Service name, instance number 1, and scenario Demo joined with the "t" given to
     * ContainerTestBed.start.
     */
    private static final String ID = "EchoService.1.Demo-t";

    @TempDir
    static Path dir;
    private static LocalBroker broker;
    private static IBusContainer configContainer;
    private static IBusContainer demo;
    private static IBusConnection client;
    private static ContainerToolkit toolkit;

    /** Greets with its configured greeting, reports to monitoring, offers the action "wave". */
    @Reloadable
    public static class EchoService extends IBusService implements MonitoredComponent {
        static final ContextKey<String> GREETING = ContextKey.of("greeting");
        @InjectValue
        ContextData config;
        @InjectValue
        StatusFeedback feedback;

        @Start
        void start() {
            // Registering with MonitorManager makes status() part of this instance's answer to a
            // status request.
            MonitorManager.register(this);
            EVENTS.add("start " + config.get(GREETING));
        }

        @Stop
        void stop() {
            EVENTS.add("stop");
        }

        @AutoSwapConfiguration
        void swap(ContextData newConfig) {
            // Keeping the new configuration makes echo and status() use the swapped greeting.
            config = newConfig;
            EVENTS.add("swap " + newConfig.get(GREETING));
        }

        @Invocable
        public String echo(String text) {
            // Setting a status republishes the container state, which
            // statesAndStatusAreReadOverTheBus waits for.
            feedback.setStatus(new StatusMessage("echoed " + text));
            return config.get(GREETING) + " " + text;
        }

        @Override
        public List<ServiceAction> getActions() {
            // "nap" is listed but disabled, so requesting it runs nothing.
            return List.of(new ServiceAction("wave", "Wave"), new ServiceAction("nap", "Nap").disabled(true));
        }

        @Override
        public void invokeAction(ServiceAction action) {
            EVENTS.add("action " + action.getAction());
        }

        @Override
        public void status(ComponentReport.Builder report) {
            report.result(TestResultStatus.INFO).message("greeting " + config.get(GREETING));
        }
    }

    @BeforeAll
    static void startContainers() throws Exception {
        broker = ContainerTestBed.start(dir, "CTR", "t");
        ContainerTestBed.scenario(dir, "Demo", List.of("EchoService"));
        writeEchoConfig("Hello");
        // Configuration files are polled every 200 ms, so rewriting them reaches running services
        // quickly.
        System.setProperty("ibus.configuration.pollMillis", "200");
        System.setProperty("com.ixravio.careaware.ibus.service.dependencies.delayTime", "20");
        // Monitoring publications are not delayed by a random jitter.
        System.setProperty("ibus.container.monitor.publish.jitter.max", "0");

        // Started before Demo, and each start must report success.
        configContainer = ContainerTestBed.container("ConfigurationContainer");
        assertTrue(configContainer.start());
        demo = ContainerTestBed.container("Demo");
        assertTrue(demo.start());

        ObjectLoader clientLoader = ObjectLoader.init("CTR:client");
        client = clientLoader.get(IBusConnection.class);
        toolkit = clientLoader.get(ContainerToolkit.class);
    }

    @AfterAll
    static void stopAll() {
        // Demo is not stopped here because stopRunsStop already stopped it.
        configContainer.stop();
        ConnectionManager.disconnectAll();
        broker.close();
    }

    private static void writeEchoConfig(String greeting) throws Exception {
        // Rewrites the EchoService properties; with the polling above, a running instance receives
        // the change through swap.
        ContainerTestBed.service(dir, "EchoService", EchoService.class, "greeting=" + greeting);
    }

    private static String nextEvent() throws InterruptedException {
        // Returns null when no event arrives within 10 seconds, which makes the calling assertion
        // fail.
        return EVENTS.poll(10, TimeUnit.SECONDS);
    }

    @Test
    @Order(1)
    void startsTheConfiguredServiceWithItsValues() throws Exception {
        // The start event comes from the container started in startContainers.
        assertEquals("start Hello", nextEvent());
        // Demo runs one group with one instance.
        ServiceInstanceState instance = demo.getState().getGroups().get(0).getInstances().get(0);
        assertEquals(ID, instance.getInstanceID());
        assertEquals(LifecycleState.STARTED, instance.getState());
        // a scenario with no configuration leaves its container not configured
        assertFalse(ContainerTestBed.container("Nowhere").start());
    }

    @Test
    @Order(2)
    void invocableAnswersWithServiceReplyMessage() throws Exception {
        // The reply payload is a ServiceReplyMessage that wraps both the transaction status and
        // the method's result.
        ServiceReplyMessage reply = client.invoke(IBusRequestFactory.newFactory("CAREAWARE_SERVICE.EchoService").encoding("ENCODING_XML")
                .newRequest("CAREAWARE_SERVICE_METHOD_REQUEST.EchoService.echo", "there")).deserializePayload();
        // A status of 0 is expected for a successful call.
        assertEquals(0, reply.getStatus().getStatus());
        assertEquals("Hello there", reply.getPayload());
    }

    @Test
    @Order(3)
    void statesAndStatusAreReadOverTheBus() throws Exception {
        BlockingQueue<ContainerState> states = new LinkedBlockingQueue<>();
        ContainerStateListener listener = states::add;
        // Registering first and then requesting states for the EchoService type makes the Demo
        // container answer to this listener.
        toolkit.registerStateListener(listener);
        toolkit.requestStates(listener, List.of("EchoService"));
        assertEquals("Demo-t", states.poll(10, TimeUnit.SECONDS).getContainerName());
        assertEquals(LifecycleState.STARTED, toolkit.getState("Demo-t").getState());

        // setStatus (called by echo) republishes the container state carrying the new status
        client.invoke(IBusRequestFactory.newFactory("CAREAWARE_SERVICE.EchoService").encoding("ENCODING_XML")
                .newRequest("CAREAWARE_SERVICE_METHOD_REQUEST.EchoService.echo", "again"));
        ContainerState state;
        // Earlier states may still carry an old status, so they are skipped until one shows
        // "echoed again".
        do {
            state = states.poll(10, TimeUnit.SECONDS);
        } while (!"echoed again".equals(state.getGroups().get(0).getInstances().get(0).getStatus().getMessage()));
        toolkit.deregisterStateListener(listener);

        BlockingQueue<ServiceInstanceStatus> statuses = new LinkedBlockingQueue<>();
        // Replies go to the channel named in the request, so this subscription has to exist before
        // the request is published.
        client.newMessageManager().register(new MessageSubscription.Builder(
                message -> statuses.add((ServiceInstanceStatus) message.deserializePayload())).channels("STATUS.test").build());
        client.publish(IBusMessageFactory.newFactory().encoding("ENCODING_XML").newMessage(
                "MONITORING.CAREAWARESERVICE.REQUESTFORSTATUS", new ServiceStatusRequest("r1", "STATUS.test")));
        ServiceInstanceStatus status;
        do { // every running service answers
            status = statuses.poll(10, TimeUnit.SECONDS);
        } while (!ID.equals(status.getServiceInstanceID()));
        // The monitoring report from status() is nested in the instance's details under the
        // component report key.
        assertEquals("greeting Hello",
                status.getDetails().get(ComponentReport.COMPONENT_REPORT_KEY).getComponentReports().get(0).getMessage());
    }

    @Test
    @Order(4)
    void configurationChangeReachesAutoSwap() throws Exception {
        writeEchoConfig("Howdy");
        // Rewriting the greeting reaches swap rather than a restart.
        assertEquals("swap Howdy", nextEvent());
    }

    @Test
    @Order(5)
    void actionsAreListedAndRun() throws Exception {
        List<String> actions = toolkit.getActions(ID).stream().map(ServiceAction::getAction).toList();
        // RELOAD and DESTROY are offered by the container, and "wave" comes from getActions.
        assertTrue(actions.containsAll(List.of("RELOAD", "DESTROY", "wave")), actions.toString());
        toolkit.requestAction(ID, new ServiceAction("wave", "Wave"));
        assertEquals("action wave", nextEvent());
        // "nap" is disabled on the service, whatever the flag of the client's copy
        toolkit.requestAction(ID, new ServiceAction("nap", "Nap"));
        toolkit.requestAction(ID, ServiceAction.DESTROY());
        assertEquals("stop", nextEvent());
        toolkit.requestAction(ID, ServiceAction.START());
        // The new instance reads the swapped greeting, "Howdy".
        assertEquals("start Howdy", nextEvent());
    }

    @Test
    @Order(6)
    void containerLogComesBackInTheZip() throws Exception {
        // Both properties are set before the swap below, so the line "Successfully bound
        // configuration change." is written to Demo-t.0.log in this folder.
        System.setProperty("com.ixravio.edc.logging.filelocationdirectory", dir.resolve("logs").toString());
        System.setProperty("com.ixravio.edc.logging.filenameprefix", "Demo-t"); // as StandaloneLauncher sets it
        writeEchoConfig("Hola");
        assertEquals("swap Hola", nextEvent());
        // Fetches the container's log files and writes them as a zip into dir; the only zip there
        // is the one read next.
        toolkit.downloadLogsZip("Demo-t", dir.toString(), toolkit.getLogFiles("Demo-t"));
        Path zip = Files.list(dir).filter(f -> f.toString().endsWith(".zip")).findFirst().orElseThrow();
        try (ZipFile logs = new ZipFile(zip.toFile())) {
            String log = new String(logs.getInputStream(logs.getEntry("Demo-t.0.log")).readAllBytes());
            assertTrue(log.contains("Successfully bound configuration change."), log);
        }
        // the container removed its copy
        assertFalse(Files.exists(Path.of(System.getProperty("java.io.tmpdir"), zip.getFileName().toString())));
    }

    @Test
    @Order(7)
    void stopRunsStop() throws Exception {
        // Stopping the container runs the service's @Stop method.
        demo.stop();
        assertEquals("stop", nextEvent());
    }
}
