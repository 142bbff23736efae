package com.ixravio.careaware.ibus.container.internal;

import com.ixravio.careaware.datamodel.configuration.ConfigurationPath;
import com.ixravio.careaware.datamodel.configuration.context.ConfigurationPathContext;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.container.IBusContainer;
import com.ixravio.careaware.ibus.container.ServiceManager;
import com.ixravio.careaware.ibus.container.state.ServiceGroupState;
import com.ixravio.careaware.ibus.core.ContextMap;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectValue;
import com.ixravio.careaware.ibus.core.bind.exception.FailedInstantiationException;
import com.ixravio.careaware.ibus.core.concurrent.TransactionContext;
import com.ixravio.careaware.ibus.core.tenant.Tenant;
import com.ixravio.careaware.ibus.core.tenant.TenantContext;
import com.ixravio.careaware.ibus.service.ServiceConstants;
import com.ixravio.careaware.ibus.service.annotation.inject.ServiceGroup;
import com.ixravio.careaware.ibus.service.annotation.inject.ServiceNum;
import com.ixravio.careaware.ibus.service.annotation.inject.ServicePath;
import com.ixravio.careaware.ibus.service.annotation.inject.ServiceType;
import com.ixravio.careaware.services.serviceproxy.configuration.ConfigurationChangeListener;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;
import com.ixravio.icommand.ContextData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;

import javax.annotation.PreDestroy;

/**
 * Groups a configured number of service threads that share one configuration, and swaps in
 * configuration changes at runtime when every thread can accept them.
 */
public class InternalServiceGroup implements ConfigurationChangeListener {

    /**
     * Configuration path used for configuration shared across all iBus services.
     */
    public static final ConfigurationPath SHARED_PATH = new ConfigurationPath("iBusService", "");

    /** The I18N utility for logging. */
    private static final I18N I18N = I18NFactory.createI18N(InternalServiceGroup.class);

    @InjectValue
    private ObjectLoader loader;

    @ServiceType
    private String serviceType;

    @ServiceGroup
    private String serviceGroup;

    @ServicePath
    private String servicePath;

    @InjectValue
    private InternalContainerConnection connection;

    @InjectValue
    private InternalConfigurationCache configCache;

    @InjectValue
    private IBusContainer container;

    /**
     * The threads to execute service logic calls and dispatch to the appropriate locations.
     */
    private final List<InternalServiceThread> serviceThreads = Collections
        .synchronizedList(new ArrayList<InternalServiceThread>());

    /**
     * The {@link Map} that maintains the latest {@link ConfigurationPath} in use for the
     * {@link ServiceManager}. This is keyed by the {@link ConfigurationPath#getKey()} method.
     */
    private final Map<String, ConfigurationPath> currentPaths = new LinkedHashMap<String, ConfigurationPath>();

    /**
     * {@code true} if the service group is using Millennium configuration override property.
     */
    private boolean hasMillConfig;

    /**
     * {@code true} if the service group is using Millennium DB configuration override property.
     */
    private boolean hasMillDBConfig;
    
    /**
     * Constructs an iBus Service group using the specified loader and serves 
     * as a configuration point for the service instances.
     *
     * @param loader the object loader associated with the iBus Service group
     */
    private InternalServiceGroup(ObjectLoader loader) {
        // Binds this group into its own loader so objects it creates, such as service threads, can
        // be injected with it.
        loader.bind(InternalServiceGroup.class, this);
    }

    @PreDestroy
    private void destroy() throws Exception {
        // Threads are released before the group scope so each one is shut down while group-level
        // bindings still exist.
        loader.release(IBusUtils.safeCopy(serviceThreads));
        loader.releaseScope("serviceGroup", serviceGroup);
        // Deregisters the same two paths that registerForConfigChanges registers.
        connection.deregisterConfigListener(this, new ConfigurationPath(serviceType, servicePath), SHARED_PATH);
    }

    List<ServiceManager> getManagers() {
        List<ServiceManager> managers = new ArrayList<ServiceManager>();
        // Iterates a copy so threads added or removed concurrently do not disturb the loop.
        for (InternalServiceThread thread : IBusUtils.safeCopy(serviceThreads)) {
            managers.add(thread.getManager());
        }
        return managers;
    }

    ServiceGroupState getState() {
        ServiceGroupState.Builder builder = new ServiceGroupState.Builder().serviceType(serviceType).configPath(servicePath);
        for (InternalServiceThread thread : IBusUtils.safeCopy(serviceThreads)) {
            builder.addInstances(thread.getState());
        }
        return builder.build();
    }

    void setInstanceCount(int count) throws FailedInstantiationException {
        // Grows by appending threads; each gets its own child loader so its ServiceNum binding
        // stays scoped to that thread.
        while (serviceThreads.size() < count) {
            ObjectLoader threadScope = loader.newLoader();
            // Numbers are one-based, taken from the current size; with 2 threads the new one gets
            // "3".
            threadScope.bindToAnnotation(ServiceNum.class, String.valueOf(serviceThreads.size() + 1));
            InternalServiceThread thread = threadScope.newInstance(InternalServiceThread.class);
            serviceThreads.add(thread);
        }
        // Shrinks from the end so the remaining numbers stay contiguous from 1. A count of zero or
        // less releases every thread.
        while (serviceThreads.size() > count) {
            InternalServiceThread thread = serviceThreads.remove(serviceThreads.size() - 1);
            loader.release(thread);
        }
    }

    /**
     * Returns the {@link #currentPaths}.
     *
     * @return the current paths
     */
    public Map<String, ConfigurationPath> getCurrentPaths() {
        // Returns the live map, not a copy.
        return currentPaths;
    }

    @Override
    public String toString() {
        return "ServiceGroup[serviceType=" + serviceType + ", servicePath=" + servicePath + "]";
    }

    int submitStartupTasks(BlockingQueue<Future<Void>> completionQueue, boolean parallelStart) throws Exception {
        List<InternalServiceThread> copy = IBusUtils.safeCopy(serviceThreads);
        I18N.log("log.starting", "Starting {0} instance(s) of {1} using the configuration named \"{2}\".", copy.size(),
            serviceType, servicePath);
        // Configuration is loaded and bound before any startup task is submitted, so every thread
        // starts with it.
        bindConfig(loadConfig());

        // The index passed to each thread is 0 for all threads on a parallel start, and 0, 1, 2...
        // on a sequential start.
        int count = 0;
        for (InternalServiceThread thread : copy) {
            thread.submitStartupTask(completionQueue, count);
            if (!parallelStart) {
                count++;
            }
        }
        return copy.size();
    }

    synchronized void registerForConfigChanges() throws Exception {
        ConfigurationPath path = new ConfigurationPath(serviceType, servicePath);
        // A false result means this listener was already registered for these paths; synchronized
        // keeps concurrent calls from interleaving.
        if (connection.registerConfigListener(this, path, SHARED_PATH)) {
            I18N.log("log.registerConfig", "Registered for config changes to {0} and {1}.", path.getKey(), SHARED_PATH
                .getKey());
        } else {
            I18N.trace("Already listening for config changes to {0} and {1}.", path.getKey(), SHARED_PATH.getKey());
        }
    }

    @Override
    public void onConfigurationChange(ConfigurationPath change) {
        TransactionContext.Advanced.setTransactionName("IBusMessage", "PUBLISH/IBusContainer/ConfigurationChange");
        try {
            ContextData newConfig = loadConfig();
            ContextData oldConfig = loader.get(ContextData.class);
            List<InternalServiceThread> copy = IBusUtils.safeCopy(serviceThreads);

            // Every thread must accept the change before anything is bound; one refusal leaves the
            // old configuration bound for all threads.
            for(InternalServiceThread thread : copy) {
                if(!shouldSwap(newConfig, oldConfig, change, thread)) {
                    I18N.log("log.unableToSwap", "Configuration change is not able to be auto swapped. Please restart the services to get the latest configuration.");
                    return;
                }
            }
            
            // Bound before AUTO_SWAP is invoked so the swapping threads read the new
            // configuration.
            bindConfig(newConfig);

            I18N.log("log.bindConfig", "Successfully bound configuration change.");
            for (InternalServiceThread thread : copy) {
                if (thread.getManager().isAutoSwap()) {
                    thread.invokeAction(InternalServiceThread.AUTO_SWAP);
                }
                // Active paths are updated for every thread, whether or not it auto swaps.
                thread.getManager().updateActivePaths(change);
            }
        } catch (Exception e) {
            I18N.error("error.autoSwap", "Unable to automatically reconfigure.", e);
        } finally {
            // State is published even after an early return or a failure.
            container.publishState();
        }
    }
    
    private boolean shouldSwap(ContextData newConfig, ContextData oldConfig, ConfigurationPath change, InternalServiceThread thread) throws Exception {
        // An unchanged configuration always allows the swap, with no further checks.
        if(IBusUtils.equal(oldConfig, newConfig)) {
            return true;
        }else {
            I18N.log("log.configurationChange", "The configuration has changed for: {0}", change);
        }

        if (!thread.getManager().canSwapConfiguration(newConfig)) {
            I18N.log("log.canSwapMethod", "A loaded class is unable to take configuration change. Please restart the services to get the latest configuration.");
            return false;
        }

        // Check mill configuration updated
        if (hasMillConfig && isMillConfigUpdated(newConfig, oldConfig)) {
            return false;
        }

        // Check mill db configuration updated
        if (hasMillDBConfig && isMillDBConfigUpdated(newConfig, oldConfig)) {
            return false;
        }

        // Without auto swapping, a change to this service group's own
        // configuration cannot be swapped in.
        if (!thread.getManager().isAutoSwap() && isServiceConfigUpdated(change)) {
            return false;
        }
        
        return true;
    }

    ContextData loadConfig() throws IBusConnectionException {
        // Both paths must be in the cache before createConfig reads them.
        configCache.loadConfig(IBusUtils.asList(SHARED_PATH, new ConfigurationPath(serviceType, servicePath)));
        ContextData config = createConfig();
        // These flags follow the most recently loaded configuration, even when it is not bound
        // afterwards.
        hasMillConfig = config.get(ServiceConstants.MILLENNIUM_OVERRIDE) != null;
        hasMillDBConfig = config.get(ServiceConstants.MILLENNIUM_DB_OVERRIDE) != null;
        return config;
    }

    void bindConfig(ContextData config) {
        loader.bind(ContextData.class, config);
        setCurrentPaths();
    }

    private ContextData createConfig() {
        ContextData config = new ContextData();
        ConfigurationPathContext sharedPath = configCache.getConfig(SHARED_PATH);
        // Layers are applied in order shared, group, then tenant service config; reordering
        // changes which layer is applied last for a key they share.
        config.copy(sharedPath.getConfiguration());
        ConfigurationPathContext groupPath = configCache.getConfig(new ConfigurationPath(serviceType, servicePath));
        config.copy(groupPath.getConfiguration());
        tryInsertExternalServiceConfig(config);

        // The config holds credentials, so only the group is traced.
        I18N.trace("*** Final ContextData Config created for: {0}", this);
        return config;
    }

    /**
     * Retrieves the configuration associated to the external service and puts it onto the given config.
     * 
     * @param config The configuration to update. Cannot be {@code null}.
     */
    private static void tryInsertExternalServiceConfig(ContextData config) {
        Tenant currentTenant = TenantContext.getTenant();
        // Without a tenant the configuration comes only from the shared and group paths.
        if (currentTenant == null) {
            return;
        }
        ContextMap serviceConfig = (ContextMap) currentTenant.getAttribute(Tenant.SERVICE_CONFIG);
        if (serviceConfig != null) {
            config.copy(ContextData.fromContextMap(serviceConfig));
        }
    }

    /**
     * Clones the {@link #SHARED_PATH} and {@code serviceType/servicePath} {@link ConfigurationPath ConfigurationPaths}
     * in the {@link #configCache} and inserts them into the {@link #currentPaths} {@link Map}.
     */
    private void setCurrentPaths() {
        // Clones are stored so currentPaths does not share path objects held by the cache.
        ConfigurationPath sharedPath = configCache.getConfig(SHARED_PATH).clonePath();
        ConfigurationPath groupPath = configCache.getConfig(new ConfigurationPath(serviceType, servicePath))
            .clonePath();
        // Entries are keyed by path key, so rebinding replaces the earlier entries instead of
        // adding new ones; insertion order keeps the shared path first.
        currentPaths.put(sharedPath.getKey(), sharedPath);
        currentPaths.put(groupPath.getKey(), groupPath);
    }

    /**
     * Returns {@code true} if Millennium configuration is updated.
     * 
     * @param newConfig The new configuration
     * @param oldConfig The old configuration
     * @return {@code true} if Millennium configuration is updated
     */
    private static boolean isMillConfigUpdated(ContextData newConfig, ContextData oldConfig) {
        // Any one of password, username or domain differing counts as an update.
        boolean isUpdated = !IBusUtils.equal(newConfig.get(ServiceConstants.MILLENNIUM_PASSWORD),
            oldConfig.get(ServiceConstants.MILLENNIUM_PASSWORD)) ||

            !IBusUtils.equal(newConfig.get(ServiceConstants.MILLENNIUM_USERNAME),
                oldConfig.get(ServiceConstants.MILLENNIUM_USERNAME)) ||

            !IBusUtils.equal(newConfig.get(ServiceConstants.MILLENNIUM_DOMAIN),
                oldConfig.get(ServiceConstants.MILLENNIUM_DOMAIN));

        if (isUpdated) {
            I18N.log("log.millConfigUpdated", "Millennium configuration updated.");
        } else {
            I18N.log("log.millConfigNotUpdated", "Millennium configuration not updated.");
        }
        return isUpdated;
    }

    /**
     * Returns {@code true} if Millennium DB configuration is updated.
     * 
     * @param newConfig The new configuration
     * @param oldConfig The old configuration
     * @return {@code true} if Millennium Databse configuration is updated
     */
    private static boolean isMillDBConfigUpdated(ContextData newConfig, ContextData oldConfig) {
        // Any one of connection string, password or username differing counts as an update.
        boolean isUpdated = !IBusUtils.equal(newConfig.get(ServiceConstants.MILLENNIUM_DB_CONNECTION_STRING),
            oldConfig.get(ServiceConstants.MILLENNIUM_DB_CONNECTION_STRING)) ||

            !IBusUtils.equal(newConfig.get(ServiceConstants.MILLENNIUM_DB_PASSWORD),
                oldConfig.get(ServiceConstants.MILLENNIUM_DB_PASSWORD)) ||

            !IBusUtils.equal(newConfig.get(ServiceConstants.MILLENNIUM_DB_USERNAME),
                oldConfig.get(ServiceConstants.MILLENNIUM_DB_USERNAME));

        if (isUpdated) {
            I18N.log("log.millDBConfigUpdated", "Millennium Databse configuration updated.");
        } else {
            I18N.log("log.millDBConfigNotUpdated", "Millennium Databse configuration not updated.");
        }
        return isUpdated;
    }

    /**
     * Returns {@code true} if the change targets this service group's own configuration path.
     * 
     * @param change The changed configuration path
     * @return {@code true} if service deployment is updated
     */
    private boolean isServiceConfigUpdated(ConfigurationPath change) {
        // Get the current service deployment informations.
        ConfigurationPath groupPath = new ConfigurationPath(serviceType, servicePath);

        // Both the type ID and the path must match; a change to the shared path never matches
        // here.
        boolean isUpdated = groupPath.getTypeID().equals(change.getTypeID()) &&
            groupPath.getPath().equals(change.getPath());

        if (isUpdated) {
            I18N.log("log.serviceConfigUpdated", "Service configuration updated.");
        } else {
            I18N.log("log.serviceConfigNotUpdated", "Service configuration not updated.");
        }
        return isUpdated;
    }

}
