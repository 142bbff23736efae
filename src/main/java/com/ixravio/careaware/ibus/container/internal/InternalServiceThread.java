package com.ixravio.careaware.ibus.container.internal;

import com.ixravio.careaware.ibus.connection.ConnectionConfig;
import com.ixravio.careaware.ibus.connection.ConnectionManager;
import com.ixravio.careaware.ibus.container.ContainerUtils;
import com.ixravio.careaware.ibus.container.ServiceAction;
import com.ixravio.careaware.ibus.container.ServiceManager;
import com.ixravio.careaware.ibus.container.state.LifecycleState;
import com.ixravio.careaware.ibus.container.state.ServiceInstanceState;
import com.ixravio.careaware.ibus.container.state.StatusMessage;
import com.ixravio.careaware.ibus.core.EnvironmentDetails;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.annotation.DataGroup;
import com.ixravio.careaware.ibus.core.annotation.DataName;
import com.ixravio.careaware.ibus.core.annotation.Environment;
import com.ixravio.careaware.ibus.core.bind.BindingQualifier;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.bind.annotation.DefaultBinding;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectValue;
import com.ixravio.careaware.ibus.data.activation.ActivationHandler;
import com.ixravio.careaware.ibus.data.activation.ActivationManager;
import com.ixravio.careaware.ibus.data.serialize.DataSerializer;
import com.ixravio.careaware.ibus.data.serialize.impl.DataSerializerLoader;
import com.ixravio.careaware.ibus.data.transaction.DataTransaction;
import com.ixravio.careaware.ibus.service.annotation.inject.ContainerName;
import com.ixravio.careaware.ibus.service.annotation.inject.ScenarioName;
import com.ixravio.careaware.ibus.service.annotation.inject.ServiceInstanceID;
import com.ixravio.careaware.ibus.service.annotation.inject.ServiceNum;
import com.ixravio.careaware.ibus.service.annotation.inject.ServicePath;
import com.ixravio.careaware.ibus.service.annotation.inject.ServiceType;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;
import com.ixravio.edc.framework.client.connection.ConnectionClient;
import com.ixravio.icommand.ContextData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

/**
 * Thread for performing actions on a single service instance. These actions are run on a single
 * background thread so that multiple background tasks will not collide with each other.
 */
@DefaultBinding(InternalServiceThread.class)
public class InternalServiceThread implements ActivationHandler {

	/**
	 * Ignore failed start flag
	 */
	public static final String IGNORE_FAILED_START = "ignoreFailedStart";

	/**
	 * Service action used for forcing the blocked state to be released.
	 */
	public static final ServiceAction FORCE_START = new ServiceAction("FORCE_START", "Force Start");

	/**
	 * Service action for triggering a reconfiguration without the source service IDs changing.
	 */
	public static final ServiceAction AUTO_SWAP = new ServiceAction("AUTO_SWAP", "");

	/**
	 * Deactivate task for active active services
	 */
	public static final ServiceAction DEACTIVATE = new ServiceAction("DEACTIVATE", "Deactivate");

	/**
	 * Subset of actions that will cause the node to be removed if it fails
	 */
	private static final Set<String> LIFECYCLE_ACTIONS = IBusUtils.asSet("START",
			DEACTIVATE.getAction(), "DESTROY", "RELOAD");

	// Class localization
	private static final I18N I18N = I18NFactory.createI18N(InternalServiceThread.class);

	@ServiceType
	private String serviceType;

	@ServicePath
	private String servicePath;

	@ServiceNum
	private String serviceNum;

	@ScenarioName
	private String scenarioName;

	@InjectValue
	private InternalServiceType type;

	@InjectValue
	private InternalServiceGroup group;

	@InjectValue
	private InternalContainerConnection connection;

	@InjectValue
	private InternalConfigurationCache configCache;

	@InjectValue(value = IGNORE_FAILED_START, required = false)
	private boolean ignoreFailedStartup;

	// Current object loader
	private ObjectLoader managerLoader;

	// Service manager
	private ServiceManager manager;

	// Executor for running tasks on
	private ThreadPoolExecutor executor;

	// Activation manager
	private ActivationManager activationManager;

	// Standby mode if it is being used
	private StandbyMode standbyMode = StandbyMode.DISABLED;

	// Time statistics
	private long startTime;
	private long startDuration;
	private long stopTime;
	private long stopDuration;

	// Whether standby is allowed and whether this thread has been shut down
	boolean allowStandby;
	boolean shutdown;

	/**
	 * Binds this instance to the loader
	 * 
	 * @param loader
	 *            the object loader to use
	 */
	private InternalServiceThread(ObjectLoader loader) {
		loader.bind(InternalServiceThread.class, this);
	}

	/**
	 * Initialization
	 * 
	 * @param loader
	 *            the object loader
	 * @param env
	 *            the environment
	 * @param containerName
	 *            the container name
	 * @throws Exception
	 *             thrown if an error occurs during initialization
	 */
	@PostConstruct
	private void init(ObjectLoader loader, @Environment String env,
			@ContainerName String containerName) throws Exception {
		// Create the manager loader
		this.managerLoader = loader.newLoader();

		// Setup the loader connections
		String serviceEnv = EnvironmentDetails.builder(env)
				.metaData(ContainerUtils.getBaseContainerName(containerName)).appendMetaData(serviceType)
				.appendMetaData(servicePath + serviceNum).addTenantShortName().toString();
		// Objects created by managerLoader see this per-instance environment instead of the
		// container-wide one.
		managerLoader.bindToAnnotation(Environment.class, serviceEnv);
		// Instance ID is type.pathnum.container, with no separator between path and number. For
		// example, type "Foo", path "p", num "2" and container "c" give "Foo.p2.c".
		managerLoader.bindToAnnotation(ServiceInstanceID.class, new StringBuilder().append(serviceType)
				.append('.').append(servicePath).append(serviceNum).append('.').append(containerName).toString());

		// Update the connection configuration with default pool sizes
		ConnectionConfig connectionConfig = ConnectionConfig.get(serviceEnv);
		ContextData containerConfig = loader.getByName("containerConfig");
		// Standby is only possible for an exact "ACTIVE_ACTIVE" deployment type. A missing value
		// leaves it disabled.
		allowStandby = "ACTIVE_ACTIVE".equals(
				containerConfig.get(ContainerUtils.DEPLOYMENT_TYPE));
		for (ContextData poolConfig : containerConfig.getList(ContainerUtils.DELIVERY_POOLS)) {
			// Set the default pool size for the subscriptions
			String poolGroup = poolConfig.get(ContainerUtils.DELIVERY_POOL_GROUP);
			String poolName = poolConfig.get(ContainerUtils.DELIVERY_POOL_NAME);
			ConnectionConfig.SubscriptionConfig subConfig = connectionConfig.subscription(poolGroup,
					poolName);
			// Only fills in a default; a pool size already configured for the subscription is
			// kept.
			if (!subConfig.isPoolSizeSet()) {
				subConfig.setPoolSize(poolConfig.get(ContainerUtils.DELIVERY_POOL_SIZE));
			}
		}

		// Connect to the related bus objects and framework services
		ConnectionManager.connect(managerLoader);
		ConnectionClient.connect(serviceEnv);

		// Get the service manager
		manager = managerLoader.get(ServiceManager.class);

		// Setup the service's runnable executor
		executor = new ThreadPoolExecutor(1, 1, Long.getLong(
				"ibus.container.internal.thread.timeout", 1), TimeUnit.SECONDS, new SingletonQueue(),
				IBusUtils.daemonThreadFactory("ServiceManagerThread - " + manager.getInstanceID()));
		// Single worker thread, so actions for this instance run strictly one after another. The
		// idle timeout comes from the ibus.container.internal.thread.timeout property, in seconds,
		// defaulting to 1. Core timeout lets that thread exit when idle, and a new one is created
		// for the next task. SingletonQueue makes a newly queued task replace a waiting cancelable
		// one.
		executor.allowCoreThreadTimeOut(true);

		// Register for notifications
		connection.registerService(this, manager.getInstanceID());
	}

	/**
	 * Cleanup
	 * 
	 * @throws Exception
	 *             thrown if an error occurs during cleanup
	 */
	@PreDestroy
	private void destroy() throws Exception {
		try {
			// Unregister from notifications
			if (manager != null) {
				// manager is null when init failed before the service manager was obtained.
				// Nothing was registered in that case.
				connection.deregisterService(this, manager.getInstanceID());
			}

			// Stop the executor
			IBusUtils.shutdownExecutor(executor, 1, TimeUnit.SECONDS);
		} finally {
			// Release the object loader
			if (managerLoader != null) {
				// Set before the release so an onDeactivate callback arriving during or after it
				// does not queue DEACTIVATE on a shut-down thread.
				shutdown = true;
				managerLoader.release(manager, activationManager);
			}
		}
	}

	/**
	 * Returns the manager for this service.
	 * 
	 * @return The manager.
	 */
	public ServiceManager getManager() {
		return manager;
	}

	/**
	 * Returns the type of service instance this is for.
	 * 
	 * @return The service type.
	 */
	public String getServiceType() {
		return serviceType;
	}

	/**
	 * Returns the state of this service.
	 * 
	 * @return The service state.
	 */
	public ServiceInstanceState getState() {
		ServiceInstanceState state = manager.getState();
		ServiceInstanceState.Builder b = new ServiceInstanceState.Builder(state)
				.instanceNumber(serviceNum);
		b.startTimeMillis(startTime).startDurationMillis(startDuration).stopTimeMillis(stopTime)
				.stopDurationMillis(stopDuration);

		// Change the status for stopped standby services
		if ((standbyMode == StandbyMode.STANDBY) && state.getState().equals(LifecycleState.STOPPED)) {
			b.standby(true).status(
					new StatusMessage.Builder().message(I18N.translate("status.standby", "Standby")).build());
		}

		// Return the state
		return b.build();
	}

	/**
	 * Returns the actions to allow on a service
	 * 
	 * @return A list of actions.
	 */
	List<ServiceAction> getActions() {
		LifecycleState state = manager.getState().getState();
		List<ServiceAction> actions = new ArrayList<>();

		// Check if force starting
		if ((state == LifecycleState.NOT_CREATED) && type.isAwaitingDependencies()) {
			// Only allow force starting
			return IBusUtils.asList(FORCE_START);
		}

		// Expose the start action if the service is not created, reloadable or uses standby
		if (state == LifecycleState.NOT_CREATED || manager.isReloadable() || standbyMode != StandbyMode.DISABLED) {
			// Configure the starting action
			actions.add(ServiceAction.START().disabled(
					state == LifecycleState.STARTED || (state == LifecycleState.STOPPED && standbyMode == StandbyMode.STANDBY)));
		}

		// If the service is reloadable then add the appropriate lifecycle actions
		if (manager.isReloadable()) {
			actions.add(ServiceAction.RELOAD().disabled(state == LifecycleState.NOT_CREATED));
		}

		// Check if the destroy method needs to be added
		if (manager.isReloadable() || standbyMode != StandbyMode.DISABLED) {
			// Add a destroy action
			actions.add(ServiceAction.DESTROY().disabled(state == LifecycleState.NOT_CREATED));
		}

		// Callback to update the available actions
		List<ServiceAction> custom = manager.getActions();
		// The separator is added only when there are both built-in and custom actions.
		if (!custom.isEmpty() && !actions.isEmpty()) {
			actions.add(ServiceAction.SEPARATOR());
		}
		actions.addAll(custom);

		return actions;
	}

	/**
	 * Invokes the startup task.
	 * 
	 * @param completionQueue
	 *            the queue to loop on
	 * @param count
	 *            the position in the queue
	 */
	void submitStartupTask(BlockingQueue<Future<Void>> completionQueue, final int count)
			throws Exception {
		// Check for active active support
		initStandbyMode();

		// Submit the task to the queue
		new ExecutorCompletionService<Void>(executor, completionQueue).submit(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// Pause for a bit to allow the service state to be cached and sent
				if (count > 0) {
					// Staggers startups by 500 ms per position: count 0 starts at once, count 3
					// waits 1.5 s.
					IBusUtils.sleep(count * 500L);
				}

				try {
					// Invoke the start operation
					invokeInternal(ServiceAction.START(), false);
				} catch (Exception e) {
					// The per-type optional flag is checked before the container-wide flag.
					// Otherwise the failure is rethrown and surfaces through the completion
					// queue's future.
					if (configCache.isIgnoreFailedStartup(serviceType)) {
						I18N.error(
								"error.startupIgnore",
								"Failed to start optional service {0}. Container will continue to run.",
								e, manager.getInstanceID());
					} else if (ignoreFailedStartup) {
						I18N.error(
								"error.startupIgnoreAll",
								"Failed to start service {0}. Container will continue to run.",
								e, manager.getInstanceID());
					} else {
						throw e;
					}
				}
				return null;
			}
		});
	}

	/**
	 * Invokes the specified action asynchronously
	 * 
	 * @param action
	 *            the action to invoke
	 */
	void invokeAction(final ServiceAction action) {
		// Handle special actions
		if (AUTO_SWAP.equals(action)) {
			// Invoke automatic reconfiguration
			executor.execute(new NonCancelableRunnable() {
				@Override
				public void run() {
					try {
						DataTransaction.begin(managerLoader, false);
						manager.autoSwap();
					} catch (Exception e) {
						I18N.error("error.reconfigure", "Unable to automatically reconfigure {0}.",
								e, manager.getInstanceID());
					} finally {
						DataTransaction.end();
					}
				}
			});
		} else if (FORCE_START.equals(action)) {
			// Runs on the caller's thread, not the executor. A START blocked waiting for
			// dependencies holds the only worker thread, so a queued force start would never run.
			type.forceStart();
		} else {
			// Invoke the action with the thread pool
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						DataTransaction.begin(managerLoader, false);
						// Invoke the action
						invokeInternal(action, true);
					} catch (Throwable t) {
						// Report the error
						I18N.error("error.handleError", "Error occurred in invoking action {0} for service {1}", t,
								action, manager.getInstanceID());

						// Clean the node out of the cluster if it fails
						if (LIFECYCLE_ACTIONS.contains(action.getAction())) {
							leaveCluster();
							if (!"DESTROY".equals(action.getAction())) {
								// Attempt to destroy the service
								invokeAction(ServiceAction.DESTROY());
							}
						}
					} finally {
						DataTransaction.end();
					}
				}
			});
		}
	}

	/**
	 * Activates the current service
	 */
	public void onActivate() {
		// Set before START so internalStart performs a full start instead of create plus joining
		// the cluster.
		standbyMode = StandbyMode.ACTIVE;
		invokeAction(ServiceAction.START());
	}

	/**
	 * Deactivates the current service.
	 */
	public void onDeactivate() {
		// Set even after shutdown so the reported state and actions show standby.
		standbyMode = StandbyMode.STANDBY;
		// Only call the deactivation action if this thread has not been shut down
		if (!shutdown) {
			invokeAction(DEACTIVATE);
		}
	}

	/**
	 * Initializes the standby mode for this service
	 * 
	 * @throws Exception
	 *             thrown if an error occurs while starting up
	 */
	private void initStandbyMode() throws Exception {
		// Determine the standby mode
		int maxActive = configCache.getMaxActive(serviceType, servicePath);
		// Standby needs an active-active deployment and a positive per-scenario limit. A limit of
		// 0 or less leaves the mode DISABLED.
		if (allowStandby && (maxActive > 0)) {
			standbyMode = StandbyMode.STANDBY;
			I18N.log("log.startInStandby",
					"Starting {0} with a limit of {1} instances running per scenario.",
					manager.getInstanceID(), maxActive);

			// Create a loader for the activation manager
			ObjectLoader activatorLoader = managerLoader.newLoader();
			activatorLoader.bindToAnnotation(DataGroup.class, scenarioName);
			// Data name is type//path. For example, "Foo" and "p" give "Foo//p".
			activatorLoader.bindToAnnotation(DataName.class, new StringBuilder().append(serviceType)
					.append("//").append(servicePath).toString());
			activatorLoader.bind(DataSerializer.class,
					DataSerializerLoader.newInstance(activatorLoader, "KryoV1"));
			// The hazelcast manager implementation is referenced by name
			Class<?> implClass = activatorLoader
					.loadClass("com.ixravio.careaware.ibus.data.activation.hazelcast.HazelcastActivationManager");
			activationManager = activatorLoader.get(ActivationManager.class,
					new BindingQualifier().defaultBinding(implClass));

			// Update the max available
			activationManager.setMaxActiveOnCluster(maxActive);
		}
	}

	/**
	 * Invokes the specified action.
	 * 
	 * @param action
	 *            The action to invoke
	 * @param reloadConfig
	 *            true to change the configuration
	 * @throws Exception
	 *             Thrown if an error occurs in the action
	 */
	private void invokeInternal(ServiceAction action, boolean reloadConfig) throws Exception {
		// Check for start action
		boolean isStartAction = "START".equals(action.getAction());
		
		// Obtain the lock if starting
		if (isStartAction) {
			// Only START takes the type lock, which may block for dependencies and serial
			// ordering. RELOAD also starts but does not lock.
			type.lock(manager);
		}

		try {
			if (isStartAction) {
				// Start the service
				internalStart(reloadConfig);
				// Registered only after a successful start.
				group.registerForConfigChanges();
			} else if ("DESTROY".equals(action.getAction())) {
				// Destroy the service
				internalDestroy();
				// Reached only if destroy succeeded. On failure, invokeAction's error handling
				// leaves the cluster.
				leaveCluster();
			} else if (DEACTIVATE.equals(action)) {
				// Deactivate the service
				internalDeactivate();
			} else if ("RELOAD".equals(action.getAction())) {
				// Stop, reload configuration then start the service
				internalDestroy();
				internalStart(reloadConfig);
			} else {
				// Invoke the action
				manager.invokeAction(action);
			}
		} finally {
			// Unlock if the action was start based
			if (isStartAction) {
				type.unlock(manager);
			}
		}
	}

	/**
	 * Starts the service
	 * 
	 * @param reloadConfig
	 *            true to reload the configuration, false to skip reloading the configuration
	 * @throws Exception
	 *             Thrown if an error occurs
	 */
	private void internalStart(boolean reloadConfig) throws Exception {
		// Reset the start duration
		startDuration = 0;

		// Inject the configuration
		if (reloadConfig) {
			group.bindConfig(group.loadConfig());
		}

		// Set the paths for the service
		manager.setActivePaths(group.getCurrentPaths());

		// In standby the service is only created and joins the cluster. startTime 0 marks it as
		// not started until onActivate runs START.
		if (standbyMode == StandbyMode.STANDBY) {
			// Create the manager
			startTime = 0;
			manager.create();
			activationManager.joinCluster(this);
		} else {
			try {
				// Start the service
				startTime = System.currentTimeMillis();
				manager.start();
			} finally {
				// Update the start duration
				startDuration = System.currentTimeMillis() - startTime;
			}
		}
	}

	/**
	 * Deactivates the service by stopping it.
	 * 
	 * @throws Exception
	 *             thrown if an exception occurs while deactivating the service.
	 */
	private void internalDeactivate() throws Exception {
		stopDuration = 0;
		try {
			stopTime = System.currentTimeMillis();
			manager.stop();
		} finally {
			stopDuration = System.currentTimeMillis() - stopTime;
		}
	}

	/**
	 * Destroys the service
	 * 
	 * @throws Exception
	 *             Thrown if an error occurs
	 */
	private void internalDestroy() throws Exception {
		stopDuration = 0;
		try {
			stopTime = System.currentTimeMillis();
			manager.destroy();
		} finally {
			stopDuration = System.currentTimeMillis() - stopTime;
		}
	}

	/**
	 * Leaves the cluster if possible.
	 */
	private void leaveCluster() {
		// activationManager is null unless standby was set up in initStandbyMode.
		if (activationManager != null) {
			activationManager.leaveCluster(this);
		}
	}

	/**
	 * Marks tasks that are never removed from the {@link SingletonQueue}.
	 */
	private interface NonCancelableRunnable extends Runnable {}

	/**
	 * Standby mode of the service instance
	 */
	enum StandbyMode {
		DISABLED, ACTIVE, STANDBY;

	}

	/**
	 * Queue implementation that keeps at most one pending cancelable task by removing the old one
	 * 
	 * @param <E>
	 *            type
	 */
	static class SingletonQueue<E> extends LinkedBlockingQueue<E> {
		/** Serial version UID */
		private static final long serialVersionUID = 5826462535631682041L;

		@Override
		public boolean offer(E e) {
			// Remove an old cancelable task from the queue
			E current = peek();
			// Only the head is checked. A non-cancelable head stays, and the new task is queued
			// behind it.
			if ((current != null) && !(current instanceof NonCancelableRunnable)) {
				remove(current);
			}
			return super.offer(e);
		}
	}
}
