package com.ixravio.careaware.ibus.data.activation.impl;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.data.activation.ActivationHandler;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A registry of ActivationHandlers
 */
public abstract class ActivationHandlerRegistry {
    private static final I18N I18N = I18NFactory.createI18N(ActivationHandlerRegistry.class);

    /** The registry ID */
    private final String registryID;

    /** The active handlers */
    private final Set<ActivationHandler> active = new LinkedHashSet<ActivationHandler>();

    /** The inactive handlers */
    private final Set<ActivationHandler> notActive = new LinkedHashSet<ActivationHandler>();

    /** executor to process analysis and handler callbacks */
    private final ExecutorService executor =
            IBusUtils.withContext(Executors.newSingleThreadExecutor(IBusUtils
                    .daemonThreadFactory("ActivationHandlerRegistryThread")));

    /**
     * Creates a new ActivationHandlerRegistry
     * 
     * @param registryID The registry ID
     */
    public ActivationHandlerRegistry(String registryID) {
        this.registryID = registryID;
    }

    /**
     * @return The registry information
     */
    public ActivationHandlerRegistryInfo getInfo() {
        return new ActivationHandlerRegistryInfo(registryID).active(active.size()).notActive(
                notActive.size());
    }

    /**
     * @return The executor
     */
    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Clears all ActivationHandlers in this registry
     */
    protected synchronized void clear() {

        // Copy before clearing so the deactivation callbacks run on this snapshot while both sets
        // are already empty. Handlers that were only waiting get no callback.
        final Set<ActivationHandler> toDeactivate = new LinkedHashSet<ActivationHandler>(active);

        active.clear();
        notActive.clear();

        // Nothing is submitted when no handler was active.
        if (toDeactivate.size() > 0) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    invokeHandlers(toDeactivate, false);
                }
            });
        }
    }

    /**
     * Joins an ActivationHandler to this registry, for future possible activation
     * 
     * @param handler The ActivationHandler
     * 
     * @return True if successfully queued
     */
    public synchronized boolean joinCluster(ActivationHandler handler) {

        // A handler that is already active or already waiting is rejected, so joining twice
        // returns false. Sameness follows the handler's equals and hashCode.
        if (active.contains(handler)) {
            return false;
        } else if (notActive.add(handler)) {
            // Activation happens later on the executor thread, so true means queued, not active.
            submitAnalyzeTask(false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes an ActivationHandler from this registry, deactivating if previously active
     * 
     * @param handler The ActivationHandler
     * 
     * @return True if successfully queued
     */
    public synchronized boolean leaveCluster(final ActivationHandler handler) {

        // Remove from both sets. A handler that was only waiting leaves with no callback and no
        // new analysis.
        boolean wasActive = active.remove(handler);
        if (notActive.remove(handler) || wasActive) {
            if (wasActive) {
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        invokeHandlers(Arrays.asList(handler), false);
                        // Runs after the deactivation so the freed slot can go to a waiting
                        // handler. Forcing the update tells the other registries about the change.
                        analyzeAndUpdate(true);
                    }
                });
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets whether or not this ActivationHandler is active
     * 
     * @param handler The handler
     * 
     * @return Whether it is active
     */
    public synchronized boolean isActive(ActivationHandler handler) {
        return active.contains(handler);
    }

    /**
     * Gets whether or not this ActivationHandler is joined
     * 
     * @param handler The handler
     * 
     * @return Whether it is joined
     */
    public synchronized boolean isJoined(ActivationHandler handler) {
        return active.contains(handler) || notActive.contains(handler);
    }

    /**
     * Submits a new activation handler analysis task to do the work exactly once
     * 
     * @param forceUpdate Whether or not to force a distribution of the total handlers after update
     */
    public void submitAnalyzeTask(final boolean forceUpdate) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                analyzeAndUpdate(forceUpdate);
            }
        });
    }

    /**
     * @return The max number of active handlers
     */
    protected abstract int getMaxActive();

    /**
     * Sets the max number of active handlers
     * 
     * @param max The desired max
     * 
     * @return The previous max
     */
    protected abstract int setMaxActive(int max);

    /**
     * Gets a list of all registry info
     * 
     * @return The list of info
     */
    protected abstract List<ActivationHandlerRegistryInfo> getAllRegistryInfo();

    /**
     * Updates the rest of the other registries in this cluster
     */
    protected void updateOthers() {}

    /**
     * Analyzes and updates the ActivationHandlers for this registry
     * 
     * @param forceUpdate Whether or not to force a distribution of the total handlers after update
     */
    private void analyzeAndUpdate(boolean forceUpdate) {

        try {
            // ActivationUtils.analyze expects this list with the eldest registry first.
            List<ActivationHandlerRegistryInfo> list = getAllRegistryInfo();

            Map<String, ActivationHandlerRegistryInfo> infoMap =
                    ActivationUtils.analyze(getMaxActive(), list);

            ActivationHandlerRegistryInfo temp = infoMap.get(registryID);
            // If this registry is missing from the result, every local handler is deactivated.
            int numActive = temp != null ? temp.getActive() : 0;

            List<ActivationHandler> toDeactivate = new ArrayList<ActivationHandler>();
            List<ActivationHandler> toActivate = new ArrayList<ActivationHandler>();

            // Deactivate the most recently activated first; activate the longest waiting first
            synchronized (this) {

                I18N.trace(
                        "Updating the number of active handlers for {0}. Previous: {1}, New: {2}.",
                        new Object[] { registryID, active.size(), numActive });

                if (!active.isEmpty()) {

                    // Walk a copy backwards from the end of the insertion order, because active
                    // changes inside the loop. The copy starts at active.size(), and each pass
                    // removes one handler, so previous() cannot run off the front.
                    ListIterator<ActivationHandler> activeIterator =
                            new LinkedList<ActivationHandler>(active)
                                    .listIterator(active.size());

                    while (active.size() > numActive) {

                        ActivationHandler handler = activeIterator.previous();

                        if (active.remove(handler)) {
                            // An ousted handler goes to the end of notActive, behind the handlers
                            // already waiting.
                            notActive.add(handler);
                        }

                        toDeactivate.add(handler);
                        // Any change forces the other registries to be updated.
                        forceUpdate = true;
                    }
                }

                while (active.size() < numActive && notActive.size() > 0) {

                    // The first element in insertion order is the handler that has waited longest.
                    ActivationHandler handler = notActive.iterator().next();

                    if (notActive.remove(handler)) {
                        active.add(handler);
                    }

                    toActivate.add(handler);
                    forceUpdate = true;
                }
            }

            // Now deactivate and activate outside the lock, so that callbacks do not block
            // isActive / isJoined and the join / leave calls

            invokeHandlers(toDeactivate, false);
            // Deactivations always run before activations in the same pass.
            invokeHandlers(toActivate, true);

            // updateOthers is a no-op here unless a subclass overrides it.
            if (forceUpdate) {
                updateOthers();
            }

        } catch (Exception e) {
            // Failures are logged here, since submit would otherwise keep the exception in a
            // Future that is never read.
            I18N.error("error.analyzingState", "Error computing state.", e);
        }
    }

    /**
     * Invokes all the handlers in the list with the given activate state.
     * 
     * @param handlers The handlers
     * @param activate True to activate; False to deactivate
     */
    private static void invokeHandlers(Collection<ActivationHandler> handlers, boolean activate) {

        for (ActivationHandler handler : handlers) {
            // Catch Throwable per handler so one failing callback does not stop the rest. The
            // handler stays in the set it was already moved to.
            try {
                if (activate) {
                    handler.onActivate();
                } else {
                    handler.onDeactivate();
                }
            } catch (Throwable t) {
                if (activate) {
                    I18N.error("error.activationFailed", "Failed to activate {0}.", t, handler);
                } else {
                    I18N.error("error.deactivationFailed", "Failed to deactivate {0}.", t, handler);
                }
            }
        }
    }
}
