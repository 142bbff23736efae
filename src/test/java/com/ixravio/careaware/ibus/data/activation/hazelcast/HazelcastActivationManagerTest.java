package com.ixravio.careaware.ibus.data.activation.hazelcast;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravio.careaware.ibus.container.ContainerUtils;
import com.ixravio.careaware.ibus.core.annotation.DataGroup;
import com.ixravio.careaware.ibus.core.annotation.DataName;
import com.ixravio.careaware.ibus.core.bind.BindingQualifier;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.data.activation.ActivationHandler;
import com.ixravio.careaware.ibus.data.activation.ActivationManager;
import com.ixravio.careaware.ibus.data.serialize.DataSerializer;
import com.ixravio.careaware.ibus.data.serialize.impl.DataSerializerLoader;
import com.ixravio.careaware.ibus.service.annotation.inject.ContainerName;
import com.ixravio.icommand.ContextData;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/**
 * Two containers' managers, each its own cluster member, as InternalServiceThread creates them, with at most one
 * active.
 */
class HazelcastActivationManagerTest {
    static class Handler implements ActivationHandler {
        volatile boolean active;

        @Override
        public void onActivate() {
            active = true;
        }

        @Override
        public void onDeactivate() {
            active = false;
        }
    }

    private static ActivationManager manager(ObjectLoader loader, String container, List<Integer> ports)
            throws Exception {
        loader.bindToAnnotation(ContainerName.class, container);
        ContextData containerConfig = new ContextData();
        containerConfig.put(ContainerUtils.HAZELCAST_PORT_LIST, ports);
        loader.bindToName("containerConfig", containerConfig);
        ObjectLoader activatorLoader = loader.newLoader();
        activatorLoader.bindToAnnotation(DataGroup.class, "Scenario");
        activatorLoader.bindToAnnotation(DataName.class, "Type//path");
        activatorLoader.bind(DataSerializer.class, DataSerializerLoader.newInstance(activatorLoader, "KryoV1"));
        ActivationManager manager = activatorLoader.get(ActivationManager.class, new BindingQualifier()
                .defaultBinding(activatorLoader.loadClass(HazelcastActivationManager.class.getName())));
        manager.setMaxActiveOnCluster(1);
        return manager;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean()
                && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void oneActiveOtherStandbyUntilFirstStops() throws Exception {
        List<Integer> ports;
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
            ports = Arrays.asList(a.getLocalPort(), b.getLocalPort());
        }
        ObjectLoader first = ObjectLoader.init("ACTIVATIONTEST").newLoader();
        ObjectLoader second = ObjectLoader.init("ACTIVATIONTEST").newLoader();
        Handler h1 = new Handler();
        Handler h2 = new Handler();
        ActivationManager m1 = manager(first, "c1", ports);
        m1.joinCluster(h1);
        await(() -> h1.active);

        ActivationManager m2 = manager(second, "c2", ports);
        try {
            m2.joinCluster(h2);
            await(() -> m2.isJoined(h2));
            Thread.sleep(1000);
            assertTrue(h1.active && m1.isActive(h1));
            assertFalse(h2.active || m2.isActive(h2));

            first.release(m1);
            assertFalse(h1.active);
            await(() -> h2.active && m2.isActive(h2));
        } finally {
            second.release(m2);
        }
    }
}
