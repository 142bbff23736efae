/*
 * Value types describing a container's startup status: a top-level record holding per-tenant
 * entries and a Summary of counts per status, plus the Status enum. Status.toStatus turns a
 * tenant's lifecycle state and its count of non-running services into a Status. Every type here
 * defines equals and hashCode over all of its fields through IBusUtils helpers, so snapshots
 * compare by value.
 */
package com.ixravio.careaware.ibus.container;

import com.ixravio.careaware.ibus.container.state.LifecycleState;
import com.ixravio.careaware.ibus.core.IBusUtils;

import java.util.List;
import java.util.Map;

/** The current status and summary of this container across all IBus services. */
public class ContainerStatus {
  public final boolean started;
  public final String jvmName;
  public final String scenarioName;
  public final Summary summary;
  /**
   * Stored as given without a copy, so later changes to the passed list show through this field.
   */
  public final List<TenantContainerStatus> iBusContainers;

  public ContainerStatus(boolean started, String jvmName, String scenarioName, Summary summary, List<TenantContainerStatus> containers) {
    this.started = started;
    this.jvmName = jvmName;
    this.scenarioName = scenarioName;
    this.summary = summary;
    this.iBusContainers = containers;
  }

  @Override
  public String toString() {
    // started is left out of the text form even though equals and hashCode include it.
    return "ContainerStatus{" +
      "jvmName=\'" + jvmName + '\'' +
      ", scenarioName=\'" + scenarioName + '\'' +
      ", iBusContainers=" + iBusContainers +
      ", summary=" + summary +
      '}';
  }

  @Override
  public int hashCode() {
    // Uses the same five fields as equals, keeping the equals/hashCode contract.
    return IBusUtils.hashCode(started, jvmName, scenarioName, summary, iBusContainers);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Comparing getClass instead of using instanceof means a subclass instance is never equal to a
    // plain ContainerStatus.
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }

    final ContainerStatus that = (ContainerStatus) obj;

    return (started == that.started) &&
      IBusUtils.equal(jvmName, that.jvmName) &&
      IBusUtils.equal(scenarioName, that.scenarioName) &&
      IBusUtils.equal(summary, that.summary) &&
      IBusUtils.equal(iBusContainers, that.iBusContainers);
  }

  /**
   * Summary of the number of containers in each state
   */
  public static class Summary {
    /**
     * total counts every tenant entry, but there is no count for NOT_CREATED or STOPPED, so in the
     * builder those tenants show up only in total and the five counts can sum to less than it.
     */
    public final long total;
    public final long starting;
    public final long notConfigured;
    public final long startedSuccessfully;
    public final long startedWithErrors;
    public final long failed;

    public Summary(long total, long starting, long notConfigured, long startedSuccessfully, long startedWithErrors, long failed) {
      this.total = total;
      this.starting = starting;
      this.notConfigured = notConfigured;
      this.startedSuccessfully = startedSuccessfully;
      this.startedWithErrors = startedWithErrors;
      this.failed = failed;
    }

    @Override
    public String toString() {
      return "Summary{" +
        "total=" + total +
        ", starting=" + starting +
        ", notConfigured=" + notConfigured +
        ", startedSuccessfully=" + startedSuccessfully +
        ", startedWithErrors=" + startedWithErrors +
        ", failed=" + failed +
        '}';
    }

    @Override
    public int hashCode() {
      return IBusUtils.hashCode(total, starting, notConfigured, startedSuccessfully, startedWithErrors, failed);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null || getClass() != obj.getClass()) {
        return false;
      }

      final Summary that = (Summary) obj;

      // All six counts must match; two summaries with equal totals but a different spread across
      // states are unequal.
      return (total == that.total) &&
        (starting == that.starting) &&
        (notConfigured == that.notConfigured) &&
        (startedSuccessfully == that.startedSuccessfully) &&
        (startedWithErrors == that.startedWithErrors) &&
        (failed == that.failed);
    }
  }

  /**
   * The current status for a single tenant of the container. The status is the most important
   * distilled information about the current state for simpler readability, while the
   * serviceStatusMap allows for more details about the current state of the tenant.
   */
  public static class TenantContainerStatus {
    public final String tenantShortName;
    public final ContainerStatus.Status status;
    /**
     * Boxed Integer taken from the constructor's serviceCount parameter; the builder counts
     * instances that are neither STARTED nor standby.
     */
    public final Integer nonRunningServiceCount;
    /**
     * Keys are service names, each mapped to the lifecycle states of all instances with that name;
     * the builder passes an empty map when no container state exists.
     */
    public final Map<String, List<LifecycleState>> serviceStatusMap;

    public TenantContainerStatus(
      String tenantShortName, Status status, Integer serviceCount,
      Map<String, List<LifecycleState>> serviceStatusMap) {
      this.tenantShortName = tenantShortName;
      this.status = status;
      this.nonRunningServiceCount = serviceCount;
      this.serviceStatusMap = serviceStatusMap;
    }

    @Override
    public String toString() {
      return "TenantContainerStatus{" +
        "tenantShortName=\'" + tenantShortName + '\'' +
        ", status=" + status +
        ", nonRunningServiceCount=" + nonRunningServiceCount +
        ", serviceStatusMap=" + serviceStatusMap +
        '}';
    }

    @Override
    public int hashCode() {
      return IBusUtils.hashCode(tenantShortName, status, nonRunningServiceCount, serviceStatusMap);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null || getClass() != obj.getClass()) {
        return false;
      }

      final TenantContainerStatus that = (TenantContainerStatus) obj;

      return IBusUtils.equal(tenantShortName, that.tenantShortName) &&
        IBusUtils.equal(status, that.status) &&
        IBusUtils.equal(nonRunningServiceCount, that.nonRunningServiceCount) &&
        IBusUtils.equal(serviceStatusMap, that.serviceStatusMap);
    }
  }

  /**
   * Status of the tenant state
   */
  public enum Status {
    /**
     * toStatus only ever yields NOT_CREATED, STOPPED, STARTED or STARTED_WITH_ERRORS; STARTING,
     * FAILED and NOT_CONFIGURED are assigned directly, e.g. STARTING while a tenant's start future
     * is still running.
     */
    STARTING,
    FAILED,
    NOT_CONFIGURED,
    NOT_CREATED,
    STOPPED,
    STARTED,
    STARTED_WITH_ERRORS;

    /**
     * Converts lifecycle state information into summary status information for the container
     */
    public static Status toStatus(LifecycleState lifecycleState, Integer nonRunningServiceCount) {
      // Switching on a null lifecycleState throws NullPointerException, as does unboxing a null
      // count in the STARTED case.
      switch (lifecycleState) {
        case NOT_CREATED:
          return NOT_CREATED;
        case STOPPED:
          return STOPPED;
        case STARTED:
          // Example: STARTED with 2 non-running services gives STARTED_WITH_ERRORS, while STARTED
          // with 0 gives STARTED.
          if (nonRunningServiceCount > 0) {
            return STARTED_WITH_ERRORS;
          }
          return STARTED;
        default:
          // Any lifecycle state other than the three listed yields null rather than a Status.
          return null;
      }
    }
  }
}
