package com.ixravio.careaware.ibus.data.activation;

/**
 * An interface for controlling which processes are activated on a particular cluster.
 */
public interface ActivationManager {
    /**
     * Gets the group name for this ActivationManager.
     * 
     * @return The group name
     */
    public String getGroup();

    /**
     * Gets the name for this ActivationManager.
     * 
     * @return The name
     */
    public String getName();

    /**
     * Gets the max number of instances of this process allowed to run on this particular cluster.
     * 
     * @return The max active
     */
    public int getMaxActiveOnCluster();

    /**
     * Sets the max number of instances of this process allowed to run on this particular cluster.
     * <p>
     * Note that the actual number active may be different from what is desired based on the number
     * of actual participants in this activation type. For example, if the max is set to 5 but there
     * are only 4 participants in this activation's cluster, then the total should only be 4.
     * 
     * @param total The max total
     * @return The previous max total
     */
    public int setMaxActiveOnCluster(int total);

    /**
     * Joins this ActivationHandler's infrastructure to the cluster. When joined, the cluster
     * controls activation of the handler. This will be reflected in calls to
     * {@link ActivationHandler#onActivate()} and {@link ActivationHandler#onDeactivate()}.
     * <p>
     * Joining is asynchronous. When invoked, the {@link ActivationHandler} will be registered with
     * the cluster. Automatic activation and assignment of instances will take place after the join
     * has succeeded. A request to join will fail if the {@link ActivationHandler} implementation is
     * already joined on the cluster for that instance.
     * 
     * @param handler The {@link ActivationHandler} to join
     * 
     * @return True if successfully queued for joining
     */
    public boolean joinCluster(ActivationHandler handler);

    /**
     * Leaves this ActivationHandler's infrastructure from the cluster. When removed, this
     * ActivationHandler's infrastructure will be deactivated and will signal to the rest of the
     * cluster that it can take on another ActivationHandler.
     * <p>
     * Leaving is asynchronous. When invoked, the {@link ActivationHandler} will be queued to be
     * removed from the cluster. When the removal is complete, the rest of the cluster will be
     * re-analyzed and redistribution will take place. A request to leave will fail if the
     * {@link ActivationHandler} implementation is not currently joined on the cluster.
     * 
     * @param handler The {@link ActivationHandler} to leave
     * 
     * @return True if successfully queued for leaving
     */
    public boolean leaveCluster(ActivationHandler handler);

    /**
     * Provides an indication of whether or not this ActivationHandler is currently active or
     * inactive on the cluster. This is reflected in calls made to
     * {@link ActivationHandler#onActivate()} and {@link ActivationHandler#onDeactivate()}.
     * 
     * @param handler The {@link ActivationHandler}
     * @return Whether or not the given {@link ActivationHandler} is currently active on the cluster
     */
    public boolean isActive(ActivationHandler handler);

    /**
     * Provides an indication of whether or not this ActivationHandler is currently joined to the
     * cluster. This does not make an indication of whether or not the handler is active or
     * inactive, only whether it has been successfully joined.
     * 
     * @param handler The {@link ActivationHandler}
     * @return Whether or not the given {@link ActivationHandler} is currently joined on the cluster
     */
    public boolean isJoined(ActivationHandler handler);
}
