package com.ixravio.careaware.ibus.container.state;

import com.ixravio.careaware.ibus.core.IBusUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * State of a Service Instance Group which contains Service Instances for a single Service Type.
 */
public class ServiceGroupState {

  /**
   * Every field must also appear in the Builder, its copy constructor, toString, hashCode and
   * equals.
   */
  private final String serviceType;
  private final String configPath;
  private final List<ServiceInstanceState> instances;

  /**
   * Constructs a new immutable instance with given field values and no instances.
   */
  @Deprecated
  public ServiceGroupState(String type, String path) {
    this.serviceType = type;
    this.configPath = path;
    // Uses IBusUtils.emptyList, while the builder path uses copyList. Because equals compares this
    // field directly, an instance from this constructor equals a builder-built one with no
    // instances only if those two helpers yield equal values.
    this.instances = IBusUtils.emptyList();
  }

  private ServiceGroupState(Builder builder) {
    this.serviceType = builder.serviceType;
    this.configPath = builder.configPath;
    this.instances = IBusUtils.copyList(builder.instances);
  }

  /**
   * @return the service type
   */
  public String getServiceType() {
    return serviceType;
  }

  /**
   * @return the configuration path to the Service Instance Group Configuration
   */
  public String getConfigPath() {
    return configPath;
  }

  /**
   * @return an unmodifiable list of {@link ServiceInstanceState}
   */
  public List<ServiceInstanceState> getInstances() {
    return IBusUtils.unmodifiable(instances);
  }

  @Override
  public String toString() {
    return "ServiceGroupState [serviceType=" + serviceType + ", configPath=" + configPath
        + ", instances=" + instances + "]";
  }

  @Override
  public int hashCode() {
    return IBusUtils.hashCode(serviceType, configPath, instances);
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    // Comparing getClass() means an instance never equals an instance of a subclass.
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    ServiceGroupState rhs = (ServiceGroupState) object;
    return IBusUtils.equal(this.serviceType, rhs.serviceType)
        && IBusUtils.equal(this.configPath, rhs.configPath)
        && IBusUtils.equal(this.instances, rhs.instances);
  }

  /**
   * Builder for the {@link ServiceGroupState}
   */
  public static class Builder {
    private String serviceType;
    private String configPath;
    private List<ServiceInstanceState> instances;

    public Builder() {
      super();
    }

    public Builder(ServiceGroupState copy) {
      this.serviceType(copy.serviceType);
      this.configPath(copy.configPath);
      // Passing through instances() unsets an empty list, as that setter's contract states. The
      // copied builder then starts with no instances rather than an empty list.
      this.instances(copy.instances);
    }

    public Builder serviceType(String serviceType) {
      this.serviceType = serviceType;
      return this;
    }

    public Builder configPath(String configPath) {
      this.configPath = configPath;
      return this;
    }

    /**
     * Sets the list of {@link ServiceInstanceState}, replacing any previously set list.
     *
     * @param instances service instance state; can be empty to unset
     * @return this builder
     */
    public Builder instances(ServiceInstanceState... instances) {
      // The array is wrapped with Arrays.asList before the Collection overload applies the copy
      // and unset rule.
      return instances(Arrays.asList(instances));
    }

    /**
     * Sets the list of {@link ServiceInstanceState}, replacing any previously set list.
     *
     * @param instances service instance state; can be null or empty to unset
     * @return this builder
     */
    public Builder instances(Collection<ServiceInstanceState> instances) {
      this.instances = IBusUtils.copyListOrNullIfEmpty(instances);
      return this;
    }

    /**
     * Adds additional {@link ServiceInstanceState}(s) to the existing list. Will call
     * {@link #instances(Collection)} if no list was previously set.
     *
     * @param instances service instance state; can be empty
     * @return this builder
     */
    public Builder addInstances(ServiceInstanceState... instances) {
      return addInstances(Arrays.asList(instances));
    }

    /**
     * Adds additional {@link ServiceInstanceState}(s) to the existing list. Will call
     * {@link #instances(Collection)} if no list was previously set.
     *
     * @param instances service instance state; can be null or empty
     * @return this builder
     */
    public Builder addInstances(Collection<ServiceInstanceState> instances) {
      // With nothing set yet, this defers to instances(Collection), so an empty argument leaves
      // instances unset. Once set, elements are appended to the list the builder already holds.
      if (this.instances == null) {
        return instances(instances);
      }
      if (instances != null) {
        this.instances.addAll(instances);
      }
      return this;
    }

    public ServiceGroupState build() {
      return new ServiceGroupState(this);
    }
  }

}
