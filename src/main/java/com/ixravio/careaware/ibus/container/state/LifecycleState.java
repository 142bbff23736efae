package com.ixravio.careaware.ibus.container.state;

/**
 * Current state of a {@link ContainerState}.
 */
public enum LifecycleState {
  /**
   * The container was not created.
   */
  NOT_CREATED,

  /**
   * The container was stopped.
   */
  STOPPED,

  /**
   * The container is currently running.
   */
  STARTED;

}
