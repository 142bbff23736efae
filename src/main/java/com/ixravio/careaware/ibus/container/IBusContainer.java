package com.ixravio.careaware.ibus.container;

import com.ixravio.careaware.datamodel.configuration.ConfigurationPath;
import com.ixravio.careaware.datamodel.configuration.context.ConfigurationPathContext;
import com.ixravio.careaware.ibus.connection.ConnectionManager;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.container.internal.ContainerValidation;
import com.ixravio.careaware.ibus.container.internal.InternalConfigurationCache;
import com.ixravio.careaware.ibus.container.internal.InternalContainerConnection;
import com.ixravio.careaware.ibus.container.internal.InternalServiceBlocker;
import com.ixravio.careaware.ibus.container.internal.InternalServiceGroup;
import com.ixravio.careaware.ibus.container.internal.InternalServiceType;
import com.ixravio.careaware.ibus.container.state.ContainerState;
import com.ixravio.careaware.ibus.container.state.LifecycleState;
import com.ixravio.careaware.ibus.core.EnvironmentDetails;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.annotation.Environment;
import com.ixravio.careaware.ibus.core.bind.BindingQualifier;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectValue;
import com.ixravio.careaware.ibus.core.bind.exception.FailedInstantiationException;
import com.ixravio.careaware.ibus.core.bind.exception.MissingBindingException;
import com.ixravio.careaware.ibus.service.annotation.inject.ContainerName;
import com.ixravio.careaware.ibus.service.annotation.inject.ContainerNum;
import com.ixravio.careaware.ibus.service.annotation.inject.ScenarioName;
import com.ixravio.careaware.ibus.service.annotation.inject.ServiceType;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;
import com.ixravio.icommand.ContextData;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

/**
 * Container for executing services within an IBus Agent.
 */
public class IBusContainer {// NO_UCD (use private)
    private static final I18N I18N = I18NFactory.createI18N(IBusContainer.class);

    @InjectValue
    private ObjectLoader loader;

    @Environment
    private String environment;

    @ScenarioName
    private String scenarioName;

    @ContainerName
    private String containerName;

    @InjectValue
    private InternalContainerConnection connection;

    @InjectValue
    private InternalConfigurationCache configCache;

    @InjectValue
    private ContainerValidation validation;

    /**
     * This is read once when the instance is created and is null when the property is unset.
     */
    private final String agentName = System.getProperty("ibus.container.agent.name.short");
    /**
     * Insertion order follows the order of the service list in the configuration, so state groups
     * and startup tasks keep that order. Readers go through IBusUtils.safeCopy because reload and
     * stop mutate this map.
     */
    private final Map<String, InternalServiceType> serviceTypes =
            Collections.synchronizedMap(new LinkedHashMap<String, InternalServiceType>());
    /**
     * This is the nesting depth of suppressPublish(true) calls. Publishing is skipped while it is
     * above zero.
     */
    private final AtomicInteger suppressCount = new AtomicInteger();

    /**
     * This is volatile because getState, start and stop may run on different threads.
     */
    private volatile LifecycleState state = LifecycleState.NOT_CREATED;
    private ConfigurationPath currentPath;
    private String containerType = "";
    private long startTime;
    private long startDuration;
    private long stopTime;
    private long stopDuration;

    /**
     * Generates a management environment for the specified primary environment and container name.
     *
     * @param environment the primary environment name for the container.
     * @param containerName the name of the container.
     *
     * @return the generated management environment.
     */
    public static String getManagementEnvironment(String environment, String containerName) {
        EnvironmentDetails.Builder builder = EnvironmentDetails.builder(environment);
        // The metadata is the connection type (empty when the property is unset), then the
        // container name, then "Management".
        builder.metaData(System.getProperty("com.ixravio.careaware.ibus.container.connectionType", ""));
        builder.appendMetaData(containerName);
        builder.appendMetaData("Management");
        if (Boolean.getBoolean("com.ixravio.careaware.ibus.container.localBroker")) {
            // The localBroker flag points the management environment at "LOCAL" and passes no
            // secondary endpoints.
            builder.primaryEndpoint("LOCAL").secondaryEndpoints();
        }
        return builder.build().toString();
    }

    /**
     * Creates a new container based on the given ObjectLoader
     *
     * @param loader the base ObjectLoader to get objects from.
     * @param scenarioName the initial scenario to start.
     * @param containerName the name of the container.
     * @param containerNum the container number.
     *
     * @return the new container.
     * @throws MissingBindingException if the class cannot be instantiated because an objected needed for the
     *         instantiation is missing.
     * @throws FailedInstantiationException if there is an error instantiating the specified class.
     */
    public static IBusContainer newContainer(ObjectLoader loader, String scenarioName, String containerName,
            int containerNum) throws MissingBindingException, FailedInstantiationException {
        return newContainer(loader, scenarioName, containerName, containerNum, null);
    }

    /**
     * Creates a new container based on the given ObjectLoader
     *
     * @param loader the base ObjectLoader to get objects from.
     * @param scenarioName the initial scenario to start.
     * @param containerName the name of the container.
     * @param containerNum the container number.
     * @param startOnError true if the container should attempt to start a service that failed to save the progress of
     *        the other services. This parameter may be null to use the default.
     *
     * @return the new container.
     * @throws MissingBindingException if the class cannot be instantiated because an objected needed for the
     *         instantiation is missing.
     * @throws FailedInstantiationException if there is an error instantiating the specified class.
     */
    public static IBusContainer newContainer(ObjectLoader loader, String scenarioName, String containerName,
            int containerNum, Boolean startOnError) throws MissingBindingException, FailedInstantiationException {
        // A child loader keeps the scenario, name and number bindings out of the caller's loader.
        ObjectLoader containerLoader = loader.newLoader();

        containerLoader.bindToAnnotation(ScenarioName.class, scenarioName);
        // The tenant suffix becomes part of the name, so getName and the state report return the
        // suffixed value.
        containerLoader.bindToAnnotation(ContainerName.class, containerName + InternalContainerConnection.atTenant());
        containerLoader.bindToAnnotation(ContainerNum.class, String.valueOf(containerNum));

        // When this is null, nothing is bound and the injected default for ignoreFailedStart
        // applies.
        if (startOnError != null) {
            containerLoader.bindToName("ignoreFailedStart", startOnError);
        }
        return containerLoader.get(IBusContainer.class, new BindingQualifier().defaultBinding(IBusContainer.class));
    }

    private IBusContainer(ObjectLoader loader) {
        // The instance registers itself before injection, so objects built from this loader
        // receive this container. It is unbound again in stopInternal.
        loader.bind(IBusContainer.class, this);
    }

    @PostConstruct
    void validate() {
        // If the connection holds a different container, the name is already in use. Throwing here
        // aborts creation.
        if (connection.getContainer() != this) {
            throw new IllegalStateException(I18N.translate("error.duplicateContainers",
                    "Another container for {0} is already running", containerName));
        }
    }

    /**
     * Gets the unique name of the container.
     *
     * @return the container name.
     */
    public String getName() {
        return containerName;
    }

    public String getScenarioName() {
        return scenarioName;
    }

    /**
     * Gets the current state of the container.
     *
     * @return the current state.
     */
    public ContainerState getState() {
        ContainerState.Builder b = new ContainerState.Builder();
        b.instanceID(containerName).containerName(containerName).scenarioName(scenarioName)
                .containerType(containerType).state(state);

        b.agentShortName(agentName).hostName(IBusUtils.getHostName()).version("1.30.0");

        b.startTimeMillis(startTime).startDurationMillis(startDuration).stopTimeMillis(stopTime)
                .stopDurationMillis(stopDuration);

        // The memory figures cover the whole JVM, not this container alone. For example, total 512
        // MB with 200 MB free reports 312 MB used.
        long total = Runtime.getRuntime().totalMemory();
        long free = Runtime.getRuntime().freeMemory();
        b.maxMemory(Runtime.getRuntime().maxMemory()).committedMemory(total).usedMemory(total - free);

        if (currentPath != null) {
            b.paths(currentPath);
        }

        for (InternalServiceType type : IBusUtils.safeCopy(serviceTypes).values()) {
            b.addGroups(type.getStates());
        }
        return b.build();
    }

    /**
     * Sends an update of the current container state.
     */
    public void publishState() {
        if (suppressCount.get() > 0) {
            return;
        }
        connection.publishState(getState(), null);
    }

    /**
     * Call this method with a value of true to suppress all calls to {@link #publishState()}. This call must be paired
     * with a {@link #suppressPublish(boolean)} call with a value of false to reverse the suppression. Multiple calls to
     * this method are nested and require the same number of calls to {@link #suppressPublish(boolean)} with a
     * value of false to stop the publishing suppression. Only the final call to {@link #suppressPublish(boolean)} with
     * a value of false will call {@link #publishState()}.
     */
    public void suppressPublish(boolean suppressed) {
        if (suppressed) {
            // For example, true, true, false leaves the count at 1 with no publish. The next false
            // reaches 0 and publishes once.
            suppressCount.incrementAndGet();
        } else if (suppressCount.decrementAndGet() == 0) {
            publishState();
        }
    }

    /**
     * Initializes and starts the container.
     *
     * @return true if the container was started, false if no work was done (such as when a configuration is not
     *         configured).
     *
     * @throws Exception if an error occurred initializing or starting the container.
     */
    public boolean start() throws Exception {
        // Calling start again on a started container does nothing.
        if (state == LifecycleState.STARTED) {
            return true;
        }
        startTime = System.currentTimeMillis();

        boolean success = false;
        try {
            // The wait is skipped for the ConfigurationContainer scenario and while the
            // environment is in downtime.
            if (!"ConfigurationContainer".equals(scenarioName) && !ConnectionManager.isInDowntime(environment)) {
                waitForConfigServiceToStart();
            }
            ContextData containerConfig = loadContainerConfig();
            if (containerConfig == null) {
                // The finally block still runs stopInternal on this path because success stays
                // false, so bindings and the containerName scope are released.
                return false; // no work needed
            }

            I18N.log("log.initializing", "Initializing {0}.", containerName);

            // The state moves to STOPPED before registering, so the first published state shows
            // the container as created but not yet started.
            state = LifecycleState.STOPPED;
            connection.registerContainer();
            publishState();

            reloadServiceTypes(containerConfig);
            publishState();

            I18N.log("log.starting", "Starting services for {0}", containerName);
            startAndWaitForServices();

            state = LifecycleState.STARTED;
            startDuration = System.currentTimeMillis() - startTime;

            publishState();
            I18N.log("log.started", "Successfully started {0}.", containerName);
            success = true;
            return true;
        } finally {
            if (!success) {
                // Any exception or early return tears down whatever was set up so far.
                stopInternal();
            }
        }
    }

    /**
     * Stops and releases the container.
     */
    @PreDestroy
    public void stop() {
        // stopInternal does not check ownership, so this guard keeps stop from tearing down when
        // another container holds the connection or this one was never created.
        if ((connection != null && connection.getContainer() != this) || state == LifecycleState.NOT_CREATED) {
            return;
        }

        stopInternal();
    }

    private void stopInternal() {
        // These flags are captured before the state is changed below.
        boolean wasCreated = state != LifecycleState.NOT_CREATED;
        boolean wasStarted = state == LifecycleState.STARTED;

        if (wasCreated) {
            stopTime = System.currentTimeMillis();
            I18N.log("log.stopping", "Shutting down {0}", containerName);
            state = LifecycleState.STOPPED;
        }
        loader.unbind(IBusContainer.class, this);

        if (connection != null) {
            connection.deregisterContainer();
            // A STOPPED state is published only if the container had reached STARTED. The
            // NOT_CREATED state is published further down.
            if (wasStarted) {
                publishState();
            }
        }

        Map<String, InternalServiceType> copy = IBusUtils.safeCopy(serviceTypes);
        // The map is emptied before the copy's types are released, so getState no longer reports
        // types that are being released.
        serviceTypes.clear();

        loader.release(copy.values());

        // This releases objects bound under the containerName scope, so a later container with the
        // same name starts fresh.
        loader.releaseScope("containerName", containerName);

        if (wasCreated) {
            state = LifecycleState.NOT_CREATED;
            stopDuration = System.currentTimeMillis() - stopTime;
            if (connection != null) {
                publishState();
            }
            I18N.log("log.stopped", "Shutdown complete for {0}", containerName);
        }
    }

    private ContextData loadContainerConfig() throws IBusConnectionException {
        configCache.updateConnectionEndpointConfig(environment);
        try {
            configCache.loadConfig(IBusUtils.asList(new ConfigurationPath("iBusContainer", scenarioName)));
        } catch (MissingResourceException e) {
            I18N.log("log.noConfig", "There is no scenario configuration {0} does not exist for {1}", scenarioName,
                    containerName);
            return null;
        }

        ConfigurationPathContext path = configCache.getConfig(new ConfigurationPath("iBusContainer", scenarioName));
        // The path and container type are recorded before validation, so getState reports them
        // even when validation declines to run the container.
        currentPath = path.clonePath();

        ContextData containerConfig = path.getConfiguration();
        containerType = containerConfig.get(ContainerUtils.CONTAINER_TYPE, "");
        if (!validation.shouldRunContainer(path, scenarioName, containerName)) {
            return null;
        }
        loader.bindToName("containerConfig", containerConfig);

        // Set hyper tracing
        String tracing = containerConfig.get(ContainerUtils.HYPER_TRACING_ENABLED, "DISABLED");
        // The tracing value is always bound, defaulting to "DISABLED", and is logged only when it
        // is something else.
        loader.bindToName("hyperTracingSupport", tracing);
        if (!"DISABLED".equals(tracing)) {
            I18N.log("log.hyperTracingSupport", "Hyper Tracing has been set to {0} for {1}.", tracing, containerName);
        }
        return containerConfig;
    }

    private void waitForConfigServiceToStart() {
        try {
            InternalServiceBlocker blocker = loader.get(InternalServiceBlocker.class);
            blocker.waitForServicesToStart(IBusUtils.asMap("ConfigurationService", "DELAY"), null);
        } catch (Exception e) {
            I18N.error("error.waitForConfig",
                    "Error waiting for configuration service. Loading container configuration from cache.", e);
        }
    }

    private void reloadServiceTypes(ContextData containerConfig) throws IBusConnectionException,
            MissingBindingException, FailedInstantiationException {
        Map<String, List<ContextData>> typeToGroupConfigs = new LinkedHashMap<>();
        // Entries that share a service type are grouped under one key, in the order they first
        // appear.
        for (ContextData groupConfig : containerConfig.getList(ContainerUtils.SERVICE_LIST)) {
            String serviceType = groupConfig.get(ContainerUtils.SERVICE_TYPE, "");
            if (serviceType.isEmpty()) {
                I18N.error(
                        "error.missingType",
                        "Blank service type defined for container {0}. Ignoring the service entry, but the configuration needs to be fixed.",
                        containerName);
                continue;
            }
            IBusUtils.addToList(typeToGroupConfigs, serviceType, groupConfig);
        }

        // The shared path is always loaded, ahead of every group's paths.
        List<ConfigurationPath> pathsToLoad = IBusUtils.asList(InternalServiceGroup.SHARED_PATH);
        for (Map.Entry<String, List<ContextData>> entry : typeToGroupConfigs.entrySet()) {
            String serviceType = entry.getKey();

            // An existing type instance is reused, so its groups are reloaded in place. A new type
            // gets its own child loader bound to its ServiceType.
            InternalServiceType instance = serviceTypes.get(serviceType);
            if (instance == null) {
                ObjectLoader typeLoader = loader.newLoader();
                typeLoader.bindToAnnotation(ServiceType.class, serviceType);
                instance = typeLoader.get(InternalServiceType.class);
                serviceTypes.put(serviceType, instance);
            }
            pathsToLoad.addAll(instance.reloadServiceGroups(entry.getValue()));
        }

        // Types that are no longer in the configuration are removed from the map and released.
        Set<String> toRelease = IBusUtils.safeCopy(serviceTypes).keySet();
        toRelease.removeAll(typeToGroupConfigs.keySet());

        for (String key : toRelease) {
            loader.release(serviceTypes.remove(key));
        }
        // All collected paths are loaded in one call, after every type has reloaded its groups.
        configCache.loadConfig(pathsToLoad);
    }

    private void startAndWaitForServices() throws Exception {
        LinkedBlockingQueue<Future<Void>> completionQueue = new LinkedBlockingQueue<>();

        Map<String, InternalServiceType> copy = IBusUtils.safeCopy(serviceTypes);
        int count = 0;
        for (InternalServiceType type : copy.values()) {
            count += type.submitStartupTasks(completionQueue);
        }

        // count is the sum reported by submitStartupTasks. take() blocks until each of that many
        // futures has been queued.
        for (int i = 0; i < count; i++) {
            Future<Void> future = completionQueue.take();
            try {
                future.get();
            } catch (ExecutionException e) {
                // The cause is rethrown so the caller sees the original exception. A cause that is
                // not an Exception stays wrapped. The first failure stops the wait, and start's
                // finally then stops the container.
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        }
    }
}
