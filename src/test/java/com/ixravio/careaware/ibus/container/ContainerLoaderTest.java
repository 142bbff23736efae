/*
 * Checks how ContainerLoader.loadConfiguration derives the container name, JVM name, agent name
 * and environment metadata from launcher system properties. Each test works on the system
 * properties and restores them afterwards.
 */
package com.ixravio.careaware.ibus.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravio.careaware.ibus.core.EnvironmentDetails;
import com.ixravio.careaware.ibus.core.annotation.Environment;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.service.annotation.inject.AgentName;
import com.ixravio.careaware.ibus.service.annotation.inject.ContainerName;
import com.ixravio.careaware.ibus.service.annotation.inject.JvmName;

import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ContainerLoaderTest {
    /**
     * JUnit creates a new instance for each test method, so this snapshot is taken before each
     * test changes anything.
     */
    private final Properties saved = (Properties) System.getProperties().clone();

    @AfterEach
    void restore() {
        // Puts back the snapshot, so properties set in the test do not reach later tests in this
        // JVM.
        System.setProperties(saved);
    }

    @Test
    void namesFollowTheLauncherProperties() {
        System.setProperty("ibus.envName", "DEV");
        System.setProperty("ibus.hostName", "host1");
        System.setProperty("ibus.scenarioName", "lab");
        System.setProperty("ibus.jvmName", "node");
        // Cleared so the connection type property holds no value from elsewhere.
        System.clearProperty("com.ixravio.careaware.ibus.container.connectionType");

        // scenario "lab" and JVM "node" give "lab-node" for both names
        ObjectLoader loader = ContainerLoader.loadConfiguration();
        assertEquals("lab-node", loader.lookupByAnnotation(ContainerName.class));
        assertEquals("lab-node", loader.lookupByAnnotation(JvmName.class));
        EnvironmentDetails env = EnvironmentDetails.get(loader.lookupByAnnotation(Environment.class));
        assertEquals("DEV", env.getBaseEnvironment());
        // The environment metadata is the JVM name followed by ".Management".
        assertEquals("lab-node.Management", env.getMetaData());

        // scenario "lab", number "2" and agent "mq" give container "lab2_mq" and JVM "lab2_mq-" plus a unique suffix
        System.setProperty("ibus.containerNum", "2");
        System.setProperty("ibus.container.agent.name.short", "mq");
        // Loading again after changing properties gives names derived from the new values.
        loader = ContainerLoader.loadConfiguration();
        assertEquals("lab2_mq", loader.lookupByAnnotation(ContainerName.class));
        assertEquals("mq", loader.lookupByAnnotation(AgentName.class));
        String jvmName = loader.lookupByAnnotation(JvmName.class);
        // The suffix makes the JVM name differ from the container name, and the metadata below
        // follows the JVM name.
        assertTrue(jvmName.startsWith("lab2_mq-") && jvmName.length() > "lab2_mq-".length(), jvmName);
        assertEquals(jvmName + ".Management", EnvironmentDetails.get(loader.lookupByAnnotation(Environment.class)).getMetaData());
    }
}
