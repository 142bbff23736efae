package com.ixravio.careaware.ibus.container.state;

import com.ixravio.careaware.ibus.core.IBusUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Current state of a Container Agent.
 */
public class ContainerAgentState {
  /**
   * Values are stored on the instance as their toString() text, so getState() and equals() work
   * with strings, not with this enum.
   */
  public enum State {
    CREATING,
    STARTING,
    STARTED,
    STOPPING,
    STOPPED
  }

  private final String id;
  private final String name;
  /**
   * Kept as a String. Both public paths convert from State, and the Builder copy passes the stored
   * text straight through.
   */
  private final String state;
  private final String version;

  /**
   * Iterates given ContainerAgentState(s) putting them in a preserving insertion order map by
   * calling {@link #getId()}.
   *
   * @param containerAgentStates ContainerAgentState(s) to map; nullable
   * @return a non-null, mutable map
   */
  public static Map<String, ContainerAgentState> mapById(
      Collection<ContainerAgentState> containerAgentStates) {
    // LinkedHashMap keeps the order in which ids are first seen. If an id repeats, the later
    // element replaces the earlier value, but the key keeps its first position. A null element
    // fails on getId().
    Map<String, ContainerAgentState> map = new LinkedHashMap<>();
    if (containerAgentStates != null) {
      for (ContainerAgentState containerAgentState : containerAgentStates) {
        map.put(containerAgentState.getId(), containerAgentState);
      }
    }
    return map;
  }

  /**
   * Iterates given ContainerAgentState(s) grouping them by their call to {@link #getId()} in a
   * preserving insertion order map.
   *
   * @param containerAgentStates ContainerAgentState(s) to group; nullable
   * @return a non-null, mutable map
   */
  public static Map<String, List<ContainerAgentState>> groupById(
      Collection<ContainerAgentState> containerAgentStates) {
    Map<String, List<ContainerAgentState>> map = new LinkedHashMap<>();
    if (containerAgentStates != null) {
      for (ContainerAgentState containerAgentState : containerAgentStates) {
        // Unlike mapById, repeated ids keep every element, grouped under that id in encounter
        // order.
        IBusUtils.addToList(map, containerAgentState.getId(), containerAgentState);
      }
    }
    return map;
  }

  /**
   * Iterates given ContainerAgentState(s) using their call to {@link #getId()} as the list of IDs.
   *
   * @param containerAgentStates ContainerAgentState(s) to grab IDs; nullable
   * @return a non-null list of IDs
   */
  public static List<String> getIds(Collection<ContainerAgentState> containerAgentStates) {
    // Repeated and null ids are kept, one entry per element, in iteration order.
    List<String> ids = new ArrayList<>();
    if (containerAgentStates != null) {
      for (ContainerAgentState containerAgentState : containerAgentStates) {
        ids.add(containerAgentState.getId());
      }
    }
    return ids;
  }

  /**
   * Constructs a new immutable instance with given field values.
   */
  public ContainerAgentState(String id, String name, State state, String version) {
    this.id = id;
    this.name = name;
    // A null state throws NullPointerException here.
    this.state = state.toString();
    this.version = version;
  }

  /**
   * A Builder with no state set produces a null state, which the public constructor never allows.
   */
  private ContainerAgentState(Builder builder) {
    this.id = builder.id;
    this.name = builder.name;
    this.state = builder.state;
    this.version = builder.version;
  }

  /**
   * @return the ID
   */
  public String getId() {
    return id;
  }

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * @return the State.toString() of one of the values from {@link State}
   */
  public String getState() {
    return state;
  }

  /**
   * @return the version
   */
  public String getVersion() {
    return version;
  }

  @Override
  public String toString() {
    return "ContainerAgentState [id=" + id + ", name=" + name + ", state=" + state + ", version="
        + version + "]";
  }

  @Override
  public int hashCode() {
    return IBusUtils.hashCode(id, name, state, version);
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
    ContainerAgentState rhs = (ContainerAgentState) object;
    return IBusUtils.equal(this.id, rhs.id)
        && IBusUtils.equal(this.name, rhs.name)
        && IBusUtils.equal(this.state, rhs.state)
        && IBusUtils.equal(this.version, rhs.version);
  }

  /**
   * Builder for the {@link ContainerAgentState}
   */
  public static class Builder {
    private String id;
    private String name;
    private String state;
    private String version;

    public Builder() {
      super();
    }

    public Builder(ContainerAgentState copy) {
      this.id(copy.id);
      this.name(copy.name);
      this.state(copy.state);
      this.version(copy.version);
    }

    public Builder id(String id) {
      this.id = id;
      return this;
    }

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder state(State state) {
      // A null state throws NullPointerException here.
      this.state = state.toString();
      return this;
    }

    /**
     * Private so outside callers can set state only from State. The copy constructor uses it to
     * carry over the already-converted text.
     */
    private Builder state(String state) {
      this.state = state;
      return this;
    }

    public Builder version(String version) {
      this.version = version;
      return this;
    }

    public ContainerAgentState build() {
      return new ContainerAgentState(this);
    }
  }

}
