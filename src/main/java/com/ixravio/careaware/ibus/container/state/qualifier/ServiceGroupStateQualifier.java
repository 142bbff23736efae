package com.ixravio.careaware.ibus.container.state.qualifier;

import com.ixravio.careaware.ibus.container.state.ServiceGroupState;
import com.ixravio.careaware.ibus.container.state.ServiceInstanceState;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.expression.AbstractQualifier;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

/**
 * An implementation of {@link Qualifier} that identifies {@link ServiceGroupState service group states}.
 *
 */
public class ServiceGroupStateQualifier extends AbstractQualifier<ServiceGroupState> {

    /**
     * Each criterion set is either null or filled by a setter or add call. A null or empty set
     * places no constraint in apply, so a fresh qualifier accepts every non-null group.
     */
    private Set<String> serviceTypes;
    private Set<String> configPaths;
    private Set<ServiceInstanceState> instances;

    /**
     * @return the service types qualified by this qualifier
     */
    public Set<String> getServiceTypes() {
        // Callers get the set through IBusUtils.unmodifiable, so changes are meant to go through
        // the setters and add methods rather than through the returned set.
        return IBusUtils.unmodifiable(serviceTypes);
    }

    /**
     * @return the configuration paths qualified by this qualifier
     */
    public Set<String> getConfigPaths() {
        return IBusUtils.unmodifiable(configPaths);
    }

    /**
     * @return the service instances qualified by this qualifier
     */
    public Set<ServiceInstanceState> getInstances() {
        return IBusUtils.unmodifiable(instances);
    }

    /**
     * Configure the service types qualified by this qualifier.
     * 
     * @param serviceTypes
     *            the service types
     * @return this qualifier
     */
    public ServiceGroupStateQualifier serviceType(final String... serviceTypes) {
        // With no arguments this passes an empty list, so service type then places no constraint
        // in apply.
        return serviceType(Arrays.asList(serviceTypes));
    }

    /**
     * Configure the service types qualified by this qualifier.
     * 
     * @param serviceTypes
     *            the service types
     * @return this qualifier
     */
    public ServiceGroupStateQualifier serviceType(final Collection<String> serviceTypes) {
        // Replaces any earlier service types rather than merging with them; use addServiceType to
        // extend the set.
        this.serviceTypes = IBusUtils.copySetOrNullIfEmpty(serviceTypes);
        return this;
    }

    /**
     * Configure the service types qualified by this qualifier by adding to the existing set.
     * 
     * @param serviceTypes
     *            the service types to add
     * @return this qualifier
     */
    public ServiceGroupStateQualifier addServiceType(final String... serviceTypes) {
        return addServiceType(Arrays.asList(serviceTypes));
    }

    /**
     * Configure the service types qualified by this qualifier by adding to the existing set.
     * 
     * @param serviceTypes
     *            the service types to add
     * @return this qualifier
     */
    public ServiceGroupStateQualifier addServiceType(final Collection<String> serviceTypes) {
        // The first add goes through serviceType, so the set is built the same way as by the
        // setter; later adds grow the stored set in place.
        if (this.serviceTypes == null) {
            return serviceType(serviceTypes);
        }

        // Once a set exists, a null collection is ignored. With no set yet, the argument is handed
        // to serviceType as it is.
        if (serviceTypes != null) {
            this.serviceTypes.addAll(serviceTypes);
        }

        return this;
    }

    /**
     * Configure the configuration paths qualified by this qualifier.
     * 
     * @param configPaths
     *            the configuration paths
     * @return this qualifier
     */
    public ServiceGroupStateQualifier configPath(final String... configPaths) {
        return configPath(Arrays.asList(configPaths));
    }

    /**
     * Configure the configuration paths qualified by this qualifier.
     * 
     * @param configPaths
     *            the configuration paths
     * @return this qualifier
     */
    public ServiceGroupStateQualifier configPath(final Collection<String> configPaths) {
        this.configPaths = IBusUtils.copySetOrNullIfEmpty(configPaths);
        return this;
    }

    /**
     * Configure the configuration paths qualified by this qualifier by adding to the existing set.
     * 
     * @param configPaths
     *            the configuration paths to add
     * @return this qualifier
     */
    public ServiceGroupStateQualifier addConfigPath(final String... configPaths) {
        return addConfigPath(Arrays.asList(configPaths));
    }

    /**
     * Configure the configuration paths qualified by this qualifier by adding to the existing set.
     * 
     * @param configPaths
     *            the configuration paths to add
     * @return this qualifier
     */
    public ServiceGroupStateQualifier addConfigPath(final Collection<String> configPaths) {
        if (this.configPaths == null) {
            return configPath(configPaths);
        }

        if (configPaths != null) {
            this.configPaths.addAll(configPaths);
        }

        return this;
    }

    /**
     * Configure the service instances qualified by this qualifier.
     * 
     * @param instances
     *            the service instances
     * @return this qualifier
     */
    public ServiceGroupStateQualifier instances(final ServiceInstanceState... instances) {
        return instances(Arrays.asList(instances));
    }

    /**
     * Configure the service instances qualified by this qualifier.
     * 
     * @param instances
     *            the service instances
     * @return this qualifier
     */
    public ServiceGroupStateQualifier instances(final Collection<ServiceInstanceState> instances) {
        this.instances = IBusUtils.copySetOrNullIfEmpty(instances);
        return this;
    }

    /**
     * Configure the service instances qualified by this qualifier by adding to the existing set.
     * 
     * @param instances
     *            the instances to add
     * @return this qualifier
     */
    public ServiceGroupStateQualifier addInstances(final ServiceInstanceState... instances) {
        return addInstances(Arrays.asList(instances));
    }

    /**
     * Configure the service instances qualified by this qualifier by adding to the existing set.
     * 
     * @param instances
     *            the instances to add
     * @return this qualifier
     */
    public ServiceGroupStateQualifier addInstances(final Collection<ServiceInstanceState> instances) {
        if (this.instances == null) {
            return instances(instances);
        }

        if (instances != null) {
            this.instances.addAll(instances);
        }

        return this;
    }

    /**
     * Every configured criterion must hold, and a null group never matches. The order of the
     * checks only decides which one rejects first, not the result.
     */
    @Override
    public boolean apply(final ServiceGroupState serviceGroupState) {
        if (serviceGroupState == null) {
            return false;
        }
        if (!IBusUtils.isEmpty(serviceTypes) && !serviceTypes.contains(serviceGroupState.getServiceType())) {
            return false;
        }
        if (!IBusUtils.isEmpty(configPaths) && !configPaths.contains(serviceGroupState.getConfigPath())) {
            return false;
        }
        // Unlike the other criteria, this one is not a single-value lookup: containsAny is applied
        // to the configured instances and the group's own instance set.
        if (!IBusUtils.isEmpty(instances) && !containsAny(instances, serviceGroupState.getInstances())) {
            return false;
        }
        return true;
    }

    /**
     * The copy is built through the public setters, so its sets go through the same setup as on
     * any configured qualifier.
     */
    @Override
    public ServiceGroupStateQualifier copy() {
        return new ServiceGroupStateQualifier().serviceType(serviceTypes).configPath(configPaths).instances(instances);
    }

    @Override
    public String toString() {
        return "ServiceGroupStateQualifier [serviceTypes=" + serviceTypes + ", configPaths=" + configPaths
                + ", instances=" + instances + "]";
    }

    /**
     * hashCode, equals, copy and toString each list all three criteria. A new criterion must be
     * added to all four so that equal qualifiers keep equal hashes.
     */
    @Override
    public int hashCode() {
        return IBusUtils.hashCode(new Object[] { serviceTypes, configPaths, instances });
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

        ServiceGroupStateQualifier o = (ServiceGroupStateQualifier) object;

        return IBusUtils.equal(serviceTypes, o.serviceTypes) && IBusUtils.equal(configPaths, o.configPaths)
                && IBusUtils.equal(instances, o.instances);
    }

}
