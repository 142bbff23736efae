package com.ixravio.careaware.ibus.container.state.qualifier;

import com.ixravio.careaware.datamodel.configuration.ConfigurationPath;
import com.ixravio.careaware.ibus.container.state.ContainerState;
import com.ixravio.careaware.ibus.container.state.LifecycleState;
import com.ixravio.careaware.ibus.container.state.ServiceGroupState;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.expression.AbstractQualifier;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A container state qualifier
 *
 */
public class ContainerStateQualifier extends AbstractQualifier<ContainerState> {

    /** The instance ID */
    private Set<String> instanceIDs;

    /** The container name */
    private Set<String> containerNames;

    /** The scenario name */
    private Set<String> scenarioNames;

    /** The container type */
    private Set<String> containerTypes;

    /** The lifecycle state */
    private Set<LifecycleState> states;

    /** The agent's short name */
    private Set<String> agentShortNames;

    /** The host name */
    private Set<String> hostNames;

    /** The container version */
    private Set<String> versions;

    /** The minimum used memory */
    private long minUsedMemory = Long.MIN_VALUE;

    /** The maximum used memory */
    private long maxUsedMemory = Long.MAX_VALUE;

    /** The minimum committed memory */
    private long minCommittedMemory = Long.MIN_VALUE;

    /** The maximum committed memory */
    private long maxCommittedMemory = Long.MAX_VALUE;

    /** The minimum maximum memory */
    private long minMaxMemory = Long.MIN_VALUE;

    /** The maximum maximum memory */
    private long maxMaxMemory = Long.MAX_VALUE;

    /** The minimum start time */
    private long minStartTime = Long.MIN_VALUE;

    /** The maximum start time */
    private long maxStartTime = Long.MAX_VALUE;

    /** The minimum start duration */
    private long minStartDuration = Long.MIN_VALUE;

    /** The maximum start duration */
    private long maxStartDuration = Long.MAX_VALUE;

    /** The minimum stop time */
    private long minStopTime = Long.MIN_VALUE;

    /** The maximum stop time */
    private long maxStopTime = Long.MAX_VALUE;

    /** The minimum stop duration */
    private long minStopDuration = Long.MIN_VALUE;

    /** The maximum stop duration */
    private long maxStopDuration = Long.MAX_VALUE;

    /** The groups */
    private Set<ServiceGroupState> groups;

    /** The paths */
    private Set<ConfigurationPath> paths;

    /** Create an empty qualifier */
    public ContainerStateQualifier() {
    }

    /**
     * @return the instance ID
     */
    public Set<String> getInstanceIDs() {
        // The set is returned through IBusUtils.unmodifiable rather than as the field itself, so
        // changes to the filter go through the setter and add methods.
        return IBusUtils.unmodifiable(this.instanceIDs);
    }

    /**
     * @return the container name
     */
    public Set<String> getContainerNames() {
        return IBusUtils.unmodifiable(this.containerNames);
    }

    /**
     * @return the scenario name
     */
    public Set<String> getScenarioNames() {
        return IBusUtils.unmodifiable(this.scenarioNames);
    }

    /**
     * @return the container type
     */
    public Set<String> getContainerTypes() {
        return IBusUtils.unmodifiable(this.containerTypes);
    }

    /**
     * @return the lifecycle state
     */
    public Set<LifecycleState> getStates() {
        return IBusUtils.unmodifiable(this.states);
    }

    /**
     * @return the agent short name
     */
    public Set<String> getAgentShortNames() {
        return IBusUtils.unmodifiable(this.agentShortNames);
    }

    /**
     * @return the host name
     */
    public Set<String> getHostNames() {
        return IBusUtils.unmodifiable(this.hostNames);
    }

    /**
     * @return the container version
     */
    public Set<String> getVersions() {
        return IBusUtils.unmodifiable(this.versions);
    }

    /**
     * @return the minimum used memory
     */
    public long getMinUsedMemory() {
        return this.minUsedMemory;
    }

    /**
     * @return the maximum used memory
     */
    public long getMaxUsedMemory() {
        return this.maxUsedMemory;
    }

    /**
     * @return the minimum committed memory
     */
    public long getMinCommittedMemory() {
        return this.minCommittedMemory;
    }

    /**
     * @return the maximum committed memory
     */
    public long getMaxCommittedMemory() {
        return this.maxCommittedMemory;
    }

    /**
     * @return the minimum maximum memory
     */
    public long getMinMaxMemory() {
        return this.minMaxMemory;
    }

    /**
     * @return the maximum maximum memory
     */
    public long getMaxMaxMemory() {
        return this.maxMaxMemory;
    }

    /**
     * @return the minimum start time in milliseconds since the epoch
     */
    public long getMinStartTimeMillis() {
        return this.minStartTime;
    }

    /**
     * @param unit The time unit in which to return the minimum start time
     *
     * @return the minimum start time in the given time unit
     */
    public long getMinStartTime(TimeUnit unit) {
        // TimeUnit.convert truncates toward zero when moving to a coarser unit, so 1999
        // milliseconds comes back as 1 in SECONDS. The unset default does not survive that either:
        // Long.MIN_VALUE in SECONDS becomes Long.MIN_VALUE / 1000. Use getMinStartTimeMillis to
        // tell whether the bound was set. Conversion to a finer unit saturates at Long.MIN_VALUE
        // or Long.MAX_VALUE instead of overflowing.
        return unit.convert(this.minStartTime, TimeUnit.MILLISECONDS);
    }

    /**
     * @return the maximum start time in milliseconds since the epoch
     */
    public long getMaxStartTimeMillis() {
        return this.maxStartTime;
    }

    /**
     * @param unit The time unit in which to return the maximum start time
     *
     * @return the maximum start time in the given time unit
     */
    public long getMaxStartTime(TimeUnit unit) {
        // Same conversion rules as getMinStartTime. The unset Long.MAX_VALUE becomes
        // Long.MAX_VALUE / 1000 in SECONDS, so test the millisecond getter to see whether the
        // bound is set.
        return unit.convert(this.maxStartTime, TimeUnit.MILLISECONDS);
    }

    /**
     * @return the minimum start duration in milliseconds
     */
    public long getMinStartDurationMillis() {
        return this.minStartDuration;
    }

    /**
     * @param unit The time unit in which to return the minimum start duration
     *
     * @return the minimum start duration in the given time unit
     */
    public long getMinStartDuration(TimeUnit unit) {
        // Same conversion rules as getMinStartTime: truncation toward zero into coarser units,
        // saturation into finer ones.
        return unit.convert(this.minStartDuration, TimeUnit.MILLISECONDS);
    }

    /**
     * @return the maximum start duration in milliseconds
     */
    public long getMaxStartDurationMillis() {
        return this.maxStartDuration;
    }

    /**
     * @param unit The time unit in which to return the maximum start duration
     *
     * @return the maximum start duration in the given time unit
     */
    public long getMaxStartDuration(TimeUnit unit) {
        // Same conversion rules as getMinStartTime; an unset maximum is only Long.MAX_VALUE in
        // MILLISECONDS or a finer unit.
        return unit.convert(this.maxStartDuration, TimeUnit.MILLISECONDS);
    }

    /**
     * @return the minimum stop time in milliseconds since the epoch
     */
    public long getMinStopTimeMillis() {
        return this.minStopTime;
    }

    /**
     * @param unit The time unit in which to return the minimum stop time
     *
     * @return the minimum stop time in the given time unit
     */
    public long getMinStopTime(TimeUnit unit) {
        // Same conversion rules as getMinStartTime; an unset minimum is only Long.MIN_VALUE in
        // MILLISECONDS or a finer unit.
        return unit.convert(this.minStopTime, TimeUnit.MILLISECONDS);
    }

    /**
     * @return the maximum stop time in milliseconds since the epoch
     */
    public long getMaxStopTimeMillis() {
        return this.maxStopTime;
    }

    /**
     * @param unit The time unit in which to return the maximum stop time
     *
     * @return the maximum stop time in the given time unit
     */
    public long getMaxStopTime(TimeUnit unit) {
        // Same conversion rules as getMinStartTime; an unset maximum is only Long.MAX_VALUE in
        // MILLISECONDS or a finer unit.
        return unit.convert(this.maxStopTime, TimeUnit.MILLISECONDS);
    }

    /**
     * @return the minimum stop duration in milliseconds
     */
    public long getMinStopDurationMillis() {
        return this.minStopDuration;
    }

    /**
     * @param unit The time unit in which to return the minimum stop duration
     *
     * @return the minimum stop duration in the given time unit
     */
    public long getMinStopDuration(TimeUnit unit) {
        // Same conversion rules as getMinStartTime: truncation toward zero into coarser units,
        // saturation into finer ones.
        return unit.convert(this.minStopDuration, TimeUnit.MILLISECONDS);
    }

    /**
     * @return the maximum stop duration in milliseconds
     */
    public long getMaxStopDurationMillis() {
        return this.maxStopDuration;
    }

    /**
     * @param unit The time unit in which to return the maximum stop duration
     *
     * @return the maximum stop duration in the given time unit
     */
    public long getMaxStopDuration(TimeUnit unit) {
        // Same conversion rules as getMinStartTime; an unset maximum is only Long.MAX_VALUE in
        // MILLISECONDS or a finer unit.
        return unit.convert(this.maxStopDuration, TimeUnit.MILLISECONDS);
    }

    /**
     * @return the groups
     */
    public Set<ServiceGroupState> getGroups() {
        return IBusUtils.unmodifiable(this.groups);
    }

    /**
     * @return the paths
     */
    public Set<ConfigurationPath> getPaths() {
        return IBusUtils.unmodifiable(this.paths);
    }

    /**
     * Set the instance IDs
     *
     * @param instanceIDs The instance IDs
     *
     * @return This qualifier
     */
    public ContainerStateQualifier instanceID(String... instanceIDs) {
        // A null array makes Arrays.asList throw NullPointerException before the Collection
        // overload runs. A call with no arguments passes an empty list.
        return instanceID(Arrays.asList(instanceIDs));
    }

    /**
     * Set the instance IDs
     *
     * @param instanceIDs The instance IDs
     *
     * @return This qualifier
     */
    public ContainerStateQualifier instanceID(Collection<String> instanceIDs) {
        // This replaces the field rather than merging into it; use addInstanceID to extend the
        // filter. The stored value comes from IBusUtils.copySetOrNullIfEmpty, and anything apply
        // finds empty there imposes no filter.
        this.instanceIDs = IBusUtils.copySetOrNullIfEmpty(instanceIDs);
        return this;
    }

    /**
     * Add the instance IDs
     *
     * @param instanceIDs The instance IDs
     *
     * @return This qualifier
     */
    public ContainerStateQualifier addInstanceID(String... instanceIDs) {
        // A null array makes Arrays.asList throw NullPointerException before the Collection
        // overload runs.
        return addInstanceID(Arrays.asList(instanceIDs));
    }

    /**
     * Add the instance IDs
     *
     * @param instanceIDs The instance IDs
     *
     * @return This qualifier
     */
    public ContainerStateQualifier addInstanceID(Collection<String> instanceIDs) {
        // The first add to an unset field goes through the setter, so addAll below only runs on a
        // set that the setter built. Once the field holds a set, a null argument is ignored and
        // the call returns this qualifier unchanged. addAll changes the held set in place.
        if (this.instanceIDs == null) {
            return instanceID(instanceIDs);
        }

        if (instanceIDs != null) {
            this.instanceIDs.addAll(instanceIDs);
        }

        return this;
    }

    /**
     * Set the container names
     *
     * @param containerNames The container names
     *
     * @return This qualifier
     */
    public ContainerStateQualifier containerName(String... containerNames) {
        return containerName(Arrays.asList(containerNames));
    }

    /**
     * Set the container names
     *
     * @param containerNames The container names
     *
     * @return This qualifier
     */
    public ContainerStateQualifier containerName(Collection<String> containerNames) {
        this.containerNames = IBusUtils.copySetOrNullIfEmpty(containerNames);
        return this;
    }

    /**
     * Add the container names
     *
     * @param containerNames The container names
     *
     * @return This qualifier
     */
    public ContainerStateQualifier addContainerName(String... containerNames) {
        return addContainerName(Arrays.asList(containerNames));
    }

    /**
     * Add the container names
     *
     * @param containerNames The container names
     *
     * @return This qualifier
     */
    public ContainerStateQualifier addContainerName(Collection<String> containerNames) {
        // Same pattern as addInstanceID: the setter handles an unset field, and a null argument is
        // ignored afterwards.
        if (this.containerNames == null) {
            return containerName(containerNames);
        }

        if (containerNames != null) {
            this.containerNames.addAll(containerNames);
        }

        return this;
    }

    /**
     * Set the scenario names
     *
     * @param scenarioNames The scenario names
     *
     * @return This qualifier
     */
    public ContainerStateQualifier scenarioName(String... scenarioNames) {
        return scenarioName(Arrays.asList(scenarioNames));
    }

    /**
     * Set the scenario names
     *
     * @param scenarioNames The scenario names
     *
     * @return This qualifier
     */
    public ContainerStateQualifier scenarioName(Collection<String> scenarioNames) {
        this.scenarioNames = IBusUtils.copySetOrNullIfEmpty(scenarioNames);
        return this;
    }

    /**
     * Add the scenario names
     *
     * @param scenarioNames The scenario names
     *
     * @return This qualifier
     */
    public ContainerStateQualifier addScenarioName(String... scenarioNames) {
        return addScenarioName(Arrays.asList(scenarioNames));
    }

    /**
     * Add the scenario names
     *
     * @param scenarioNames The scenario names
     *
     * @return This qualifier
     */
    public ContainerStateQualifier addScenarioName(Collection<String> scenarioNames) {
        // Same pattern as addInstanceID: the setter handles an unset field, and a null argument is
        // ignored afterwards.
        if (this.scenarioNames == null) {
            return scenarioName(scenarioNames);
        }

        if (scenarioNames != null) {
            this.scenarioNames.addAll(scenarioNames);
        }

        return this;
    }

    /**
     * Set the container types
     *
     * @param containerTypes The container types
     *
     * @return This qualifier
     */
    public ContainerStateQualifier containerType(String... containerTypes) {
        return containerType(Arrays.asList(containerTypes));
    }

    /**
     * Set the container types
     *
     * @param containerTypes The container types
     *
     * @return This qualifier
     */
    public ContainerStateQualifier containerType(Collection<String> containerTypes) {
        this.containerTypes = IBusUtils.copySetOrNullIfEmpty(containerTypes);
        return this;
    }

    /**
     * Add the container types
     *
     * @param containerTypes The container types
     *
     * @return This qualifier
     */
    public ContainerStateQualifier addContainerType(String... containerTypes) {
        return addContainerType(Arrays.asList(containerTypes));
    }

    /**
     * Add the container types
     *
     * @param containerTypes The container types
     *
     * @return This qualifier
     */
    public ContainerStateQualifier addContainerType(Collection<String> containerTypes) {
        // Same pattern as addInstanceID: the setter handles an unset field, and a null argument is
        // ignored afterwards.
        if (this.containerTypes == null) {
            return containerType(containerTypes);
        }

        if (containerTypes != null) {
            this.containerTypes.addAll(containerTypes);
        }

        return this;
    }

    /**
     * Set the states
     *
     * @param states The states
     *
     * @return This qualifier
     */
    public ContainerStateQualifier state(LifecycleState... states) {
        return state(Arrays.asList(states));
    }

    /**
     * Set the states
     *
     * @param states The states
     *
     * @return This qualifier
     */
    public ContainerStateQualifier state(Collection<LifecycleState> states) {
        this.states = IBusUtils.copySetOrNullIfEmpty(states);
        return this;
    }

    /**
     * Add the states
     *
     * @param states The states
     *
     * @return This qualifier
     */
    public ContainerStateQualifier addState(LifecycleState... states) {
        return addState(Arrays.asList(states));
    }

    /**
     * Add the states
     *
     * @param states The states
     *
     * @return This qualifier
     */
    public ContainerStateQualifier addState(Collection<LifecycleState> states) {
        // Same pattern as addInstanceID: the setter handles an unset field, and a null argument is
        // ignored afterwards.
        if (this.states == null) {
            return state(states);
        }

        if (states != null) {
            this.states.addAll(states);
        }

        return this;
    }

    /**
     * Set the agent short names
     *
     * @param agentShortNames The agent short names
     *
     * @return This qualifier
     */
    public ContainerStateQualifier agentShortName(String... agentShortNames) {
        return agentShortName(Arrays.asList(agentShortNames));
    }

    /**
     * Set the agent short names
     *
     * @param agentShortNames The agent short names
     *
     * @return This qualifier
     */
    public ContainerStateQualifier agentShortName(Collection<String> agentShortNames) {
        this.agentShortNames = IBusUtils.copySetOrNullIfEmpty(agentShortNames);
        return this;
    }

    /**
     * Add the agent short names
     *
     * @param agentShortNames The agent short names
     *
     * @return This qualifier
     */
    public ContainerStateQualifier addAgentShortName(String... agentShortNames) {
        return addAgentShortName(Arrays.asList(agentShortNames));
    }

    /**
     * Add the agent short names
     *
     * @param agentShortNames The agent short names
     *
     * @return This qualifier
     */
    public ContainerStateQualifier addAgentShortName(Collection<String> agentShortNames) {
        // Same pattern as addInstanceID: the setter handles an unset field, and a null argument is
        // ignored afterwards.
        if (this.agentShortNames == null) {
            return agentShortName(agentShortNames);
        }

        if (agentShortNames != null) {
            this.agentShortNames.addAll(agentShortNames);
        }

        return this;
    }

    /**
     * Set the host names
     *
     * @param hostNames The host names
     *
     * @return This qualifier
     */
    public ContainerStateQualifier hostName(String... hostNames) {
        return hostName(Arrays.asList(hostNames));
    }

    /**
     * Set the host names
     *
     * @param hostNames The host names
     *
     * @return This qualifier
     */
    public ContainerStateQualifier hostName(Collection<String> hostNames) {
        this.hostNames = IBusUtils.copySetOrNullIfEmpty(hostNames);
        return this;
    }

    /**
     * Add the host names
     *
     * @param hostNames The host names
     *
     * @return This qualifier
     */
    public ContainerStateQualifier addHostName(String... hostNames) {
        return addHostName(Arrays.asList(hostNames));
    }

    /**
     * Add the host names
     *
     * @param hostNames The host names
     *
     * @return This qualifier
     */
    public ContainerStateQualifier addHostName(Collection<String> hostNames) {
        // Same pattern as addInstanceID: the setter handles an unset field, and a null argument is
        // ignored afterwards.
        if (this.hostNames == null) {
            return hostName(hostNames);
        }

        if (hostNames != null) {
            this.hostNames.addAll(hostNames);
        }

        return this;
    }

    /**
     * Set the version numbers
     *
     * @param versions The version numbers
     *
     * @return This qualifier
     */
    public ContainerStateQualifier version(String... versions) {
        return version(Arrays.asList(versions));
    }

    /**
     * Set the version numbers
     *
     * @param versions The version numbers
     *
     * @return This qualifier
     */
    public ContainerStateQualifier version(Collection<String> versions) {
        this.versions = IBusUtils.copySetOrNullIfEmpty(versions);
        return this;
    }

    /**
     * Add the version numbers
     *
     * @param versions The version numbers
     *
     * @return This qualifier
     */
    public ContainerStateQualifier addVersion(String... versions) {
        return addVersion(Arrays.asList(versions));
    }

    /**
     * Add the version numbers
     *
     * @param versions The version numbers
     *
     * @return This qualifier
     */
    public ContainerStateQualifier addVersion(Collection<String> versions) {
        // Same pattern as addInstanceID: the setter handles an unset field, and a null argument is
        // ignored afterwards.
        if (this.versions == null) {
            return version(versions);
        }

        if (versions != null) {
            this.versions.addAll(versions);
        }

        return this;
    }

    /**
     * @param minUsedMemory The minimum used memory to set
     *
     * @return This qualifier
     */
    public ContainerStateQualifier minUsedMemory(long minUsedMemory) {
        // The value is stored as given, with no check against maxUsedMemory. The unset default is
        // Long.MIN_VALUE.
        this.minUsedMemory = minUsedMemory;
        return this;
    }

    /**
     * @param maxUsedMemory The maximum used memory to set
     *
     * @return This qualifier
     */
    public ContainerStateQualifier maxUsedMemory(long maxUsedMemory) {
        // The value is stored as given, with no check against minUsedMemory. The unset default is
        // Long.MAX_VALUE.
        this.maxUsedMemory = maxUsedMemory;
        return this;
    }

    /**
     * @param minCommittedMemory The minimum committed memory to set
     *
     * @return This qualifier
     */
    public ContainerStateQualifier minCommittedMemory(long minCommittedMemory) {
        this.minCommittedMemory = minCommittedMemory;
        return this;
    }

    /**
     * @param maxCommittedMemory The maximum committed memory to set
     *
     * @return This qualifier
     */
    public ContainerStateQualifier maxCommittedMemory(long maxCommittedMemory) {
        this.maxCommittedMemory = maxCommittedMemory;
        return this;
    }

    /**
     * @param minMaxMemory The minimum maximum memory to set
     *
     * @return This qualifier
     */
    public ContainerStateQualifier minMaxMemory(long minMaxMemory) {
        this.minMaxMemory = minMaxMemory;
        return this;
    }

    /**
     * @param maxMaxMemory The maximum maximum memory to set
     *
     * @return This qualifier
     */
    public ContainerStateQualifier maxMaxMemory(long maxMaxMemory) {
        this.maxMaxMemory = maxMaxMemory;
        return this;
    }

    /**
     * @param minStartTime The minimum start time to set in milliseconds since the epoch
     *
     * @return This qualifier
     */
    public ContainerStateQualifier minStartTimeMillis(long minStartTime) {
        // The bound is stored only in milliseconds since the epoch and compared in apply against
        // getStartTimeMillis. The TimeUnit getter converts from this unit.
        this.minStartTime = minStartTime;
        return this;
    }

    /**
     * @param maxStartTime The maximum start time to set in milliseconds since the epoch
     *
     * @return This qualifier
     */
    public ContainerStateQualifier maxStartTimeMillis(long maxStartTime) {
        this.maxStartTime = maxStartTime;
        return this;
    }

    /**
     * @param minStartDuration The minimum start duration to set in milliseconds
     *
     * @return This qualifier
     */
    public ContainerStateQualifier minStartDurationMillis(long minStartDuration) {
        // This is compared in apply against getStartDurationMillis, so it must be given in
        // milliseconds.
        this.minStartDuration = minStartDuration;
        return this;
    }

    /**
     * @param maxStartDuration The maximum start duration to set in milliseconds
     *
     * @return This qualifier
     */
    public ContainerStateQualifier maxStartDurationMillis(long maxStartDuration) {
        this.maxStartDuration = maxStartDuration;
        return this;
    }

    /**
     * @param minStopTime The minimum stop time to set in milliseconds since the epoch
     *
     * @return This qualifier
     */
    public ContainerStateQualifier minStopTimeMillis(long minStopTime) {
        // The bound is stored only in milliseconds since the epoch and compared in apply against
        // getStopTimeMillis.
        this.minStopTime = minStopTime;
        return this;
    }

    /**
     * @param maxStopTime The maximum stop time to set in milliseconds since the epoch
     *
     * @return This qualifier
     */
    public ContainerStateQualifier maxStopTimeMillis(long maxStopTime) {
        this.maxStopTime = maxStopTime;
        return this;
    }

    /**
     * @param minStopDuration The minimum stop duration to set in milliseconds
     *
     * @return This qualifier
     */
    public ContainerStateQualifier minStopDurationMillis(long minStopDuration) {
        // This is compared in apply against getStopDurationMillis, so it must be given in
        // milliseconds.
        this.minStopDuration = minStopDuration;
        return this;
    }

    /**
     * @param maxStopDuration The maximum stop duration to set in milliseconds
     *
     * @return This qualifier
     */
    public ContainerStateQualifier maxStopDurationMillis(long maxStopDuration) {
        this.maxStopDuration = maxStopDuration;
        return this;
    }

    /**
     * Set the service groups
     *
     * @param groups The service groups
     *
     * @return This qualifier
     */
    public ContainerStateQualifier groups(ServiceGroupState... groups) {
        return groups(Arrays.asList(groups));
    }

    /**
     * Set the service groups
     *
     * @param groups The service groups
     *
     * @return This qualifier
     */
    public ContainerStateQualifier groups(Collection<ServiceGroupState> groups) {
        this.groups = IBusUtils.copySetOrNullIfEmpty(groups);
        return this;
    }

    /**
     * Add the service groups
     *
     * @param groups The service groups
     *
     * @return This qualifier
     */
    public ContainerStateQualifier addGroups(ServiceGroupState... groups) {
        return addGroups(Arrays.asList(groups));
    }

    /**
     * Add the service groups
     *
     * @param groups The service groups
     *
     * @return This qualifier
     */
    public ContainerStateQualifier addGroups(Collection<ServiceGroupState> groups) {
        // Same pattern as addInstanceID: the setter handles an unset field, and a null argument is
        // ignored afterwards.
        if (this.groups == null) {
            return groups(groups);
        }

        if (groups != null) {
            this.groups.addAll(groups);
        }

        return this;
    }

    /**
     * Set the paths
     *
     * @param paths The paths
     *
     * @return This qualifier
     */
    public ContainerStateQualifier paths(ConfigurationPath... paths) {
        return paths(Arrays.asList(paths));
    }

    /**
     * Set the paths
     *
     * @param paths The paths
     *
     * @return This qualifier
     */
    public ContainerStateQualifier paths(Collection<ConfigurationPath> paths) {
        this.paths = IBusUtils.copySetOrNullIfEmpty(paths);
        return this;
    }

    /**
     * Add the paths
     *
     * @param paths The paths
     *
     * @return This qualifier
     */
    public ContainerStateQualifier addPaths(ConfigurationPath... paths) {
        return addPaths(Arrays.asList(paths));
    }

    /**
     * Add the paths
     *
     * @param paths The paths
     *
     * @return This qualifier
     */
    public ContainerStateQualifier addPaths(Collection<ConfigurationPath> paths) {
        // Same pattern as addInstanceID: the setter handles an unset field, and a null argument is
        // ignored afterwards.
        if (this.paths == null) {
            return paths(paths);
        }

        if (paths != null) {
            this.paths.addAll(paths);
        }

        return this;
    }

    @Override
    public boolean apply(ContainerState containerState) {
        // A null state never matches, whatever filters are set.
        if (containerState == null) {
            return false;
        }

        // A set filter is skipped when IBusUtils.isEmpty reports it empty. A non-empty set accepts
        // a state whose value equals any one of its members. Separate filters must all pass, and
        // the first one that fails returns false.
        if (!IBusUtils.isEmpty(this.instanceIDs) && !this.instanceIDs.contains(containerState.getInstanceID())) {
            return false;
        }

        if (!IBusUtils.isEmpty(this.containerNames) && !this.containerNames.contains(containerState.getContainerName())) {
            return false;
        }

        if (!IBusUtils.isEmpty(this.scenarioNames) && !this.scenarioNames.contains(containerState.getScenarioName())) {
            return false;
        }

        if (!IBusUtils.isEmpty(this.containerTypes) && !this.containerTypes.contains(containerState.getContainerType())) {
            return false;
        }

        if (!IBusUtils.isEmpty(this.states) && !this.states.contains(containerState.getState())) {
            return false;
        }

        if (!IBusUtils.isEmpty(this.agentShortNames) && !this.agentShortNames.contains(containerState.getAgentShortName())) {
            return false;
        }

        if (!IBusUtils.isEmpty(this.hostNames) && !this.hostNames.contains(containerState.getHostName())) {
            return false;
        }

        if (!IBusUtils.isEmpty(this.versions) && !this.versions.contains(containerState.getVersion())) {
            return false;
        }

        // Every range check here is inclusive at both ends, so a state whose used memory equals
        // minUsedMemory or maxUsedMemory still passes. No long can fall below Long.MIN_VALUE or
        // rise above Long.MAX_VALUE, so an unset bound filters nothing. No check keeps a minimum
        // at or below its maximum. With minUsedMemory 200 and maxUsedMemory 100, every state fails
        // one of the two tests.
        if (containerState.getUsedMemory() < this.minUsedMemory) {
            return false;
        }

        if (containerState.getUsedMemory() > this.maxUsedMemory) {
            return false;
        }

        if (containerState.getCommittedMemory() < this.minCommittedMemory) {
            return false;
        }

        if (containerState.getCommittedMemory() > this.maxCommittedMemory) {
            return false;
        }

        if (containerState.getMaxMemory() < this.minMaxMemory) {
            return false;
        }

        if (containerState.getMaxMemory() > this.maxMaxMemory) {
            return false;
        }

        if (containerState.getStartTimeMillis() < this.minStartTime) {
            return false;
        }

        if (containerState.getStartTimeMillis() > this.maxStartTime) {
            return false;
        }

        if (containerState.getStartDurationMillis() < this.minStartDuration) {
            return false;
        }

        if (containerState.getStartDurationMillis() > this.maxStartDuration) {
            return false;
        }

        if (containerState.getStopTimeMillis() < this.minStopTime) {
            return false;
        }

        if (containerState.getStopTimeMillis() > this.maxStopTime) {
            return false;
        }

        if (containerState.getStopDurationMillis() < this.minStopDuration) {
            return false;
        }

        if (containerState.getStopDurationMillis() > this.maxStopDuration) {
            return false;
        }

        // Groups and paths are tested with containsAny against the collections the state returns,
        // not with contains on one value as the filters above are.
        if (!IBusUtils.isEmpty(this.groups) && !containsAny(this.groups, containerState.getGroups())) {
            return false;
        }

        if (!IBusUtils.isEmpty(this.paths) && !containsAny(this.paths, containerState.getPaths())) {
            return false;
        }

        return true;
    }

    @Override
    public ContainerStateQualifier copy() {
        // The copy is rebuilt through the public setters, so its set fields take the form those
        // setters produce. Any field added to this class must also be added here, in equals,
        // hashCode and toString, or copies will differ from the original.
        return new ContainerStateQualifier().instanceID(this.instanceIDs).containerName(this.containerNames)
                .scenarioName(this.scenarioNames).containerType(this.containerTypes).state(this.states)
                .agentShortName(this.agentShortNames).hostName(this.hostNames).version(this.versions)
                .minUsedMemory(this.minUsedMemory).maxUsedMemory(this.maxUsedMemory).minCommittedMemory(this.minCommittedMemory)
                .maxCommittedMemory(this.maxCommittedMemory).minMaxMemory(this.minMaxMemory).maxMaxMemory(this.maxMaxMemory)
                .minStartTimeMillis(this.minStartTime).maxStartTimeMillis(this.maxStartTime)
                .minStartDurationMillis(this.minStartDuration).maxStartDurationMillis(this.maxStartDuration)
                .minStopTimeMillis(this.minStopTime).maxStopTimeMillis(this.maxStopTime)
                .minStopDurationMillis(this.minStopDuration).maxStopDurationMillis(this.maxStopDuration).groups(this.groups)
                .paths(this.paths);
    }

    @Override
    public String toString() {
        // Unset bounds print as Long.MIN_VALUE or Long.MAX_VALUE, that is -9223372036854775808 and
        // 9223372036854775807. Set filters print as their stored value.
        return "ContainerStateQualifier [instanceIDs=" + this.instanceIDs + ", containerNames=" + this.containerNames
                + ", scenarioNames=" + this.scenarioNames + ", containerTypes=" + this.containerTypes + ", states=" + this.states
                + ", agentShortNames=" + this.agentShortNames + ", hostNames=" + this.hostNames + ", versions=" + this.versions
                + ", minUsedMemory=" + this.minUsedMemory + ", maxUsedMemory=" + this.maxUsedMemory + ", minCommittedMemory="
                + this.minCommittedMemory + ", maxCommittedMemory=" + this.maxCommittedMemory + ", minMaxMemory=" + this.minMaxMemory
                + ", maxMaxMemory=" + this.maxMaxMemory + ", minStartTime=" + this.minStartTime + ", maxStartTime=" + this.maxStartTime
                + ", minStartDuration=" + this.minStartDuration + ", maxStartDuration=" + this.maxStartDuration + ", minStopTime="
                + this.minStopTime + ", maxStopTime=" + this.maxStopTime + ", minStopDuration=" + this.minStopDuration
                + ", maxStopDuration=" + this.maxStopDuration + ", groups=" + this.groups + ", paths=" + this.paths + "]";
    }

    @Override
    public int hashCode() {
        // The long bounds are boxed into the array. This list must name the same fields as equals,
        // or two equal qualifiers could hash differently.
        return IBusUtils.hashCode(new Object[]{this.instanceIDs, this.containerNames, this.scenarioNames, this.containerTypes, this.states,
                this.agentShortNames, this.hostNames, this.versions, this.minUsedMemory, this.maxUsedMemory, this.minCommittedMemory,
                this.maxCommittedMemory, this.minMaxMemory, this.maxMaxMemory, this.minStartTime, this.maxStartTime,
                this.minStartDuration, this.maxStartDuration, this.minStopTime, this.maxStopTime, this.minStopDuration,
                this.maxStopDuration, this.groups, this.paths});
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        // This uses getClass rather than instanceof, so a subclass instance never equals a
        // ContainerStateQualifier even when every field matches.
        if ((object == null) || (getClass() != object.getClass())) {
            return false;
        }

        ContainerStateQualifier o = (ContainerStateQualifier)object;
        // Each field is compared as stored; the list must stay in step with hashCode and copy.
        return IBusUtils.equal(this.instanceIDs, o.instanceIDs) && IBusUtils.equal(this.containerNames, o.containerNames)
                && IBusUtils.equal(this.scenarioNames, o.scenarioNames) && IBusUtils.equal(this.containerTypes, o.containerTypes)
                && IBusUtils.equal(this.states, o.states) && IBusUtils.equal(this.agentShortNames, o.agentShortNames)
                && IBusUtils.equal(this.hostNames, o.hostNames) && IBusUtils.equal(this.versions, o.versions)
                && IBusUtils.equal(this.minUsedMemory, o.minUsedMemory) && IBusUtils.equal(this.maxUsedMemory, o.maxUsedMemory)
                && IBusUtils.equal(this.minCommittedMemory, o.minCommittedMemory)
                && IBusUtils.equal(this.maxCommittedMemory, o.maxCommittedMemory) && IBusUtils.equal(this.minMaxMemory, o.minMaxMemory)
                && IBusUtils.equal(this.maxMaxMemory, o.maxMaxMemory) && IBusUtils.equal(this.minStartTime, o.minStartTime)
                && IBusUtils.equal(this.maxStartTime, o.maxStartTime) && IBusUtils.equal(this.minStartDuration, o.minStartDuration)
                && IBusUtils.equal(this.maxStartDuration, o.maxStartDuration) && IBusUtils.equal(this.minStopTime, o.minStopTime)
                && IBusUtils.equal(this.maxStopTime, o.maxStopTime) && IBusUtils.equal(this.minStopDuration, o.minStopDuration)
                && IBusUtils.equal(this.maxStopDuration, o.maxStopDuration) && IBusUtils.equal(this.groups, o.groups)
                && IBusUtils.equal(this.paths, o.paths);
    }
}
