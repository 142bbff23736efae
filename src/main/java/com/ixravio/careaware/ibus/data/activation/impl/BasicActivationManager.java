package com.ixravio.careaware.ibus.data.activation.impl;

import com.ixravio.careaware.ibus.data.activation.ActivationHandler;
import com.ixravio.careaware.ibus.data.activation.ActivationManager;

/**
 * Basic implementation of the activation API to delegate calls to a registry
 */
public class BasicActivationManager implements ActivationManager {

    /** The group */
    protected final String group;

    /** The name */
    protected final String name;

    /** The registry to use */
    protected ActivationHandlerRegistry registry;

    /**
     * Constructor for the BasicActivationManager that leaves the registry unset.
     * <p>
     * The implementing class will be responsible for setting the registry before any calls are made
     * on this ActivationManager.
     * 
     * @param group The group
     * @param name The name
     */
    protected BasicActivationManager(String group, String name) {
        this.group = group;
        this.name = name;
    }

    /**
     * Sets the registry to use
     * 
     * @param cluster The registry
     */
    protected void setRegistry(ActivationHandlerRegistry cluster) {
        // Every delegating method dereferences registry, so this must run before any other call.
        this.registry = cluster;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getGroup() {
        return group;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxActiveOnCluster() {
        return registry.getMaxActive();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int setMaxActiveOnCluster(int max) {
        int before = registry.setMaxActive(max);
        // The new max takes effect only when this queued analysis runs, after this method returns.
        // Forcing the update pushes the change to the other registries even if local counts do not
        // move.
        this.registry.submitAnalyzeTask(true);
        return before;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean joinCluster(ActivationHandler handler) {
        // True means queued. Activation follows asynchronously on the registry's executor.
        return registry.joinCluster(handler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean leaveCluster(ActivationHandler handler) {
        return registry.leaveCluster(handler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isActive(ActivationHandler handler) {
        return registry.isActive(handler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isJoined(ActivationHandler handler) {
        return registry.isJoined(handler);
    }
}
