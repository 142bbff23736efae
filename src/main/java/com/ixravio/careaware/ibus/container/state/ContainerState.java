package com.ixravio.careaware.ibus.container.state;

import com.ixravio.careaware.datamodel.configuration.ConfigurationPath;
import com.ixravio.careaware.ibus.core.IBusUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Current state of a Container and its Service Instances.
 */
public class ContainerState {

  /**
   * Every field must also appear in the Builder, its copy constructor, toString, hashCode and
   * equals, or copies and comparisons will silently drop it.
   */
  private final String instanceID;
  private final String containerName;
  private final String scenarioName;
  private final String containerType;
  private final LifecycleState state;
  private final String agentShortName;
  private final String hostName;
  private final String version;
  /**
   * Memory and time values are boxed so that null means absent. The getters turn null into -1, so
   * a stored -1 reads the same as an absent value.
   */
  private final Long usedMemory;
  private final Long committedMemory;
  private final Long maxMemory;
  private final Long startTime;
  private final Long startDuration;
  private final Long stopTime;
  private final Long stopDuration;
  private final List<ServiceGroupState> groups;
  private final List<ConfigurationPath> paths;

  /**
   * Constructs a new immutable instance with given field values but without a version.
   */
  @Deprecated
  public ContainerState(String instanceID, String containerName, String scenarioName,
      String containerType, LifecycleState state, List<ServiceGroupState> groups) {
    this.instanceID = instanceID;
    this.containerName = containerName;
    this.scenarioName = scenarioName;
    this.containerType = containerType;
    this.state = state;
    // All optional fields stay null, so the numeric getters return -1 and getPaths() works on a
    // null list.
    this.version = null;
    this.hostName = null;
    this.agentShortName = null;
    this.maxMemory = null;
    this.committedMemory = null;
    this.usedMemory = null;
    this.stopDuration = null;
    this.stopTime = null;
    this.startDuration = null;
    this.startTime = null;
    this.groups = IBusUtils.copyList(groups);
    this.paths = null;
  }

  private ContainerState(Builder builder) {
    this.instanceID = builder.instanceID;
    this.containerName = builder.containerName;
    this.scenarioName = builder.scenarioName;
    this.containerType = builder.containerType;
    this.state = builder.state;
    this.agentShortName = builder.agentShortName;
    this.hostName = builder.hostName;
    this.version = builder.version;
    this.usedMemory = builder.usedMemory;
    this.committedMemory = builder.committedMemory;
    this.maxMemory = builder.maxMemory;
    this.startTime = builder.startTime;
    this.startDuration = builder.startDuration;
    this.stopTime = builder.stopTime;
    this.stopDuration = builder.stopDuration;
    this.groups = IBusUtils.copyList(builder.groups);
    // Groups and paths go through different IBusUtils helpers, so an empty input may not end up
    // the same for both.
    this.paths = IBusUtils.copyListOrNullIfEmpty(builder.paths);
  }

  /**
   * @return the instance ID
   */
  public String getInstanceID() {
    return instanceID;
  }

  /**
   * @return the container name
   */
  public String getContainerName() {
    return containerName;
  }

  /**
   * @return the scenario name
   */
  public String getScenarioName() {
    return scenarioName;
  }

  /**
   * @return the container type
   */
  public String getContainerType() {
    return containerType;
  }

  /**
   * @return the {@link LifecycleState}
   */
  public LifecycleState getState() {
    return state;
  }

  /**
   * @return the possibly null agent short name
   */
  public String getAgentShortName() {
    return agentShortName;
  }

  /**
   * @return the possibly null host name
   */
  public String getHostName() {
    return hostName;
  }

  /**
   * @return the possibly null version
   */
  public String getVersion() {
    return version;
  }

  /**
   * @return the used memory, or -1 if absent
   */
  public long getUsedMemory() {
    // -1 stands for absent.
    return usedMemory != null ? usedMemory : -1;
  }

  /**
   * @return the committed memory, or -1 if absent
   */
  public long getCommittedMemory() {
    return committedMemory != null ? committedMemory : -1;
  }

  /**
   * @return the max memory, or -1 if absent
   */
  public long getMaxMemory() {
    return maxMemory != null ? maxMemory : -1;
  }

  /**
   * @return the container start time in milliseconds, or -1 if absent
   */
  public long getStartTimeMillis() {
    return startTime != null ? startTime : -1;
  }

  /**
   * @param unit the time unit to convert the container start time to
   * @return the container start time in the given time unit
   */
  public long getStartTime(TimeUnit unit) {
    // An absent start time converts from -1 ms. TimeUnit.SECONDS gives 0, the same as a real value
    // between -999 and 999 ms. TimeUnit.MICROSECONDS gives -1000. Conversion truncates, so 1500 ms
    // becomes 1 second.
    return unit.convert(getStartTimeMillis(), TimeUnit.MILLISECONDS);
  }

  /**
   * @return the container start duration in milliseconds, or -1 if absent
   */
  public long getStartDurationMillis() {
    return startDuration != null ? startDuration : -1;
  }

  /**
   * @param unit the time unit to convert the container start duration to
   * @return the container start duration in the given time unit
   */
  public long getStartDuration(TimeUnit unit) {
    // An absent duration becomes 0 in SECONDS or coarser units, the same as a real duration under
    // one second.
    return unit.convert(getStartDurationMillis(), TimeUnit.MILLISECONDS);
  }

  /**
   * @return the container stop time in milliseconds, or -1 if absent
   */
  public long getStopTimeMillis() {
    return stopTime != null ? stopTime : -1;
  }

  /**
   * @param unit the time unit to convert the container stop time to
   * @return the container stop time in the given time unit
   */
  public long getStopTime(TimeUnit unit) {
    // An absent stop time becomes 0 in SECONDS or coarser units. Check getStopTimeMillis() for -1
    // to tell the two apart.
    return unit.convert(getStopTimeMillis(), TimeUnit.MILLISECONDS);
  }

  /**
   * @return the container stop duration in milliseconds, or -1 if absent
   */
  public long getStopDurationMillis() {
    return stopDuration != null ? stopDuration : -1;
  }

  /**
   * @param unit the time unit to convert the container stop duration to
   * @return the container stop duration in the given time unit
   */
  public long getStopDuration(TimeUnit unit) {
    // An absent duration becomes 0 in SECONDS or coarser units, the same as a real duration under
    // one second.
    return unit.convert(getStopDurationMillis(), TimeUnit.MILLISECONDS);
  }

  /**
   * @return the unmodifiable list of {@link ServiceGroupState}
   */
  public List<ServiceGroupState> getGroups() {
    return IBusUtils.unmodifiable(groups);
  }

  /**
   * @return the unmodifiable list of {@link ConfigurationPath}
   */
  public List<ConfigurationPath> getPaths() {
    return IBusUtils.unmodifiable(paths);
  }

  @Override
  public String toString() {
    return "ContainerState [instanceID=" + instanceID + ", containerName=" + containerName
        + ", scenarioName=" + scenarioName + ", containerType=" + containerType + ", state="
        + state + ", agentShortName=" + agentShortName + ", hostName=" + hostName + ", version="
        + version + ", usedMemory=" + usedMemory + ", committedMemory=" + committedMemory
        + ", maxMemory=" + maxMemory + ", startTime=" + startTime + ", startDuration="
        + startDuration + ", stopTime=" + stopTime + ", stopDuration=" + stopDuration + ", groups="
        + groups + ", paths=" + paths + "]";
  }

  @Override
  public int hashCode() {
    // Must cover exactly the fields compared in equals, or equal instances could hash differently.
    return IBusUtils.hashCode(instanceID, containerName, scenarioName, containerType, state,
        agentShortName, hostName, version, usedMemory, committedMemory, maxMemory, startTime,
        startDuration, stopTime, stopDuration, groups, paths);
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
    ContainerState rhs = (ContainerState) object;
    return IBusUtils.equal(this.instanceID, rhs.instanceID)
        && IBusUtils.equal(this.containerName, rhs.containerName)
        && IBusUtils.equal(this.scenarioName, rhs.scenarioName)
        && IBusUtils.equal(this.containerType, rhs.containerType)
        && IBusUtils.equal(this.state, rhs.state)
        && IBusUtils.equal(this.agentShortName, rhs.agentShortName)
        && IBusUtils.equal(this.hostName, rhs.hostName)
        && IBusUtils.equal(this.version, rhs.version)
        && IBusUtils.equal(this.usedMemory, rhs.usedMemory)
        && IBusUtils.equal(this.committedMemory, rhs.committedMemory)
        && IBusUtils.equal(this.maxMemory, rhs.maxMemory)
        && IBusUtils.equal(this.startTime, rhs.startTime)
        && IBusUtils.equal(this.startDuration, rhs.startDuration)
        && IBusUtils.equal(this.stopTime, rhs.stopTime)
        && IBusUtils.equal(this.stopDuration, rhs.stopDuration)
        && IBusUtils.equal(this.groups, rhs.groups)
        && IBusUtils.equal(this.paths, rhs.paths);
  }

  /**
   * Builder for the {@link ContainerState}
   */
  public static class Builder {
    private String instanceID;
    private String containerName;
    private String scenarioName;
    private String containerType;
    private LifecycleState state;
    private String agentShortName;
    private String hostName;
    private String version;
    private Long usedMemory;
    private Long committedMemory;
    private Long maxMemory;
    private Long startTime;
    private Long startDuration;
    private Long stopTime;
    private Long stopDuration;
    private List<ServiceGroupState> groups;
    private List<ConfigurationPath> paths;

    public Builder() {
      super();
    }

    /**
     * Lists pass through groups() and paths(), which unset empty input as their contract states.
     * An empty list on the source therefore comes back unset in the builder.
     */
    public Builder(ContainerState copy) {
      this.instanceID(copy.instanceID);
      this.containerName(copy.containerName);
      this.scenarioName(copy.scenarioName);
      this.containerType(copy.containerType);
      this.state(copy.state);
      this.agentShortName(copy.agentShortName);
      this.hostName(copy.hostName);
      this.version(copy.version);
      this.usedMemory(copy.usedMemory);
      this.committedMemory(copy.committedMemory);
      this.maxMemory(copy.maxMemory);
      // The Millis setters take a Long, so an absent (null) value is carried over as-is. The
      // (long, TimeUnit) overloads would fail unboxing null.
      this.startTimeMillis(copy.startTime);
      this.startDurationMillis(copy.startDuration);
      this.stopTimeMillis(copy.stopTime);
      this.stopDurationMillis(copy.stopDuration);
      this.groups(copy.groups);
      this.paths(copy.paths);
    }

    public Builder instanceID(String instanceID) {
      this.instanceID = instanceID;
      return this;
    }

    public Builder containerName(String containerName) {
      this.containerName = containerName;
      return this;
    }

    public Builder scenarioName(String scenarioName) {
      this.scenarioName = scenarioName;
      return this;
    }

    public Builder containerType(String containerType) {
      this.containerType = containerType;
      return this;
    }

    public Builder state(LifecycleState state) {
      this.state = state;
      return this;
    }

    public Builder agentShortName(String agentShortName) {
      this.agentShortName = agentShortName;
      return this;
    }

    public Builder hostName(String hostName) {
      this.hostName = hostName;
      return this;
    }

    public Builder version(String version) {
      this.version = version;
      return this;
    }

    public Builder usedMemory(Long usedMemory) {
      this.usedMemory = usedMemory;
      return this;
    }

    public Builder committedMemory(Long committedMemory) {
      this.committedMemory = committedMemory;
      return this;
    }

    public Builder maxMemory(Long maxMemory) {
      this.maxMemory = maxMemory;
      return this;
    }

    public Builder startTimeMillis(Long startTime) {
      this.startTime = startTime;
      return this;
    }

    public Builder startTime(long startTime, TimeUnit unit) {
      // TimeUnit.toMillis truncates and saturates at Long.MIN_VALUE/MAX_VALUE on overflow. For
      // example, (90, SECONDS) stores 90000, and (1500, MICROSECONDS) stores 1.
      this.startTime = unit.toMillis(startTime);
      return this;
    }

    public Builder startDurationMillis(Long startDuration) {
      this.startDuration = startDuration;
      return this;
    }

    public Builder startDuration(long startDuration, TimeUnit unit) {
      // Same truncation and saturation as startTime: (2, MINUTES) stores 120000.
      this.startDuration = unit.toMillis(startDuration);
      return this;
    }

    public Builder stopTimeMillis(Long stopTime) {
      this.stopTime = stopTime;
      return this;
    }

    public Builder stopTime(long stopTime, TimeUnit unit) {
      this.stopTime = unit.toMillis(stopTime);
      return this;
    }

    public Builder stopDurationMillis(Long stopDuration) {
      this.stopDuration = stopDuration;
      return this;
    }

    public Builder stopDuration(long stopDuration, TimeUnit unit) {
      this.stopDuration = unit.toMillis(stopDuration);
      return this;
    }

    /**
     * Sets the list of {@link ServiceGroupState}, replacing any previously set list.
     *
     * @param groups group states; can be empty to unset
     * @return this builder
     */
    public Builder groups(ServiceGroupState... groups) {
      // The array is wrapped with Arrays.asList before the Collection overload applies the copy
      // and unset rule.
      return groups(Arrays.asList(groups));
    }

    /**
     * Sets the list of {@link ServiceGroupState}, replacing any previously set list.
     *
     * @param groups group states; can be null or empty to unset
     * @return this builder
     */
    public Builder groups(Collection<ServiceGroupState> groups) {
      this.groups = IBusUtils.copyListOrNullIfEmpty(groups);
      return this;
    }

    /**
     * Adds additional {@link ServiceGroupState}(s) to the existing list. Will call
     * {@link #groups(Collection)} if no list was previously set.
     *
     * @param groups group states; can be empty
     * @return this builder
     */
    public Builder addGroups(ServiceGroupState... groups) {
      return addGroups(Arrays.asList(groups));
    }

    /**
     * Adds additional {@link ServiceGroupState}(s) to the existing list. Will call
     * {@link #groups(Collection)} if no list was previously set.
     *
     * @param groups group states; can be null or empty
     * @return this builder
     */
    public Builder addGroups(Collection<ServiceGroupState> groups) {
      // With nothing set yet, this defers to groups(Collection), so an empty argument leaves
      // groups unset. Once set, elements are appended to the list the builder already holds.
      if (this.groups == null) {
        return groups(groups);
      }
      if (groups != null) {
        this.groups.addAll(groups);
      }
      return this;
    }

    /**
     * Sets the list of {@link ConfigurationPath}, replacing any previously set list.
     *
     * @param paths configuration paths; can be empty to unset
     * @return this builder
     */
    public Builder paths(ConfigurationPath... paths) {
      return paths(Arrays.asList(paths));
    }

    /**
     * Sets the list of {@link ConfigurationPath}, replacing any previously set list.
     *
     * @param paths configuration paths; can be null or empty to unset
     * @return this builder
     */
    public Builder paths(Collection<ConfigurationPath> paths) {
      this.paths = IBusUtils.copyListOrNullIfEmpty(paths);
      return this;
    }

    /**
     * Adds additional {@link ConfigurationPath}(s) to the existing list. Will call
     * {@link #paths(Collection)} if no list was previously set.
     *
     * @param paths configuration paths; can be empty
     * @return this builder
     */
    public Builder addPaths(ConfigurationPath... paths) {
      return addPaths(Arrays.asList(paths));
    }

    /**
     * Adds additional {@link ConfigurationPath}(s) to the existing list. Will call
     * {@link #paths(Collection)} if no list was previously set.
     *
     * @param paths configuration paths; can be null or empty
     * @return this builder
     */
    public Builder addPaths(Collection<ConfigurationPath> paths) {
      // With nothing set yet, this defers to paths(Collection), so an empty argument leaves paths
      // unset. Once set, elements are appended to the list the builder already holds.
      if (this.paths == null) {
        return paths(paths);
      }
      if (paths != null) {
        this.paths.addAll(paths);
      }
      return this;
    }

    public ContainerState build() {
      return new ContainerState(this);
    }
  }

}
