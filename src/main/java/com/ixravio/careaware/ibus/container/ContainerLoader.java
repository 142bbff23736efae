/*
 * Reads JVM system properties to derive a set of naming values, binds them into an ObjectLoader,
 * and builds a SingleTenantIBusContainer from that loader. loadConfiguration must run first to
 * produce the loader. getContainer then reads timeout and log-interval properties and hands
 * everything to a ContainerBuilder. Which naming scheme is used depends on whether the short agent
 * name property is set.
 */
package com.ixravio.careaware.ibus.container;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.service.annotation.inject.AgentName;
import com.ixravio.careaware.ibus.service.annotation.inject.ContainerName;
import com.ixravio.careaware.ibus.service.annotation.inject.ContainerNum;
import com.ixravio.careaware.ibus.service.annotation.inject.HostName;
import com.ixravio.careaware.ibus.service.annotation.inject.JvmName;
import com.ixravio.careaware.ibus.service.annotation.inject.ScenarioName;
import com.ixravio.ibus.tenant.api.TenantConfigCache;

import java.time.Duration;

/**
 * Loads and builds containers based on system property configurations. This centralizes all of the
 * system property configuration storage and logic for simpler container definition.
 */
public class ContainerLoader {

  /** Loads the object configuration based on system properties. */
  static ObjectLoader loadConfiguration() {
    // Both flags are forced to "true" before any other property is read, overwriting any value
    // given on the command line; they are global JVM state seen by any later reader.
    System.setProperty("ibus.container.jdbc.pool.autoShutdown.disable", Boolean.toString(true));
    System.setProperty("ibus.connection.disconnectOnShutdown.disable", Boolean.toString(true));

    // Each required property goes through requireNotEmpty together with its own name, so a missing
    // value is reported against that property.
    String baseEnvironment = IBusUtils.requireNotEmpty(System.getProperty("ibus.envName"), "ibus.envName");
    String hostName = IBusUtils.requireNotEmpty(System.getProperty("ibus.hostName"), "ibus.hostName");
    String scenarioName = IBusUtils.requireNotEmpty(System.getProperty("ibus.scenarioName"), "ibus.scenarioName");
    // Defaults to "1" when unset; it stays a string because it is only concatenated into the
    // container name and bound as is.
    String containerNum = System.getProperty("ibus.containerNum", "1");
    String agentName = System.getProperty("ibus.container.agent.name.short");
    String containerName;
    String jvmName;

    // With an agent name, e.g. scenario "lab", containerNum "2", agent "ag", the container name is
    // "lab2_ag" and the JVM name appends "-" plus a unique string, so JVMs of the same agent
    // differ. Without one, ibus.jvmName becomes required and the JVM name equals the container
    // name, e.g. "lab-node1".
    if (!IBusUtils.isEmpty(agentName)) {
      containerName = scenarioName + containerNum + "_" + agentName;
      jvmName = containerName + "-" + IBusUtils.uniqueString();
    } else {
      containerName = scenarioName + "-" +
        IBusUtils.requireNotEmpty(System.getProperty("ibus.jvmName"), "ibus.jvmName");
      jvmName = containerName;
    }

    // The ObjectLoader environment is derived from the base environment and the JVM name rather
    // than used raw.
    String environment = IBusContainer.getManagementEnvironment(baseEnvironment, jvmName);
    return getObjectLoader(environment, hostName, agentName, scenarioName, containerName, jvmName, containerNum);
  }

  /** @return the loaded container */
  static SingleTenantIBusContainer getContainer(
    final ObjectLoader objectLoader, final ContainerStatusBuilder statusBuilder, final ContainerBuilder containerBuilder,
    final TenantConfigCache tenantConfigCache) {
    // Integer.getInteger falls back to the default when the property is unset or not a parseable
    // integer; the start timeout is in seconds, both log intervals in minutes.
    Duration startupTimeout = Duration.ofSeconds(
      Integer.getInteger("ibus.container.start.timeout", DockerIBusContainer.DEFAULT_START_TIMEOUT_SECONDS));
    Duration statusLogInterval = Duration.ofMinutes(
      Integer.getInteger("ibus.container.status.logInterval.minutes", DockerIBusContainer.DEFAULT_STATUS_LOG_INTERVAL_MINUTES));
    Duration statusLogIntervalNoChange = Duration.ofMinutes(
      Integer.getInteger("ibus.container.status.logInterval.noChange.minutes",
        DockerIBusContainer.DEFAULT_STATUS_LOG_INTERVAL_NO_CHANGE_MINUTES));

    return containerBuilder.buildContainer(objectLoader, statusBuilder, startupTimeout, statusLogInterval, statusLogIntervalNoChange, tenantConfigCache);
  }

  /**
   * Binds each naming value to its injection annotation; AgentName is bound only in the agent-name
   * scheme.
   */
  private static ObjectLoader getObjectLoader(String environment, String hostName, String agentName, String scenarioName,
      String containerName, String jvmName, String containerNum) {
    ObjectLoader objectLoader = ObjectLoader.init(environment);
    objectLoader.bindToAnnotation(HostName.class, hostName);
    objectLoader.bindToAnnotation(ScenarioName.class, scenarioName);
    objectLoader.bindToAnnotation(ContainerName.class, containerName);
    objectLoader.bindToAnnotation(JvmName.class, jvmName);
    objectLoader.bindToAnnotation(ContainerNum.class, containerNum);
    if (!IBusUtils.isEmpty(agentName)) {
      objectLoader.bindToAnnotation(AgentName.class, agentName);
    }
    return objectLoader;
  }

  // Builds the single tenant container from the loaded configuration.
  static class ContainerBuilder {
    /**
     * getContainer delegates to whichever ContainerBuilder it receives, so a caller can pass a
     * subclass that overrides this method.
     */
    SingleTenantIBusContainer buildContainer(
      final ObjectLoader objectLoader, final ContainerStatusBuilder statusBuilder,
      final Duration startupTimeout, final Duration statusLogInterval, final Duration statusLogIntervalNoChange,
      final TenantConfigCache tenantConfigCache) {
      return new SingleTenantIBusContainer(startupTimeout, objectLoader, statusBuilder, statusLogInterval, statusLogIntervalNoChange, 3, tenantConfigCache);
    }
  }
}
