/*
 * Runs the per-tenant iBus containers of one process in a Docker deployment, from startup through
 * configuration-driven changes to shutdown. start() builds an init thread pool and submits one
 * task, for the tenant named by the system property or for no tenant. verifyStartup then waits on
 * that task under one shared time budget. Each task registers a TenantContainer whose
 * configuration listener later starts or stops its container on the same pool. tenantContainers
 * and startupTasks are shared between the calling thread, the pool threads and the status logger,
 * and every tenant-scoped step sets the thread-local tenant context first and clears it
 * afterwards.
 */
package com.ixravio.careaware.ibus.container;

import com.ixravio.careaware.datamodel.configuration.ConfigurationPath;
import com.ixravio.careaware.datamodel.configuration.context.ConfigurationPathContext;
import com.ixravio.careaware.ibus.connection.ConnectionManager;
import com.ixravio.careaware.ibus.connection.ConsolidateMode;
import com.ixravio.careaware.ibus.connection.IBusConnection;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.message.MessageSubscriptionManager;
import com.ixravio.careaware.ibus.container.internal.ContainerValidation;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.bind.annotation.DefaultBinding;
import com.ixravio.careaware.ibus.core.bind.exception.FailedInstantiationException;
import com.ixravio.careaware.ibus.core.bind.exception.MissingBindingException;
import com.ixravio.careaware.ibus.core.concurrent.ScalingThreadPoolExecutor;
import com.ixravio.careaware.ibus.core.observable.CareAwareEvent;
import com.ixravio.careaware.ibus.core.observable.Observers;
import com.ixravio.careaware.ibus.core.tenant.Tenant;
import com.ixravio.careaware.ibus.core.tenant.TenantContext;
import com.ixravio.careaware.ibus.core.tenant.TenantRegistry;
import com.ixravio.careaware.ibus.core.tenant.qualifier.TenantQualifier;
import com.ixravio.careaware.ibus.service.annotation.inject.AgentName;
import com.ixravio.careaware.ibus.service.annotation.inject.ContainerName;
import com.ixravio.careaware.ibus.service.annotation.inject.ContainerNum;
import com.ixravio.careaware.ibus.service.annotation.inject.JvmName;
import com.ixravio.careaware.ibus.service.annotation.inject.ScenarioName;
import com.ixravio.careaware.services.serviceproxy.configuration.ConfigurationChangeListener;
import com.ixravio.careaware.services.serviceproxy.configuration.ConfigurationServiceProxy;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;
import com.ixravio.ibus.tenant.TenantConfig;
import com.ixravio.icommand.ContextData;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * Container support for utilizing {@link IBusContainer} implementations in a Docker environment.
 *
 * At startup, the container will attempt to initialize a container for the configured tenant, and will register a
 * listener for changes. Changes to the container configuration may prompt container initialization/shutdown to align
 * with the current state.
 */
public abstract class DockerIBusContainer {
    public static final Integer DEFAULT_START_TIMEOUT_SECONDS = 200;
    public static final Integer DEFAULT_STATUS_LOG_INTERVAL_MINUTES = 5;
    public static final Integer DEFAULT_STATUS_LOG_INTERVAL_NO_CHANGE_MINUTES = 60;

    public static final String ENVIRONMENT_NAME = "ibus.envName";
    public static final String SCENARIO_NAME = "ibus.scenarioName";
    public static final String CONTAINER_NUM = "ibus.containerNum";
    public static final String JVM_NAME = "ibus.jvmName";
    public static final String HOST_NAME = "ibus.hostName";
    public static final String START_TIMEOUT_SECONDS = "ibus.container.start.timeout";
    public static final String STATUS_LOG_INTERVAL_MINUTES = "ibus.container.status.logInterval.minutes";
    public static final String STATUS_LOG_INTERVAL_NO_CHANGE_MINUTES =
            "ibus.container.status.logInterval.noChange.minutes";
    /**
     * Category of the observer events sent on configuration-driven starts and stops, with the
     * actions CONFIG_CHANGE_START and CONFIG_CHANGE_STOP.
     */
    public static final String OBSERVABLE_CONTAINER_CATEGORY = "iBusContainerEvent";
    private static final I18N I18N = I18NFactory.createI18N(DockerIBusContainer.class);

    private final ContainerStatusBuilder statusBuilder;
    private final Duration startupTimeout;
    private final Duration statusLogInterval;
    private final Duration statusLogIntervalNoChange;
    private final String agentName;
    private final String jvmName;
    private final String containerNum;
    protected final String scenarioName;
    protected final String containerName;
    protected final ObjectLoader loader;
    protected TenantContext.ThreadLocalTenantContext tenantCtx;
    /**
     * Keyed by tenant short name, with a null key for a tenantless deployment, which LinkedHashMap
     * permits. The synchronized wrapper guards only single calls, so readers iterate over a copy
     * made with safeCopy.
     */
    protected final Map<String, TenantContainer> tenantContainers =
            Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Init futures under the same short-name keys as tenantContainers. verifyStartup waits on
     * them, and the status builder receives a copy of them.
     */
    protected final Map<String, Future<?>> startupTasks = Collections.synchronizedMap(new LinkedHashMap<>());
    private ScheduledExecutorService statusLogExecutor;

    /**
     * Runs both the startup task and later configuration-triggered start and stop tasks. It is
     * built anew in each start() because stop() shuts it down.
     */
    protected ExecutorService containerExecutor;
    /**
     * One shared instance, bound into every child loader and also consulted directly when
     * configuration changes.
     */
    protected final ContainerValidation validation = new DockerContainerValidation();
    private final int maxContainerInitThreads;
    /**
     * Set once the tenant task is submitted and cleared by stop(). Only getContainerStatus reports
     * it.
     */
    private boolean started;
    /**
     * Makes start() run once. Only stop() resets it, so a start that threw must be followed by
     * stop() before a retry.
     */
    private final AtomicBoolean attemptedStart = new AtomicBoolean(false);
    /**
     * Constructs a new container, looking up its scenario, agent, JVM and container names from the given loader.
     */
    public DockerIBusContainer(
            Duration startupTimeout,
            ObjectLoader loader,
            ContainerStatusBuilder statusBuilder,
            Duration statusLogInterval,
            Duration statusLogIntervalNoChange,
            int maxContainerInitThreads
    ) {
        this.startupTimeout = startupTimeout;
        this.loader = loader;
        this.statusBuilder = statusBuilder;
        this.statusLogInterval = statusLogInterval;
        this.statusLogIntervalNoChange = statusLogIntervalNoChange;
        this.maxContainerInitThreads = maxContainerInitThreads;

        // Identity values are read once here. containerNum stays a string and is parsed on each
        // start attempt, and agentName feeds the agent check in DockerContainerValidation.
        scenarioName = loader.lookupByAnnotation(ScenarioName.class);
        agentName = loader.lookupByAnnotation(AgentName.class);
        jvmName = loader.lookupByAnnotation(JvmName.class);
        containerNum = loader.lookupByAnnotation(ContainerNum.class);
        containerName = loader.lookupByAnnotation(ContainerName.class);
    }

    /**
     * Attempts to start all configured tenants and provides logging around the various states of the
     * all tenant wide initialization sequence.
     */
    public void start() {
        // getAndSet makes a concurrent or repeated call a no-op, even when the earlier call is
        // still running or has failed.
        if (!attemptedStart.getAndSet(true)) {
            long startTime = System.currentTimeMillis();

            I18N.log("log.starting", "Starting DockerIBusContainer");

            try {
                tenantCtx = loader.get(TenantContext.ThreadLocalTenantContext.class);

                containerExecutor = new ScalingThreadPoolExecutor(maxContainerInitThreads, 1,
                        TimeUnit.SECONDS, Integer.MAX_VALUE, "DockerIBusInitThread");

                // Hook that runs before any tenant is processed. It does nothing here.
                updatePools();

                processTenants();

                // Set before the blocking wait, so the status logged by verifyStartup already
                // reports the container as started while tasks may still be running.
                started = true;

                // The status logger is scheduled before verifyStartup blocks. If startup then
                // fails, it keeps running until stop().
                prepareStatus();

                verifyStartup(startTime);
            } catch (DockerIBusContainerException e) {
                I18N.error("error.start", "Unable to start DockerIBusContainer", e);
                throw e;
            } catch (MissingBindingException | FailedInstantiationException e) {
                I18N.error("error.start", "Unable to start DockerIBusContainer", e);
                throw new DockerIBusContainerException(e);
            }
        }
    }

    /**
     * Stop this container, all underlying iBus connections and JDBC pools, and put it in a reusable state.
     * This will stop all tenant specific containers, in parallel, and logs any exceptions without rethrowing them.
     */
    public void stop() {
        try {
            I18N.log("log.stopping", "Stopping DockerIBusContainer");

            // The init pool is shut down first, so no queued start or configuration task begins
            // while containers are being torn down.
            IBusUtils.shutdownExecutor(containerExecutor, 1, TimeUnit.SECONDS);

            IBusUtils.shutdownExecutor(statusLogExecutor, 1, TimeUnit.SECONDS);

            // A separate pool is used because the init pool is already shut down, and it lets
            // tenant containers stop in parallel.
            ExecutorService stopExecutor =  new ScalingThreadPoolExecutor(
                    maxContainerInitThreads,
                    1,
                    TimeUnit.SECONDS,
                    Integer.MAX_VALUE,
                    "DockerIBusStopThread"
            );

            // invokeAll blocks until every callable has ended. An exception in one tenant's stop
            // is held in its future and never read, so the other tenants still stop.
            stopExecutor.invokeAll(getTenantContainers()
                    .entrySet()
                    .stream()
                    .map((entry) -> (Callable<Object>) () -> {
                        Tenant tenant = entry.getKey();
                        IBusContainer tenantContainer = entry.getValue();

                        // The tenant context is thread-local, so each worker thread sets it for
                        // its own tenant before stopping that tenant's container.
                        tenantCtx.setContext(tenant == null ? null : tenant.getKey());
                        I18N.log("log.stop.ibus.container", "Stopping scenarioName={0} for tenantShortName={1}",
                                tenantContainer.getName(),
                                tenant == null ? null : tenant.getShortName()
                        );
                        tenantContainer.stop();

                        return null;
                    }).collect(Collectors.toList()));

            IBusUtils.shutdownExecutor(stopExecutor, 1, TimeUnit.SECONDS);
        } catch (Exception t) {
            I18N.error("error.stop", "Unable to cleanly stop DockerIBusContainer", t);
        } finally {
            // This finally block runs even when stopping failed. The context is cleared on the
            // calling thread, and the map is emptied so that a later start builds fresh
            // TenantContainers.
            if (tenantCtx != null) {
                tenantCtx.setContext(null);
            }
            tenantContainers.clear();
            ConnectionManager.disconnectAll();
            closeJDBCPools();

            I18N.log("log.stopped", "Stopped DockerIBusContainer");
            // Resetting both flags lets start() run again on this instance.
            started = false;
            attemptedStart.set(false);
        }
    }

    /**
     * The builder receives copies, so a status snapshot stays consistent while pool threads keep
     * changing the maps.
     */
    public ContainerStatus getContainerStatus() {
        return statusBuilder.generateContainerStatus(started,
                scenarioName,
                jvmName,
                IBusUtils.safeCopy(tenantContainers),
                IBusUtils.safeCopy(startupTasks)
        );
    }

    /**
     * Extension point called from start() before tenants are processed.
     */
    protected void updatePools() {

    }

    /**
     * Common logic to start loading the configured tenant and assign it into the initialization thread pool.
     */
    protected synchronized void processTenants() {
        // A non-blank tenant key in the system properties scopes the container to that one tenant.
        // Otherwise a single tenantless task is submitted.
        if (!IBusUtils.isBlank(System.getProperty("ibus.tenant.key"))) {
            // handle the case where this container is scoped to a single tenant
            String tenantKey = System.getProperty("ibus.tenant.key");
            Tenant tenant = TenantRegistry.getTenant(new TenantQualifier().key(tenantKey));
            // The short name becomes the key in both maps, so a tenant without one is rejected,
            // and start() fails with that exception.
            if (tenant == null || IBusUtils.isBlank(tenant.getShortName())) {
                throw new DockerIBusContainerException(I18N.translate("error.start.missingTenantInformation",
                        "DockerIBusContainer was provided tenant key {0} without a short name!", tenantKey)
                );
            }
            // submit returns at once. Creation and start happen on a pool thread, and
            // verifyStartup waits on the future stored here.
            startupTasks.put(tenant.getShortName(), containerExecutor.submit(() -> {
                createIBusContainerForTenant(tenant);
            }));

        }
        else {
            // no tenant key given, so initialize without a tenant
            startupTasks.put(null, containerExecutor.submit(() -> {
                // A null tenant passes isValidTenant and is stored under the null key in both
                // maps.
                createIBusContainerForTenant(null);
            }));
        }
    }

    /**
     * Blocking wait for all initialization tasks to complete up until the maximum designated timeout. This should cause
     * container startup to fail when all tenants were unable to be loaded.
     *
     * @param startTime The overall container start time, used for relative logging
     */
    protected void verifyStartup(long startTime) {
        // The timeout is one budget shared by all tasks. With 200 seconds and a first task that
        // takes 150, the next task may wait only 50. A spent or negative budget makes get time out
        // at once unless the task is already done.
        boolean done = true;
        long timeout = startupTimeout.toMillis();
        Set<String> timedOutTenantNames = new LinkedHashSet<>();
        for (Map.Entry<String, Future<?>> startTask : IBusUtils.safeCopy(startupTasks).entrySet()) {
            try {
                long start = System.currentTimeMillis();
                startTask.getValue().get(timeout, TimeUnit.MILLISECONDS);
                timeout -= (System.currentTimeMillis() - start);
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            } catch (TimeoutException e) {
                done = false;
                timedOutTenantNames.add(startTask.getKey());
            }
        }
        // Elapsed milliseconds are converted to fractional seconds, so 12345 ms is logged as
        // 12.345.
        double startDuration = (System.currentTimeMillis() - startTime)/1000.0;

        // Only started, non-failed containers count here. A tenant whose container reported no
        // configuration still makes startup fail, even though its task completed in time.
        if (getTenantContainers().isEmpty()) {
            throw new DockerIBusContainerException(I18N.translate("error.start.noContainers",
                    "DockerIBusContainer could not load any tenants after {0} seconds: configuredTimeout={1}, containerStatus={2}",
                    startDuration, startupTimeout.getSeconds(), getContainerStatusString()
            ));
        } else if (done) {
            I18N.log("info.start.tenant.success", "DockerIBusContainer started in {0} seconds: {1}",
                    startDuration,
                    getContainerStatusString()
            );
        } else {
            I18N.error("error.start.timeout",
                    "DockerIBusContainer took too long to start: {0} seconds. Some tenants may not have completed initialization: {1}, timeOutCount={2}, timedOutTenants={3}",
                    startDuration,
                    getContainerStatusString(),
                    timedOutTenantNames.size(),
                    timedOutTenantNames
            );
        }
    }

    /**
     * Creates new container with a specific container index.
     *
     * @param loader The loader this container may use to load underlying elements
     * @param containerNum The container index
     * @return The new {@link IBusContainer} instance for the corresponding scenario
     * @throws FailedInstantiationException When the container can not be instantiated due to underlying issues
     * @throws MissingBindingException When a required binding is missing
     */
    protected IBusContainer createContainer(
            ObjectLoader loader,
            int containerNum
    ) throws FailedInstantiationException, MissingBindingException {
        // Overridable factory. attemptContainerStart calls it once per attempt with a fresh child
        // loader.
        return IBusContainer.newContainer(loader, scenarioName, containerName, containerNum, false);
    }

    /**
     * Validates the tenant is valid for container initialization. A tenant is considered valid if:
     * <ul>
     *     <li>The tenant is null, as a null tenant signifies that the deployment is single tenant</li>
     *     <li>The tenant has an non-empty key</li>
     *     <li>The tenant has a non-empty shortName</li>
     * </ul>
     *
     * @param tenant The tenant literal to evaluate
     * @return true if tenant is a null or valid input for container creation
     */
    protected boolean isValidTenant(Tenant tenant) {
        // A null tenant means a single-tenant deployment. Any other tenant needs both identifiers,
        // since the short name keys the maps and the key sets the tenant context.
        return tenant == null || (
                !IBusUtils.isBlank(tenant.getKey()) &&
                !IBusUtils.isBlank(tenant.getShortName())
        );
    }

    /**
     * Builds a map keyed by Tenant object, dropping entries that have no container or whose last
     * start failed. stop() and verifyStartup both use it, so failed or unconfigured tenants are
     * neither stopped there nor counted as loaded.
     */
    Map<Tenant, IBusContainer> getTenantContainers() {
        return IBusUtils.safeCopy(tenantContainers)
                .entrySet()
                .stream()
                .filter(e -> e.getValue().container != null && !e.getValue().failed)
                .collect(Collectors.toMap(
                        entry -> entry.getValue().getTenant(),
                        entry -> entry.getValue().container
                ));
    }

    void createIBusContainerForTenant(Tenant tenant) {
        // A null tenant always passes, so the tenant is non-null when this log reads its short
        // name.
        if (!isValidTenant(tenant)) {
            I18N.log("log.noTenantKey", "Skipping container creation for tenant with short name {0} because the tenant key is not set.",
                    tenant.getShortName()
            );
            return;
        }

        // An existing entry, even one whose start failed, is not retried here. Later starts come
        // only from the configuration listener.
        if (tenantContainers.containsKey(tenant == null ? null : tenant.getShortName())) {
            // container already created, and the configChange listener is handling updates
            return;
        }

        // The constructor registers the listener before the entry is stored, so a registration
        // failure leaves no entry and the exception reaches the task's future.
        TenantContainer container = new TenantContainer(tenant);
        // The entry is stored before the start attempt, so status reports show the tenant while it
        // is still starting.
        tenantContainers.put(tenant == null ? null : tenant.getShortName(), container);
        container.attemptContainerStart();
    }

    private void prepareStatus() {
        // The daemon thread does not keep the JVM alive. The first run comes after one minute,
        // then every statusLogInterval. toMinutes truncates, so 90 seconds becomes 1 and anything
        // under a minute becomes 0, which scheduleAtFixedRate rejects with
        // IllegalArgumentException.
        statusLogExecutor = Executors.newSingleThreadScheduledExecutor(IBusUtils.daemonThreadFactory("ContainerStatusLog"));
        statusLogExecutor.scheduleAtFixedRate(new StatusLoggerRunnable(),
                1,
                statusLogInterval.toMinutes(),
                TimeUnit.MINUTES
        );
    }

    private String getContainerStatusString() {
        return statusBuilder.containerStatusToString(getContainerStatus());
    }

    /**
     * Helper class that combines the {@link Tenant} and associated {@link IBusContainer} instance and provides
     * container initialization functionality. Each instance of this class also registers a listener
     * with the configuration service to handle container lifecycle changes dynamically at run-time.
     */
    class TenantContainer implements ConfigurationChangeListener {
        /**
         * Null for a tenantless deployment. The getters below then return null for both the key
         * and the short name.
         */
        private final Tenant tenant;
        /**
         * Volatile because onConfigurationChange and getTenantContainers read it without taking
         * startLock.
         */
        private volatile IBusContainer container;
        /**
         * Set when a start attempt throws and cleared by a successful start or a
         * configuration-driven stop. getTenantContainers skips failed entries.
         */
        private volatile boolean failed;
        /**
         * Future of the most recent configuration-triggered start. It stays null until the first
         * such start.
         */
        private volatile Future<?> attemptingStart;
        /**
         * Serializes start attempts apart from this object's monitor, so onConfigurationChange
         * never waits behind a slow container start.
         */
        private final Object startLock = new Object();
        private final MessageSubscriptionManager subManager;

        private TenantContainer(Tenant tenant) {
            this.tenant = tenant;

            try {
                // The context is set first, so the connection and the subscription are obtained
                // under this tenant.
                tenantCtx.setContext(getTenantKey());
                subManager = loader.get(IBusConnection.class)
                        .newMessageManager("iBusContainer", "Management")
                        .consolidateMode(ConsolidateMode.on());
                // Subscribes this object to changes at the scenario's container path. Callbacks
                // may arrive as soon as this call returns, before any start attempt.
                subManager.register(loader.get(ConfigurationServiceProxy.class)
                        .getConfigurationChangeSubscription(this,
                            new ConfigurationPath("iBusContainer", scenarioName))
                );
            } catch (FailedInstantiationException|IBusConnectionException|MissingBindingException e) {
                I18N.error("error.registering.tenant.config.listener",
                        "Error registering configuration change listener for tenant {0}", e, getTenantShortName());

                // Rethrown unchecked, so it escapes createIBusContainerForTenant and surfaces
                // through the startup future in verifyStartup.
                throw new DockerIBusContainerException(I18N.translate("error.registering.tenant.config.listener",
                        "Error registering configuration change listener for tenant {0}", getTenantShortName()), e);
            }
        }

        /**
         * Stops any running container, drops its startup task and removes every subscription, so
         * this object receives no further configuration callbacks.
         */
        void destroy() {
            tenantCtx.setContext(getTenantKey());
            try {
                if (getContainer() != null) {
                    I18N.log("log.destroy.tenant",
                            "Stopping container for tenant {0}. Tenant was removed", getTenantShortName()
                    );
                    container.stop();
                    startupTasks.remove(getTenantShortName());
                }
                subManager.deregisterAllSilent();
            } finally {
                tenantCtx.setContext(null);
            }
        }

        void attemptContainerStart() {
            // The initial start and a configuration-triggered start can overlap. The null check
            // below, inside the lock, turns the second one into a no-op.
            synchronized (startLock) {
                String logMessage = "scenarioName=" + scenarioName + " for tenantShortName=" + getTenantShortName()
                        + ", tenantKey=" + getTenantKey();

                tenantCtx.setContext(getTenantKey());
                try {
                    if (getContainer() != null) {
                        I18N.trace("Already loaded container for " + logMessage);
                        return;
                    }

                    I18N.trace("Loading " + logMessage);

                    // Each attempt gets its own child loader with the agent-aware validation
                    // bound, so the new container applies the agent check too.
                    ObjectLoader childLoader = loader.newLoader();
                    childLoader.bind(ContainerValidation.class, validation);

                    // A missing containerNum means index 0. A non-numeric value throws
                    // NumberFormatException, which the catch below records as a failed start.
                    IBusContainer tenantContainer = createContainer(childLoader,
                            containerNum == null ? 0 : Integer.parseInt(containerNum)
                    );

                    // A false result means this scenario is not configured here. The container
                    // stays null and failed is left as it was, so a later configuration change can
                    // try again.
                    if (tenantContainer.start()) {
                        I18N.log("log.tenant.configuredForContainer", "Successfully loaded {0}", logMessage);
                        failed = false;
                        setContainer(tenantContainer);

                    } else {
                        I18N.log("log.tenant.noConfigFound", "Container not configured for tenantShortName={0}",
                                getTenantShortName()
                        );
                    }
                } catch (Exception e) {
                    // On failure the container stays null and the entry is excluded from the
                    // loaded containers. A later configuration change will retry, because the
                    // container is still null.
                    failed = true;
                    I18N.error("error.start.ibus.container", "Unable to start {0}", e, logMessage);
                } finally {
                    tenantCtx.setContext(null);
                }
            }
        }

        @Override
        public synchronized void onConfigurationChange(ConfigurationPath configuration) {
            // Capture the container for lock free evaluation against configuration context
            IBusContainer cachedContainer = container;
            if (cachedContainer == null) {
                // there is currently no container, so try to start one
                Observers.notify(CareAwareEvent.newInstance(OBSERVABLE_CONTAINER_CATEGORY)
                        .addAttribute(CareAwareEvent.EventAttribute.ACTION, "CONFIG_CHANGE_START")
                        .addAttribute(CareAwareEvent.EventAttribute.TARGET, scenarioName)
                );
                I18N.log("log.tenant.configChange", "Container configuration changed for tenantShortName={0}",
                        getTenantShortName()
                );
                // The cast selects the Runnable overload of submit. The returned future is kept
                // for getAttemptingStart.
                attemptingStart = containerExecutor.submit((Runnable) this::attemptContainerStart);
            } else {
                try {
                    // The path object must also be a ConfigurationPathContext. If it is not, the
                    // ClassCastException is caught and logged below and the container keeps
                    // running.
                    if (!validation.shouldRunContainer((ConfigurationPathContext) (Object) configuration,
                            scenarioName, cachedContainer.getName())) {
                        containerExecutor.execute(this::configurationChangeExecuteFunction);
                    }
                } catch (Exception e) {
                    I18N.error("error.processing.config.change",
                            "Unable to process container configuration change for tenantShortName={0}", e, getTenantShortName()
                    );
                }
            }
        }

        /**
         * Runs on a pool thread some time after the change. It therefore reads the container again
         * instead of trusting the one seen in onConfigurationChange.
         */
        void configurationChangeExecuteFunction() {
            tenantCtx.setContext(getTenantKey());
            try {
                // Re-check the container, since this task may have been queued for a while
                if (getContainer() != null) { //currently configured
                    I18N.log("log.tenant.configChange.stop",
                            "Shutdown container that is no longer configured for tenantShortName={0}",
                            getTenantShortName()
                    );
                    Observers.notify(CareAwareEvent.newInstance(OBSERVABLE_CONTAINER_CATEGORY)
                            .addAttribute(CareAwareEvent.EventAttribute.ACTION, "CONFIG_CHANGE_STOP")
                            .addAttribute(CareAwareEvent.EventAttribute.TARGET, scenarioName)
                    );
                    // If stop throws, the exception leaves this method after the context is
                    // cleared, and the reset below is skipped, so the container stays registered.
                    getContainer().stop();
                }
            } finally {
                tenantCtx.setContext(null);
            }
            // Clearing both fields lets the next configuration change start a fresh container
            // through attemptContainerStart.
            failed = false;
            setContainer(null);
        }

        public Tenant getTenant() {
            return tenant;
        }

        public String getTenantKey() {
            return tenant == null ? null : tenant.getKey();
        }

        public String getTenantShortName() {
            return tenant == null ? null : tenant.getShortName();
        }

        public IBusContainer getContainer() {
            return container;
        }

        void setContainer(IBusContainer iBusContainer) {
            container = iBusContainer;
        }

        public boolean isFailed() {
            return failed;
        }

        public Future<?> getAttemptingStart() {
            return attemptingStart;
        }
    }

    /**
     * Ensures agent identity is considered for container validity
     */
    @DefaultBinding(DockerContainerValidation.class)
    class DockerContainerValidation extends ContainerValidation {
        /**
         * The agent check runs only when the base scenario check passes, because of the
         * short-circuit AND.
         */
        @Override
        public boolean shouldRunContainer(ConfigurationPathContext path, String scenarioName, String containerName) {
            return super.shouldRunContainer(path, scenarioName, containerName) && isAgentConfigured(path.getConfiguration());
        }

        /**
         * With no assigned agents and no agent name it returns true, and a listed short name equal
         * to agentName also returns true. An empty list with a set agentName returns false, as
         * does a null agentName with a non-empty list, since the blank default never equals null.
         */
        private boolean isAgentConfigured(ContextData containerConfig) {
            List<ContextData> configuredAgents = containerConfig.getList(ContainerUtils.ASSIGNED_AGENTS);

            if (configuredAgents.isEmpty() && agentName == null) {
                return true;
            }

            for (ContextData agentEntry: configuredAgents) {
                if (agentEntry.get(ContainerUtils.AGENT_SHORT_NAME, "").equals(agentName)) {
                    return true;
                }
            }

            // Each rejection is logged with the outer scenario and container names and this JVM's
            // agent name.
            I18N.log("log.wrongDeploymentType", "The scenario configuration {0} is not " +
                    "configured to run for {1} on agent {2}", scenarioName, containerName, agentName);
            return false;
        }
    }

    private class StatusLoggerRunnable implements Runnable {
        /**
         * Touched only by the single scheduled thread, so no locking is needed. A zero initial
         * time makes the first run always log.
         */
        private String lastLoggedStatus;
        private long lastLoggedTime;

        @Override
        public void run() {
            String status = getContainerStatusString();
            // Logs on a change, or when an unchanged status is older than the no-change interval.
            // With 5- and 60-minute intervals, an unchanged status repeats at the first check
            // after 60 minutes, about every 65 minutes.
            if (!IBusUtils.equal(status, lastLoggedStatus) ||
                    System.currentTimeMillis() - lastLoggedTime >
                            statusLogIntervalNoChange.toMillis()) {
                I18N.log("info.container.status", "ContainerStatus={0}", status);
                lastLoggedStatus = status;
                lastLoggedTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * The pool factory is reached by reflection, so the data-access library stays optional. Its
     * absence is ignored without logging, and any other failure, including one thrown by the
     * invoked method, is logged.
     */
    private static void closeJDBCPools() {
        try {
            Class<?> connectionFactory =
                    Class.forName("com.ixravio.careaware.dataaccess.jdbc.ConnectionFactory");
            Method closePools = connectionFactory.getMethod("closeAllIBusPooledDataSources");
            // A null receiver is passed because the method is invoked as a static method.
            closePools.invoke(null);
        } catch (ClassNotFoundException ignore) {

        } catch (Exception e) {
            I18N.error("error.closingPools", "Error closing JDBC pools", e);
        }
    }

    /**
     * Uses the same reflective pattern to pass old and new tenant configuration to the pool
     * updater. If the updater class is absent, it only traces that fact and changes nothing.
     */
    protected static void updateJDBCConnectionPools(TenantConfig oldTenantConfig, TenantConfig newTenantConfig) {
        try {
            Class<?> updater =
                    Class.forName("com.ixravio.careaware.dataaccess.jdbc.utils.ConnectionPoolPropertiesLiveUpdater");
            Method update = updater.getMethod("update", TenantConfig.class, TenantConfig.class);
            update.invoke(null, oldTenantConfig, newTenantConfig);
        } catch (ClassNotFoundException ignore) {
            I18N.trace("com.ixravio.careaware.dataaccess.jdbc.utils.ConnectionPoolPropertiesLiveUpdater is not on the classpath.");
        } catch (Exception e) {
            I18N.error("error.poolUpdate", "Error updating JDBC pools properties", e);
        }
    }
}
