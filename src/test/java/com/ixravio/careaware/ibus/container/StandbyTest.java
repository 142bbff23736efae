/*
 * Runs two ACTIVE_ACTIVE containers against an in-process broker and checks that a service type
 * limited to one active instance starts on only one of them. The second container's instance stays
 * in STANDBY until the first container stops. The static ACTIVE set records which instances are
 * running, because the services' @Start and @Stop methods add and remove their instance IDs there.
 * The test starts a configuration container first, then the first and second containers under
 * different JVM names, and afterwards stops containers, then connections, then the broker.
 */
package com.ixravio.careaware.ibus.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravio.careaware.ibus.connection.ConnectionManager;
import com.ixravio.careaware.ibus.connection.local.LocalBroker;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.service.IBusService;
import com.ixravio.careaware.ibus.service.annotation.Start;
import com.ixravio.careaware.ibus.service.annotation.Stop;
import com.ixravio.careaware.ibus.service.annotation.inject.ServiceInstanceID;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two containers of an ACTIVE_ACTIVE scenario, built as the launcher builds them, whose service type allows
 * one active instance: the second waits in STANDBY until the first stops.
 */
class StandbyTest {
    /**
     * Shared across threads by every StandbyService instance, so it is a concurrent set; it holds
     * one ID per started and not yet stopped instance, for example "StandbyService.1.Standby-n1".
     */
    static final Set<String> ACTIVE = ConcurrentHashMap.newKeySet();

    @TempDir
    Path dir;

    /**
     * Its only behaviour is to mirror its lifecycle in ACTIVE under its injected instance ID.
     */
    public static class StandbyService extends IBusService {
        @ServiceInstanceID
        String id;

        @Start
        void start() {
            ACTIVE.add(id);
        }

        @Stop
        void stop() {
            ACTIVE.remove(id);
        }
    }

    /**
     * The JVM name is set before the container is built so that each container gets a distinct
     * name, "Standby-n1" or "Standby-n2"; fails the test if start reports false.
     */
    private static IBusContainer start(String scenario, String jvm) throws Exception {
        System.setProperty("ibus.jvmName", jvm);
        IBusContainer container = ContainerTestBed.container(scenario);
        assertTrue(container.start());
        return container;
    }

    /**
     * Polls every 50 ms for up to 30 s and then asserts once more, so a condition still false at
     * the deadline fails the test instead of passing silently.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean()
                && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Reads the first instance of the first group, which matches this scenario's single service
     * type with a count of 1.
     */
    private static boolean standby(ContainerToolkit toolkit, String container) throws Exception {
        return toolkit.getState(container).getGroups().get(0).getInstances().get(0).isStandby();
    }

    @Test
    void oneActiveOtherStandbyUntilFirstStops() throws Exception {
        LocalBroker broker = ContainerTestBed.start(dir, "SBY", "c");
        // Port 0 makes the OS pick two ports that are free at that moment; the sockets close
        // before any container starts, leaving the ports for the Hazelcast port list.
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
            ContainerTestBed.scenario(dir, "Standby", List.of("StandbyService"),
                    "ibus.container.deployment.type=ACTIVE_ACTIVE",
                    "ibus.container.hazelcast.port.list[0]=" + a.getLocalPort(),
                    "ibus.container.hazelcast.port.list[1]=" + b.getLocalPort());
        }
        ContainerTestBed.service(dir, "StandbyService", StandbyService.class);
        // Limits the type to one active instance across the deployment, which is what pushes the
        // second container into standby.
        Files.write(dir.resolve("config/StandbyService.type.properties"),
                List.of("ibus.container.service.max.active=1"));

        // Started first so that the Standby containers can be configured through it.
        IBusContainer configContainer = start("ConfigurationContainer", "c");
        IBusContainer first = start("Standby", "n1");
        IBusContainer second = null;
        try {
            await(() -> ACTIVE.equals(Set.of("StandbyService.1.Standby-n1")));
            second = start("Standby", "n2");
            // Gives the second container a second in which it could wrongly activate before the
            // set is checked.
            Thread.sleep(1000);
            assertEquals(Set.of("StandbyService.1.Standby-n1"), ACTIVE);
            // A separate client loader in environment SBY queries container state over the bus.
            ContainerToolkit toolkit = ObjectLoader.init("SBY:client").get(ContainerToolkit.class);
            assertTrue(standby(toolkit, "Standby-n2"));

            // Stopping the first container runs its @Stop, which empties ACTIVE; the standby
            // instance should then start.
            first.stop();
            await(() -> ACTIVE.equals(Set.of("StandbyService.1.Standby-n2")));
            assertFalse(standby(toolkit, "Standby-n2"));
        } finally {
            // Cleanup runs even after a failed assertion; the broker is closed last because the
            // containers and connections still use it until then.
            first.stop();
            if (second != null) {
                second.stop();
            }
            configContainer.stop();
            ConnectionManager.disconnectAll();
            broker.close();
        }
    }
}
