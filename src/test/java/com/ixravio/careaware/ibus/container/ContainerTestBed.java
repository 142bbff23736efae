package com.ixravio.careaware.ibus.container;

import com.ixravio.careaware.ibus.connection.local.LocalBroker;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.service.annotation.inject.ContainerName;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The setup the container tests share: an in-process broker, an environment file pointing at it, and a
 * configuration folder for the configuration service stand-in.
 */
public final class ContainerTestBed {

    private ContainerTestBed() {
    }

    /**
     * Starts a broker, writes environment {@code env} and an empty {@code iBusService} configuration under
     * {@code dir}, and sets the launcher's properties for them.
     */
    public static LocalBroker start(Path dir, String env, String jvmName) throws Exception {
        LocalBroker broker = new LocalBroker(0).start();
        Files.write(dir.resolve(env + ".properties"), List.of("ibus.connection.endpoint.impl=LOCAL",
                "ibus.connection.endpoint.url=local://127.0.0.1:" + broker.getPort()));
        Files.createDirectories(dir.resolve("config/iBusContainer"));
        Files.write(dir.resolve("config/iBusService.properties"), List.of());
        System.setProperty("ibus.env.dir", dir.toString());
        System.setProperty("ibus.configuration.dir", dir.resolve("config").toString());
        System.setProperty("ibus.envName", env);
        System.setProperty("ibus.hostName", "localhost");
        System.setProperty("ibus.jvmName", jvmName);
        return broker;
    }

    /** Writes the configuration of a scenario running one instance of each service type. */
    public static void scenario(Path dir, String scenario, List<String> types, String... settings) throws Exception {
        List<String> lines = new ArrayList<>(List.of("ibus.container.type=" + scenario));
        lines.addAll(List.of(settings));
        for (int i = 0; i < types.size(); i++) {
            lines.add("ibus.container.services[" + i + "].ibus.container.service.type=" + types.get(i));
            lines.add("ibus.container.services[" + i + "].ibus.container.service.count=1");
        }
        Files.write(dir.resolve("config/iBusContainer/" + scenario + ".properties"), lines);
    }

    /** Writes the configuration of a service type naming its class. */
    public static void service(Path dir, String type, Class<?> service, String... settings) throws Exception {
        List<String> lines = new ArrayList<>(List.of("com.ixravio.careaware.ibus.service.IBusService=" + service.getName()));
        lines.addAll(List.of(settings));
        Files.write(dir.resolve("config/" + type + ".properties"), lines);
    }

    /** Builds a container for the scenario as the launcher's loader configures it. */
    public static IBusContainer container(String scenario) throws Exception {
        System.setProperty("ibus.scenarioName", scenario);
        ObjectLoader loader = ContainerLoader.loadConfiguration();
        return IBusContainer.newContainer(loader, scenario, loader.getByAnnotation(ContainerName.class), 1, false);
    }
}
