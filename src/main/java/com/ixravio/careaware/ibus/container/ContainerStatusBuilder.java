package com.ixravio.careaware.ibus.container;

import com.ixravio.careaware.ibus.container.state.ContainerState;
import com.ixravio.careaware.ibus.container.state.LifecycleState;
import com.ixravio.careaware.ibus.container.state.ServiceGroupState;
import com.ixravio.careaware.ibus.container.state.ServiceInstanceState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

/**
 * Utility class used for getting the current status of a container.
 */
public class ContainerStatusBuilder {

  /**
   * @return a string representation of the container status
   */
  public String containerStatusToString(ContainerStatus containerStatus) {
    return containerStatus.toString();
  }

  /**
   * @return the IBus container status
   */
  public ContainerStatus generateContainerStatus(
    final boolean started, final String scenarioName, final String jvmName,
    final Map<String, DockerIBusContainer.TenantContainer> containersMap, final Map<String, Future<?>> startupFutures) {
    // Tenants that are starting but have no container entry come first, followed by one entry per
    // containersMap value.
    List<ContainerStatus.TenantContainerStatus> containers = new ArrayList<ContainerStatus.TenantContainerStatus>();
    // This one empty map instance is shared by every STARTING entry, so changing it would change
    // all of them.
    Map<String, List<LifecycleState>> serviceStatusMap = new HashMap<String, List<LifecycleState>>();

    // Cover any tenants that do not yet have their containers started, but are in some stage of starting
    // These would be listed as STARTING with an empty serviceStatusMap.
    containers.addAll(startupFutures.keySet()
      .stream()
      .filter(tenantShortName -> !containersMap.containsKey(tenantShortName))
      .map(tenantShortName -> new ContainerStatus.TenantContainerStatus(tenantShortName, ContainerStatus.Status.STARTING, 0, serviceStatusMap))
      .collect(Collectors.toList()));

    containers.addAll(containersMap.values()
      .stream()
      .map(container -> generateTenantStatus(container, startupFutures))
      .collect(Collectors.toList()));

    // Each status is counted once per tenant entry. Statuses without a Summary field only add to
    // total.
    Map<ContainerStatus.Status, Long> mapStatusCounts = containers.stream()
      .collect(Collectors.groupingBy(c -> c.status, Collectors.counting()));
    ContainerStatus.Summary summary = new ContainerStatus.Summary(
      containers.size(),
      mapStatusCounts.getOrDefault(ContainerStatus.Status.STARTING, 0L),
      mapStatusCounts.getOrDefault(ContainerStatus.Status.NOT_CONFIGURED, 0L),
      mapStatusCounts.getOrDefault(ContainerStatus.Status.STARTED, 0L),
      mapStatusCounts.getOrDefault(ContainerStatus.Status.STARTED_WITH_ERRORS, 0L),
      mapStatusCounts.getOrDefault(ContainerStatus.Status.FAILED, 0L)
    );

    return new ContainerStatus(started, jvmName, scenarioName, summary, containers);
  }

  private static ContainerStatus.TenantContainerStatus generateTenantStatus(
    DockerIBusContainer.TenantContainer container, Map<String, Future<?>> startupFutures) {
    Future<?> attemptingStart = container.getAttemptingStart();
    // With no container yet, the status is NOT_CONFIGURED unless a start is pending or the tenant
    // has failed.
    ContainerState containerState = container.getContainer() == null ? null : container.getContainer().getState();
    Future<?> future = startupFutures.get(container.getTenantShortName());

    ContainerStatus.Status status;
    // Build the "starting" status based on if there is a future to indicate that it was starting, or that there
    // is a container that we are attempting to start. In these cases we do not have container state information
    // to determine the actual status yet.
    if ((future != null && !future.isDone()) || (attemptingStart != null && !attemptingStart.isDone())) {
      status = ContainerStatus.Status.STARTING;
    } else if (container.isFailed()) {
      // A pending start takes precedence over a recorded failure, and a failure takes precedence
      // over the container state.
      status = ContainerStatus.Status.FAILED;
    } else if (containerState != null) {
      status = ContainerStatus.Status.toStatus(containerState.getState(), getNonRunningServiceCount(containerState));
    } else {
      status = ContainerStatus.Status.NOT_CONFIGURED;
    }

    // The count and the map come from the container state whatever the status is, so a FAILED
    // tenant can still report services.
    return new ContainerStatus.TenantContainerStatus(
      container.getTenantShortName(), status, getNonRunningServiceCount(containerState), getServiceStatusMap(containerState));
  }

  private static int getNonRunningServiceCount(ContainerState containerState) {
    if (containerState == null) {
      return 0;
    }
    // Standby instances are ignored. For example, 3 STARTED, 1 stopped standby and 1 stopped give
    // 1. toIntExact throws if the count exceeds int range.
    return Math.toIntExact(containerState.getGroups().stream()
      .map(ServiceGroupState::getInstances)
      .flatMap(Collection::stream)
      .filter(service -> !LifecycleState.STARTED.equals(service.getState()) && !service.isStandby())
      .count());
  }

  private static Map<String, List<LifecycleState>> getServiceStatusMap(ContainerState containerState) {
    if (containerState == null) {
      return Collections.<String, List<LifecycleState>>emptyMap();
    }
    return containerState.getGroups().stream()
      .map(ServiceGroupState::getInstances)
      .flatMap(Collection::stream)
      .collect(Collectors.groupingBy(ServiceInstanceState::getName,
        Collectors.mapping(ServiceInstanceState::getState, Collectors.toList())));
  }
}
