/*
 * Checks rules that the container jobs rely on, using a ConfigurationContainer and scenarios Rules
 * and Held against an in-process broker. The rules are: handlers listed through
 * Service.getHandlers, client transactions, state requests answered only by containers running the
 * requested type, swap vetoes, RELOAD, FORCE_START, and a Docker container following its
 * scenario's disabled flag. SwapService and BlockedService report into the static EVENTS queue.
 * The tests run in order because the swap, reload and Docker tests build on the configuration left
 * by the ones before. startContainers consumes SwapService's first start so that each test begins
 * with an empty queue.
 */
package com.ixravio.careaware.ibus.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravio.careaware.core.messages.ServiceReplyMessage;
import com.ixravio.careaware.core.messages.ServiceTransactionStatus;
import com.ixravio.careaware.ibus.connection.ConnectionManager;
import com.ixravio.careaware.ibus.connection.IBusConnection;
import com.ixravio.careaware.ibus.connection.local.LocalBroker;
import com.ixravio.careaware.ibus.connection.request.ClientTransaction;
import com.ixravio.careaware.ibus.connection.request.HandleClient;
import com.ixravio.careaware.ibus.connection.request.HandleTransaction;
import com.ixravio.careaware.ibus.connection.request.IBusClientFactory;
import com.ixravio.careaware.ibus.connection.request.IBusRequestFactory;
import com.ixravio.careaware.ibus.container.state.ContainerState;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectValue;
import com.ixravio.careaware.ibus.service.IBusService;
import com.ixravio.careaware.ibus.service.annotation.AutoSwapConfiguration;
import com.ixravio.careaware.ibus.service.annotation.CanSwapConfiguration;
import com.ixravio.careaware.ibus.service.annotation.Start;
import com.ixravio.careaware.ibus.service.annotation.Stop;
import com.ixravio.careaware.ibus.service.annotation.attributes.Reloadable;
import com.ixravio.careaware.service.Service;
import com.ixravio.careaware.service.ServiceHandlerInfo;
import com.ixravio.icommand.ContextData;
import com.ixravio.icommand.ContextKey;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rules the container jobs rest on: legacy handlers, client transactions, state request filtering,
 * swap vetoes, RELOAD, FORCE_START and scenario toggling, through a ConfigurationContainer and scenarios Rules and Held.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ContainerRulesTest {
    static final BlockingQueue<String> EVENTS = new LinkedBlockingQueue<>();
    /**
     * Key read from SwapService's configuration; the value "locked" makes canSwap refuse a swap.
     */
    private static final ContextKey<String> MODE = ContextKey.of("mode");

    @TempDir
    static Path dir;
    private static LocalBroker broker;
    private static IBusContainer configContainer;
    private static IBusContainer rules;
    private static IBusConnection client;
    private static ContainerToolkit toolkit;

    /** Lists its handler through Service.getHandlers() instead of @Invocable. */
    public static class LegacyService extends IBusService implements Service {
        @Override
        public Iterable<ServiceHandlerInfo> getHandlers() {
            // The handler is found by name: "shout" with a String argument matches the shout
            // method below, which also receives the transaction status.
            return List.of(new ServiceHandlerInfo("shout", String.class));
        }

        public String shout(String text, ServiceTransactionStatus status) {
            return text.toUpperCase();
        }
    }

    public interface HailClient {
        HailTransaction hail(String text);
    }

    public static class HailTransaction extends ClientTransaction<String> {
        public HailTransaction(IBusConnection connection, IBusClientFactory factory, String text) {
            super(connection, factory, text);
        }

        /**
         * Request and Reply classes each carry one injected text field, which holds the argument
         * and the answer of the transaction.
         */
        public static class Request {
            @InjectValue
            String text;
        }

        public static class Reply {
            @InjectValue
            String text;
        }
    }

    @HandleClient(HailClient.class)
    public static class HailService extends IBusService {
        @HandleTransaction(HailTransaction.class)
        public String hail(String text) {
            return "hail " + text;
        }
    }

    /** Refuses a configuration whose mode is "locked". */
    @Reloadable
    public static class SwapService extends IBusService {
        @InjectValue
        ContextData config;

        @Start
        void start() {
            EVENTS.add("start " + config.get(MODE));
        }

        @Stop
        void stop() {
            EVENTS.add("stop");
        }

        @CanSwapConfiguration
        boolean canSwap(ContextData newConfig) {
            // Returning false keeps the running configuration, so swap is not called for "locked".
            return !"locked".equals(newConfig.get(MODE));
        }

        @AutoSwapConfiguration
        void swap(ContextData newConfig) {
            EVENTS.add("swap " + newConfig.get(MODE));
        }
    }

    /** Waits for a service type that never starts. */
    public static class BlockedService extends IBusService {
        @Start
        void start() {
            EVENTS.add("blocked started");
        }
    }

    @BeforeAll
    static void startContainers() throws Exception {
        broker = ContainerTestBed.start(dir, "RUL", "r");
        ContainerTestBed.scenario(dir, "Rules", List.of("Legacy", "Hail", "Swap"));
        ContainerTestBed.scenario(dir, "Held", List.of("Blocked"));
        ContainerTestBed.service(dir, "Legacy", LegacyService.class);
        ContainerTestBed.service(dir, "Hail", HailService.class);
        ContainerTestBed.service(dir, "Swap", SwapService.class, "mode=open");
        ContainerTestBed.service(dir, "Blocked", BlockedService.class);
        String dependency = "com.ixravio.careaware.ibus.service.dependencies[0].com.ixravio.careaware.ibus.service.dependencies.";
        // Gives the Blocked type a WAIT dependency on a service named Missing, which no scenario
        // runs, so Blocked never starts unless forced.
        Files.write(dir.resolve("config/Blocked.type.properties"), List.of(dependency + "name=Missing", dependency + "type=WAIT"));
        System.setProperty("ibus.configuration.pollMillis", "200");
        System.setProperty("com.ixravio.careaware.ibus.service.dependencies.delayTime", "20");

        configContainer = ContainerTestBed.container("ConfigurationContainer");
        assertTrue(configContainer.start());
        rules = ContainerTestBed.container("Rules");
        assertTrue(rules.start());
        // Consumes SwapService's start event, so later tests see only the events they cause.
        assertEquals("start open", nextEvent());

        ObjectLoader clientLoader = ObjectLoader.init("RUL:client");
        client = clientLoader.get(IBusConnection.class);
        toolkit = clientLoader.get(ContainerToolkit.class);
    }

    @AfterAll
    static void stopAll() {
        configContainer.stop();
        ConnectionManager.disconnectAll();
        broker.close();
    }

    private static String nextEvent() throws InterruptedException {
        return EVENTS.poll(10, TimeUnit.SECONDS);
    }

    @Test
    @Order(1)
    void legacyHandlersAndClientTransactionsAreAnswered() throws Exception {
        ServiceReplyMessage reply = client.invoke(IBusRequestFactory.newFactory("CAREAWARE_SERVICE.Legacy").encoding("ENCODING_XML")
                .newRequest("CAREAWARE_SERVICE_METHOD_REQUEST.Legacy.shout", "hey")).deserializePayload();
        assertEquals("HEY", reply.getPayload());
        // The transaction sends "you" to HailService.hail and returns its answer.
        assertEquals("hail you", new HailTransaction(client,
                IBusClientFactory.newFactory(HailClient.class).encoding("ENCODING_XML"), "you").invoke());
    }

    @Test
    @Order(2)
    void stateRequestsAreAnsweredOnlyByContainersRunningTheTypes() throws Exception {
        BlockingQueue<ContainerState> states = new LinkedBlockingQueue<>();
        ContainerStateListener listener = states::add;
        toolkit.registerStateListener(listener, "NONE");
        // Only the Rules container runs Hail, so only the second request is answered.
        toolkit.requestStates(listener, List.of("Nothing"));
        toolkit.requestStates(listener, List.of("Hail"));
        assertEquals("Rules", states.poll(10, TimeUnit.SECONDS).getScenarioName());
        // No second state arrives within 1 second, which shows that the request for "Nothing" got
        // no reply.
        assertEquals(null, states.poll(1, TimeUnit.SECONDS));
        toolkit.deregisterStateListener(listener);
    }

    @Test
    @Order(3)
    void swapIsVetoedByCanSwapConfiguration() throws Exception {
        ContainerTestBed.service(dir, "Swap", SwapService.class, "mode=locked");
        // One second covers five 200 ms polls, so the locked configuration is seen and refused
        // before open2 is written.
        Thread.sleep(1000);
        ContainerTestBed.service(dir, "Swap", SwapService.class, "mode=open2");
        // The first event is the open2 swap, which shows that the locked configuration produced no
        // swap.
        assertEquals("swap open2", nextEvent());
    }

    @Test
    @Order(4)
    void reloadStopsAndStartsTheService() throws Exception {
        toolkit.requestAction("Swap.1.Rules-r", ServiceAction.RELOAD());
        // RELOAD stops the instance and starts it again with the configuration swapped in by the
        // previous test.
        assertEquals("stop", nextEvent());
        assertEquals("start open2", nextEvent());
    }

    @Test
    @Order(5)
    void forceStartReleasesAServiceWaitingForItsDependencies() throws Exception {
        IBusContainer held = ContainerTestBed.container("Held");
        // start() blocks while the instance waits for Missing, so it runs on another thread while
        // this test releases it.
        CompletableFuture<Boolean> started = CompletableFuture.supplyAsync(() -> {
            try {
                return held.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // the instance reports its wait once it holds the start
        for (int i = 0; i < 100 && !held.getState().toString().contains("Waiting for [Missing]"); i++) {
            Thread.sleep(100);
        }
        List<String> actions = toolkit.getActions("Blocked.1.Held-r").stream().map(ServiceAction::getAction).toList();
        // While the instance waits, FORCE_START is the only action offered.
        assertEquals(List.of(ServiceAction.ACTION_FORCE_START), actions);
        toolkit.requestAction("Blocked.1.Held-r", new ServiceAction(ServiceAction.ACTION_FORCE_START, "Force Start"));
        assertEquals("blocked started", nextEvent());
        // Once forced, the blocked start() completes and returns true.
        assertTrue(started.get(10, TimeUnit.SECONDS));
        held.stop();
    }

    @Test
    @Order(6)
    void dockerContainerFollowsItsScenarioBeingDisabledAndEnabled() throws Exception {
        // ContainerLoader reads the scenario from this property, so the Docker container runs
        // Rules.
        System.setProperty("ibus.scenarioName", "Rules");
        // The Rules container is stopped first, so the start and stop events below come only from
        // the Docker container.
        rules.stop();
        assertEquals("stop", nextEvent());
        ObjectLoader loader = ContainerLoader.loadConfiguration();
        DockerIBusContainer docker = ContainerLoader.getContainer(loader, new ContainerStatusBuilder(),
                new ContainerLoader.ContainerBuilder(), null);
        docker.start();
        assertEquals("start open2", nextEvent());
        Path scenario = dir.resolve("config/iBusContainer/Rules.properties");
        List<String> lines = Files.readAllLines(scenario);
        // Appending the disabled flag to the scenario's properties makes the running container
        // stop its service.
        Files.write(scenario, List.of("ibus.container.deployment.disabled=true"), StandardOpenOption.APPEND);
        assertEquals("stop", nextEvent());
        // Writing back the original lines re-enables the scenario, and the service starts again
        // with open2.
        Files.write(scenario, lines);
        assertEquals("start open2", nextEvent());
        docker.stop();
    }
}
