package com.ixravio.careaware.ibus.container.state.qualifier;

import com.ixravio.careaware.datamodel.configuration.ConfigurationPath;
import com.ixravio.careaware.ibus.container.state.LifecycleState;
import com.ixravio.careaware.ibus.container.state.ServiceInstanceState;
import com.ixravio.careaware.ibus.container.state.StatusMessage;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.expression.AbstractQualifier;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * An implementation of {@link Qualifier} that identifies {@link ServiceInstanceState service instance states}.
 * 
 */
public class ServiceInstanceStateQualifier extends AbstractQualifier<ServiceInstanceState> {

    /**
     * Each criterion set is either null or filled by a setter or add call. A null or empty set
     * places no constraint in apply.
     */
    private Set<String> instanceIDs;
    private Set<String> names;
    private Set<String> instanceNumbers;
    private Set<LifecycleState> states;
    private Set<StatusMessage> status;
    private Set<Boolean> standbys;
    /**
     * The long bounds default to Long.MIN_VALUE and Long.MAX_VALUE, so every value passes until a
     * bound is set. Bounds are in milliseconds and are inclusive at both ends.
     */
    private long minStartTime = Long.MIN_VALUE;
    private long maxStartTime = Long.MAX_VALUE;
    private long minStartDuration = Long.MIN_VALUE;
    private long maxStartDuration = Long.MAX_VALUE;
    private long minStopTime = Long.MIN_VALUE;
    private long maxStopTime = Long.MAX_VALUE;
    private long minStopDuration = Long.MIN_VALUE;
    private long maxStopDuration = Long.MAX_VALUE;
    private Set<ConfigurationPath> paths;

    /**
     * @return the instance IDs qualified by this qualifier
     */
    public Set<String> getInstanceIDs() {
        // Callers get the set through IBusUtils.unmodifiable, so changes are meant to go through
        // the setters and add methods.
        return IBusUtils.unmodifiable(instanceIDs);
    }

    /**
     * @return the names qualified by this qualifier
     */
    public Set<String> getNames() {
        return IBusUtils.unmodifiable(names);
    }

    /**
     * @return the instance numbers qualified by this qualifier
     */
    public Set<String> getInstanceNumbers() {
        return IBusUtils.unmodifiable(instanceNumbers);
    }

    /**
     * @return the lifecycle states qualified by this qualifier
     */
    public Set<LifecycleState> getStates() {
        return IBusUtils.unmodifiable(states);
    }

    /**
     * @return the status messages qualified by this qualifier
     */
    public Set<StatusMessage> getStatus() {
        return IBusUtils.unmodifiable(status);
    }

    /**
     * @return the standby states qualified by this qualifier
     */
    public Set<Boolean> getStandbys() {
        return IBusUtils.unmodifiable(standbys);
    }

    /**
     * @return the min start time specified by this qualifier
     */
    public long getMinStartTimeMillis() {
        return minStartTime;
    }

    /**
     * Get the minimum start time qualified by this qualifier, converted to the desired time unit.
     * 
     * @param unit
     *            the time unit
     * @return the min start time specified by this qualifier
     */
    public long getMinStartTime(TimeUnit unit) {
        // TimeUnit.convert truncates toward zero when going to a coarser unit and clamps to
        // Long.MIN_VALUE or Long.MAX_VALUE on overflow. A bound of 1500 ms reads as 1 in SECONDS,
        // and the default Long.MIN_VALUE stays Long.MIN_VALUE in NANOSECONDS.
        return unit.convert(minStartTime, TimeUnit.MILLISECONDS);
    }

    /**
     * @return the max start time specified by this qualifier
     */
    public long getMaxStartTimeMillis() {
        return maxStartTime;
    }

    /**
     * Get the maximum start time qualified by this qualifier, converted to the desired time unit.
     * 
     * @param unit
     *            the time unit
     * @return the max start time specified by this qualifier
     */
    public long getMaxStartTime(TimeUnit unit) {
        // In MICROSECONDS or NANOSECONDS the default Long.MAX_VALUE clamps and stays
        // Long.MAX_VALUE. In SECONDS it becomes Long.MAX_VALUE / 1000, so use the millisecond
        // getter to tell whether the bound was ever set.
        return unit.convert(maxStartTime, TimeUnit.MILLISECONDS);
    }

    /**
     * @return the min start duration specified by this qualifier
     */
    public long getMinStartDurationMillis() {
        return minStartDuration;
    }

    /**
     * Get the minimum start duration qualified by this qualifier, converted to the desired time unit.
     * 
     * @param unit
     *            the time unit
     * @return the min start duration specified by this qualifier
     */
    public long getMinStartDuration(TimeUnit unit) {
        // Converted the same way: truncated toward zero into coarser units and clamped on overflow
        // into finer ones.
        return unit.convert(minStartDuration, TimeUnit.MILLISECONDS);
    }

    /**
     * @return the max start duration specified by this qualifier
     */
    public long getMaxStartDurationMillis() {
        return maxStartDuration;
    }

    /**
     * Get the maximum start duration qualified by this qualifier, converted to the desired time unit.
     * 
     * @param unit
     *            the time unit
     * @return the max start duration specified by this qualifier
     */
    public long getMaxStartDuration(TimeUnit unit) {
        // Converted the same way: truncated toward zero into coarser units and clamped on overflow
        // into finer ones.
        return unit.convert(maxStartDuration, TimeUnit.MILLISECONDS);
    }

    /**
     * @return the min stop time specified by this qualifier
     */
    public long getMinStopTimeMillis() {
        return minStopTime;
    }

    /**
     * Get the minimum stop time qualified by this qualifier, converted to the desired time unit.
     * 
     * @param unit
     *            the time unit
     * @return the min stop time specified by this qualifier
     */
    public long getMinStopTime(TimeUnit unit) {
        // Converted the same way: 2999 ms reads as 2 in SECONDS.
        return unit.convert(minStopTime, TimeUnit.MILLISECONDS);
    }

    /**
     * @return the max stop time specified by this qualifier
     */
    public long getMaxStopTimeMillis() {
        return maxStopTime;
    }

    /**
     * Get the maximum stop time qualified by this qualifier, converted to the desired time unit.
     * 
     * @param unit
     *            the time unit
     * @return the max stop time specified by this qualifier
     */
    public long getMaxStopTime(TimeUnit unit) {
        // Converted the same way: the default bound is only preserved as Long.MAX_VALUE in
        // MILLISECONDS or finer units.
        return unit.convert(maxStopTime, TimeUnit.MILLISECONDS);
    }

    /**
     * @return the min stop duration specified by this qualifier
     */
    public long getMinStopDurationMillis() {
        return minStopDuration;
    }

    /**
     * Get the minimum stop duration qualified by this qualifier, converted to the desired time unit.
     * 
     * @param unit
     *            the time unit
     * @return the min stop duration specified by this qualifier
     */
    public long getMinStopDuration(TimeUnit unit) {
        // Converted the same way: truncated into coarser units and clamped on overflow.
        return unit.convert(minStopDuration, TimeUnit.MILLISECONDS);
    }

    /**
     * @return the max stop duration specified by this qualifier
     */
    public long getMaxStopDurationMillis() {
        return maxStopDuration;
    }

    /**
     * Get the maximum stop duration qualified by this qualifier, converted to the desired time unit.
     * 
     * @param unit
     *            the time unit
     * @return the max stop duration specified by this qualifier
     */
    public long getMaxStopDuration(TimeUnit unit) {
        // Converted the same way: truncated into coarser units and clamped on overflow.
        return unit.convert(maxStopDuration, TimeUnit.MILLISECONDS);
    }

    /**
     * @return the configuration paths qualified by this qualifier
     */
    public Set<ConfigurationPath> getPaths() {
        return IBusUtils.unmodifiable(paths);
    }

    /**
     * Configure the instance IDs qualified by this qualifier.
     * 
     * @param instanceIDs
     *            the instance IDs
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier instanceID(final String... instanceIDs) {
        return instanceID(Arrays.asList(instanceIDs));
    }

    /**
     * Configure the instance IDs qualified by this qualifier.
     * 
     * @param instanceIDs
     *            the instance IDs
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier instanceID(final Collection<String> instanceIDs) {
        // Replaces any earlier instance IDs rather than merging with them; use addInstanceID to
        // extend the set.
        this.instanceIDs = IBusUtils.copySetOrNullIfEmpty(instanceIDs);
        return this;
    }

    /**
     * Configure the instance IDs qualified by this qualifier by adding to the existing set.
     * 
     * @param instanceIDs
     *            the instance IDs to add
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier addInstanceID(final String... instanceIDs) {
        return addInstanceID(Arrays.asList(instanceIDs));
    }

    /**
     * Configure the instance IDs qualified by this qualifier by adding to the existing set.
     * 
     * @param instanceIDs
     *            the instance IDs to add
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier addInstanceID(final Collection<String> instanceIDs) {
        // The first add goes through instanceID, so the set is built the same way as by the
        // setter; later adds grow the stored set in place.
        if (this.instanceIDs == null) {
            return instanceID(instanceIDs);
        }

        // Once a set exists, a null collection is ignored. With no set yet, the argument is handed
        // to instanceID as it is.
        if (instanceIDs != null) {
            this.instanceIDs.addAll(instanceIDs);
        }

        return this;
    }

    /**
     * Configure the names qualified by this qualifier.
     * 
     * @param names
     *            the names
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier name(final String... names) {
        return name(Arrays.asList(names));
    }

    /**
     * Configure the names qualified by this qualifier.
     * 
     * @param names
     *            the names
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier name(final Collection<String> names) {
        this.names = IBusUtils.copySetOrNullIfEmpty(names);
        return this;
    }

    /**
     * Configure the names qualified by this qualifier by adding to the existing set.
     * 
     * @param names
     *            the names to add
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier addName(final String... names) {
        return addName(Arrays.asList(names));
    }

    /**
     * Configure the names qualified by this qualifier by adding to the existing set.
     * 
     * @param names
     *            the names to add
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier addName(final Collection<String> names) {
        // Same rules as the other add methods: the first call delegates to name, and later calls
        // add to the stored set in place.
        if (this.names == null) {
            return name(names);
        }

        if (names != null) {
            this.names.addAll(names);
        }

        return this;
    }

    /**
     * Configure the instance numbers qualified by this qualifier.
     * 
     * @param instanceNumbers
     *            the instance numbers
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier instanceNumber(final String... instanceNumbers) {
        return instanceNumber(Arrays.asList(instanceNumbers));
    }

    /**
     * Configure the instance numbers qualified by this qualifier.
     * 
     * @param instanceNumbers
     *            the instance numbers
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier instanceNumber(final Collection<String> instanceNumbers) {
        this.instanceNumbers = IBusUtils.copySetOrNullIfEmpty(instanceNumbers);
        return this;
    }

    /**
     * Configure the instance numbers qualified by this qualifier by adding to the existing set.
     * 
     * @param instanceNumbers
     *            the instance numbers to add
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier addInstanceNumber(final String... instanceNumbers) {
        return addInstanceNumber(Arrays.asList(instanceNumbers));
    }

    /**
     * Configure the instance numbers qualified by this qualifier by adding to the existing set.
     * 
     * @param instanceNumbers
     *            the instance numbers to add
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier addInstanceNumber(final Collection<String> instanceNumbers) {
        // The first call delegates to instanceNumber; later calls add in place, and a null
        // collection is ignored.
        if (this.instanceNumbers == null) {
            return instanceNumber(instanceNumbers);
        }

        if (instanceNumbers != null) {
            this.instanceNumbers.addAll(instanceNumbers);
        }

        return this;
    }

    /**
     * Configure the lifecycle states qualified by this qualifier.
     * 
     * @param states
     *            the lifecycle states
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier state(final LifecycleState... states) {
        return state(Arrays.asList(states));
    }

    /**
     * Configure the lifecycle states qualified by this qualifier.
     * 
     * @param states
     *            the lifecycle states
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier state(final Collection<LifecycleState> states) {
        this.states = IBusUtils.copySetOrNullIfEmpty(states);
        return this;
    }

    /**
     * Configure the lifecycle states qualified by this qualifier by adding to the existing set.
     * 
     * @param states
     *            the lifecycle states to add
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier addState(final LifecycleState... states) {
        return addState(Arrays.asList(states));
    }

    /**
     * Configure the lifecycle states qualified by this qualifier by adding to the existing set.
     * 
     * @param states
     *            the lifecycle states to add
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier addState(final Collection<LifecycleState> states) {
        // The first call delegates to state; later calls add in place, and a null collection is
        // ignored.
        if (this.states == null) {
            return state(states);
        }

        if (states != null) {
            this.states.addAll(states);
        }

        return this;
    }

    /**
     * Configure the status messages qualified by this qualifier.
     * 
     * @param status
     *            the status messages
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier status(final StatusMessage... status) {
        return status(Arrays.asList(status));
    }

    /**
     * Configure the status messages qualified by this qualifier.
     * 
     * @param status
     *            the status messages
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier status(final Collection<StatusMessage> status) {
        this.status = IBusUtils.copySetOrNullIfEmpty(status);
        return this;
    }

    /**
     * Configure the status messages qualified by this qualifier by adding to the existing set.
     * 
     * @param status
     *            the status messages to add
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier addStatus(final StatusMessage... status) {
        return addStatus(Arrays.asList(status));
    }

    /**
     * Configure the status messages qualified by this qualifier by adding to the existing set.
     * 
     * @param status
     *            the status messages to add
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier addStatus(final Collection<StatusMessage> status) {
        // The first call delegates to status; later calls add in place, and a null collection is
        // ignored.
        if (this.status == null) {
            return status(status);
        }

        if (status != null) {
            this.status.addAll(status);
        }

        return this;
    }

    /**
     * Configure the standby states qualified by this qualifier.
     * 
     * @param standbys
     *            the standby states
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier standby(final Boolean... standbys) {
        return standby(Arrays.asList(standbys));
    }

    /**
     * Configure the standby states qualified by this qualifier.
     * 
     * @param standbys
     *            the standby states
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier standby(final Collection<Boolean> standbys) {
        this.standbys = IBusUtils.copySetOrNullIfEmpty(standbys);
        return this;
    }

    /**
     * Configure the standby states qualified by this qualifier by adding to the existing set.
     * 
     * @param standbys
     *            the standby states to add
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier addStandby(final Boolean... standbys) {
        return addStandby(Arrays.asList(standbys));
    }

    /**
     * Configure the standby states qualified by this qualifier by adding to the existing set.
     * 
     * @param standbys
     *            the standby states to add
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier addStandby(final Collection<Boolean> standbys) {
        // The first call delegates to standby; later calls add in place, and a null collection is
        // ignored.
        if (this.standbys == null) {
            return standby(standbys);
        }

        if (standbys != null) {
            this.standbys.addAll(standbys);
        }

        return this;
    }

    /**
     * Configure the minimum start time matched by this qualifier in milliseconds.
     * 
     * @param minStartTime
     *            the minimum start time
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier minStartTimeMillis(final long minStartTime) {
        // No check is made against maxStartTime. If min is above max, no instance passes: with min
        // 2000 and max 1000, 1500 fails as below min and 2500 fails as above max.
        this.minStartTime = minStartTime;
        return this;
    }

    /**
     * Configure the maximum start time matched by this qualifier in milliseconds.
     * 
     * @param maxStartTime
     *            the maximum start time
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier maxStartTimeMillis(final long maxStartTime) {
        // Stored as given. Lowering it below minStartTime makes the start-time range empty.
        this.maxStartTime = maxStartTime;
        return this;
    }

    /**
     * Configure the minimum start duration matched by this qualifier in milliseconds.
     * 
     * @param minStartDuration
     *            the minimum start duration
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier minStartDurationMillis(final long minStartDuration) {
        this.minStartDuration = minStartDuration;
        return this;
    }

    /**
     * Configure the maximum start duration matched by this qualifier in milliseconds.
     * 
     * @param maxStartDuration
     *            the maximum start duration
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier maxStartDurationMillis(final long maxStartDuration) {
        this.maxStartDuration = maxStartDuration;
        return this;
    }

    /**
     * Configure the minimum stop time matched by this qualifier in milliseconds.
     * 
     * @param minStopTime
     *            the minimum stop time
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier minStopTimeMillis(final long minStopTime) {
        // Stored as given. As with the start bounds, a minimum above the maximum rejects every
        // instance.
        this.minStopTime = minStopTime;
        return this;
    }

    /**
     * Configure the maximum stop time matched by this qualifier in milliseconds.
     * 
     * @param maxStopTime
     *            the maximum stop time
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier maxStopTimeMillis(final long maxStopTime) {
        this.maxStopTime = maxStopTime;
        return this;
    }

    /**
     * Configure the minimum stop duration matched by this qualifier in milliseconds.
     * 
     * @param minStopDuration
     *            the minimum stop duration
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier minStopDurationMillis(final long minStopDuration) {
        this.minStopDuration = minStopDuration;
        return this;
    }

    /**
     * Configure the maximum stop duration matched by this qualifier in milliseconds.
     * 
     * @param maxStopDuration
     *            the maximum stop duration
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier maxStopDurationMillis(final long maxStopDuration) {
        this.maxStopDuration = maxStopDuration;
        return this;
    }

    /**
     * Configure the paths qualified by this qualifier.
     * 
     * @param paths
     *            the paths
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier paths(final ConfigurationPath... paths) {
        return paths(Arrays.asList(paths));
    }

    /**
     * Configure the paths qualified by this qualifier.
     * 
     * @param paths
     *            the paths
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier paths(final Collection<ConfigurationPath> paths) {
        this.paths = IBusUtils.copySetOrNullIfEmpty(paths);
        return this;
    }

    /**
     * Configure the paths qualified by this qualifier by adding to the existing set.
     * 
     * @param paths
     *            the paths to add
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier addPaths(final ConfigurationPath... paths) {
        return addPaths(Arrays.asList(paths));
    }

    /**
     * Configure the paths qualified by this qualifier by adding to the existing set.
     * 
     * @param paths
     *            the paths to add
     * @return this qualifier
     */
    public ServiceInstanceStateQualifier addPaths(final Collection<ConfigurationPath> paths) {
        // The first call delegates to paths; later calls add in place, and a null collection is
        // ignored.
        if (this.paths == null) {
            return paths(paths);
        }

        if (paths != null) {
            this.paths.addAll(paths);
        }

        return this;
    }

    /**
     * Every configured criterion must hold, and a null instance never matches. The order of the
     * checks only decides which one rejects first, not the result.
     */
    @Override
    public boolean apply(final ServiceInstanceState serviceInstanceState) {
        if (serviceInstanceState == null) {
            return false;
        }
        if (!IBusUtils.isEmpty(instanceIDs) && !instanceIDs.contains(serviceInstanceState.getInstanceID())) {
            return false;
        }
        if (!IBusUtils.isEmpty(names) && !names.contains(serviceInstanceState.getName())) {
            return false;
        }
        if (!IBusUtils.isEmpty(instanceNumbers) && !instanceNumbers.contains(serviceInstanceState.getInstanceNumber())) {
            return false;
        }
        if (!IBusUtils.isEmpty(states) && !states.contains(serviceInstanceState.getState())) {
            return false;
        }
        if (!IBusUtils.isEmpty(status) && !status.contains(serviceInstanceState.getStatus())) {
            return false;
        }
        // The standby value is looked up in a set of Boolean. A set holding both TRUE and FALSE
        // accepts both standby and non-standby instances, just as an unset criterion would.
        if (!IBusUtils.isEmpty(standbys) && !standbys.contains(serviceInstanceState.isStandby())) {
            return false;
        }
        // The bounds are inclusive. With minStartTime 1000 and maxStartTime 2000, start times 1000
        // and 2000 pass, while 999 and 2001 fail.
        if (serviceInstanceState.getStartTimeMillis() < minStartTime) {
            return false;
        }
        if (serviceInstanceState.getStartTimeMillis() > maxStartTime) {
            return false;
        }
        // Durations use the same inclusive comparison. The Long.MIN_VALUE default also admits
        // negative durations.
        if (serviceInstanceState.getStartDurationMillis() < minStartDuration) {
            return false;
        }
        if (serviceInstanceState.getStartDurationMillis() > maxStartDuration) {
            return false;
        }
        // Stop times are always compared, so any instance's stop time passes only while both stop
        // bounds remain at their defaults.
        if (serviceInstanceState.getStopTimeMillis() < minStopTime) {
            return false;
        }
        if (serviceInstanceState.getStopTimeMillis() > maxStopTime) {
            return false;
        }
        if (serviceInstanceState.getStopDurationMillis() < minStopDuration) {
            return false;
        }
        if (serviceInstanceState.getStopDurationMillis() > maxStopDuration) {
            return false;
        }
        // Unlike the other set criteria, this one is not a single-value lookup: containsAny is
        // applied to the configured paths and the instance's own path set.
        if (!IBusUtils.isEmpty(paths) && !containsAny(paths, serviceInstanceState.getPaths())) {
            return false;
        }
        return true;
    }

    /**
     * The copy is built through the public setters, passing every bound as well. Bounds still at
     * their defaults therefore stay at their defaults in the copy.
     */
    @Override
    public ServiceInstanceStateQualifier copy() {
        return new ServiceInstanceStateQualifier().instanceID(instanceIDs).name(names).instanceNumber(instanceNumbers)
                .state(states).status(status).standby(standbys).minStartTimeMillis(minStartTime)
                .maxStartTimeMillis(maxStartTime).minStartDurationMillis(minStartDuration)
                .maxStartDurationMillis(maxStartDuration).minStopTimeMillis(minStopTime)
                .maxStopTimeMillis(maxStopTime).minStopDurationMillis(minStopDuration)
                .maxStopDurationMillis(maxStopDuration).paths(paths);
    }

    @Override
    public String toString() {
        return "ServiceInstanceStateQualifier [instanceIDs=" + instanceIDs + ", names=" + names + ", instanceNumbers="
                + instanceNumbers + ", states=" + states + ", status=" + status + ", standbys=" + standbys
                + ", minStartTime=" + minStartTime + ", maxStartTime=" + maxStartTime + ", minStartDuration="
                + minStartDuration + ", maxStartDuration=" + maxStartDuration + ", minStopTime=" + minStopTime
                + ", maxStopTime=" + maxStopTime + ", minStopDuration=" + minStopDuration + ", maxStopDuration="
                + maxStopDuration + ", paths=" + paths + "]";
    }

    /**
     * hashCode, equals, copy and toString each list all fifteen criteria. A new field must be
     * added to all four, or equal qualifiers may hash differently. The long bounds are boxed into
     * Long for the array.
     */
    @Override
    public int hashCode() {
        return IBusUtils.hashCode(new Object[] { instanceIDs, names, instanceNumbers, states, status, standbys,
                minStartTime, maxStartTime, minStartDuration, maxStartDuration, minStopTime, maxStopTime,
                minStopDuration, maxStopDuration, paths });
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        // This uses getClass rather than instanceof, so a subclass instance is never equal to this
        // class and equals stays symmetric.
        if ((object == null) || (getClass() != object.getClass())) {
            return false;
        }

        ServiceInstanceStateQualifier o = (ServiceInstanceStateQualifier) object;

        return IBusUtils.equal(instanceIDs, o.instanceIDs) && IBusUtils.equal(names, o.names)
                && IBusUtils.equal(instanceNumbers, o.instanceNumbers) && IBusUtils.equal(states, o.states)
                && IBusUtils.equal(status, o.status) && IBusUtils.equal(standbys, o.standbys)
                && IBusUtils.equal(minStartTime, o.minStartTime) && IBusUtils.equal(maxStartTime, o.maxStartTime)
                && IBusUtils.equal(minStartDuration, o.minStartDuration)
                && IBusUtils.equal(maxStartDuration, o.maxStartDuration)
                && IBusUtils.equal(minStopTime, o.minStopTime) && IBusUtils.equal(maxStopTime, o.maxStopTime)
                && IBusUtils.equal(minStopDuration, o.minStopDuration)
                && IBusUtils.equal(maxStopDuration, o.maxStopDuration) && IBusUtils.equal(paths, o.paths);
    }

}
