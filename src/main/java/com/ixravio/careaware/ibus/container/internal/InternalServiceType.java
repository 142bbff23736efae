package com.ixravio.careaware.ibus.container.internal;

import com.ixravio.careaware.datamodel.configuration.ConfigurationPath;
import com.ixravio.careaware.ibus.connection.ConnectionManager;
import com.ixravio.careaware.ibus.container.ContainerUtils;
import com.ixravio.careaware.ibus.container.IBusContainer;
import com.ixravio.careaware.ibus.container.ServiceManager;
import com.ixravio.careaware.ibus.container.state.ServiceGroupState;
import com.ixravio.careaware.ibus.container.state.StatusMessage;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.annotation.Environment;
import com.ixravio.careaware.ibus.core.bind.BindingQualifier;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.bind.annotation.DefaultBinding;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectValue;
import com.ixravio.careaware.ibus.core.bind.exception.FailedInstantiationException;
import com.ixravio.careaware.ibus.core.bind.exception.MissingBindingException;
import com.ixravio.careaware.ibus.service.annotation.inject.ServiceGroup;
import com.ixravio.careaware.ibus.service.annotation.inject.ServicePath;
import com.ixravio.careaware.ibus.service.annotation.inject.ServiceType;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;
import com.ixravio.icommand.ContextData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PreDestroy;

/**
 * Service type handler.
 * 
 */
@DefaultBinding(InternalServiceType.class)
public class InternalServiceType implements InternalServiceBlocker.WaitForNotifier {

	// Class localization
	private static final I18N I18N = I18NFactory.createI18N(InternalServiceType.class);

	@InjectValue
	private ObjectLoader loader;

	@Environment
	private String environment;

	@ServiceType
	private String serviceType;

	@InjectValue
	private IBusContainer container;

	@InjectValue
	private InternalConfigurationCache configCache;

	@InjectValue
	private InternalServiceBlocker blocker;

	// Service groups on the container
	private final Map<String, InternalServiceGroup> serviceGroups = Collections
			.synchronizedMap(new LinkedHashMap<String, InternalServiceGroup>());

	// Service managers blocked on dependencies
	private final Set<ServiceManager> awaitingDependencies = Collections
			.synchronizedSet(new LinkedHashSet<ServiceManager>());

	// Service managers waiting in line for a sequential start
	private final Set<ServiceManager> awaitingSerial = Collections
			.synchronizedSet(new LinkedHashSet<ServiceManager>());
	private final Set<String> missingServiceDependencies = Collections
			.synchronizedSet(new LinkedHashSet<String>());
	/**
	 * Fair locks hand the lock over in request order, so serial starts follow the order in which
	 * they queued.
	 */
	private final ReentrantLock sequentialStartLock = new ReentrantLock(true);
	private final ReentrantLock dependencyLock = new ReentrantLock(true);
	/**
	 * Written in submitStartupTasks and read by executor threads in lock and unlock.
	 */
	private volatile boolean parallelStart;

	/**
	 * Binds this instance to the loader
	 * 
	 * @param loader
	 *            the object loader to use
	 */
	private InternalServiceType(ObjectLoader loader) {
		loader.bind(InternalServiceType.class, this);
	}

	/**
	 * Cleanup
	 */
	@PreDestroy
	private void destroy() {
		// Release all managed services
		loader.release(IBusUtils.safeCopy(serviceGroups).values());
	}

	boolean isAwaitingDependencies() {
		return !awaitingDependencies.isEmpty();
	}

	/**
	 * Returns the states of the service groups on the container.
	 * 
	 * @return The list of service group states on this container.
	 */
	public List<ServiceGroupState> getStates() {
		List<ServiceGroupState> states = new ArrayList<>();
		for (InternalServiceGroup group : IBusUtils.safeCopy(serviceGroups).values()) {
			states.add(group.getState());
		}

		return states;
	}

	/**
	 * Reloads the service groups with the specified configurations.
	 * 
	 * @param groupConfigs
	 *            the configurations to create the service groups from.
	 * @return the configuration paths of the service groups.
	 * @throws MissingBindingException
	 *             thrown if a service group is not available
	 * @throws FailedInstantiationException
	 *             thrown if a service group cannot be instantiated
	 */
	public List<ConfigurationPath> reloadServiceGroups(List<ContextData> groupConfigs)
			throws MissingBindingException, FailedInstantiationException {
		Map<String, ConfigurationPath> paths = new LinkedHashMap<>();
		for (ContextData groupConfig : groupConfigs) {
			// Get the path for this service
			String servicePath = groupConfig.get(ContainerUtils.SERVICE_PATH, "");
			if (paths.put(servicePath, new ConfigurationPath(serviceType,
					servicePath)) != null) {
				String message = I18N.translate("error.duplicateGroups", "Multiple {0} services were configured with the same path \"{1}\"",
						serviceType, servicePath);
				throw new IllegalArgumentException(message);
			}

			// Get or create the instance
			InternalServiceGroup instance = serviceGroups.get(servicePath);
			if (instance == null) {
				// Setup the loader for the service group
				ObjectLoader groupLoader = loader.newLoader();
				groupLoader.bindToAnnotation(ServiceGroup.class, new StringBuilder()
						.append(serviceType).append("//").append(servicePath).append(InternalContainerConnection.atTenant()).toString());
				groupLoader.bindToAnnotation(ServicePath.class, servicePath);

				// Grab the new instance
				instance = groupLoader.get(InternalServiceGroup.class,
						new BindingQualifier().defaultBinding(InternalServiceGroup.class));
				// Existing groups whose path is still configured are reused rather than recreated.
				serviceGroups.put(servicePath, instance);
			}

			// Update the instance count
			instance.setInstanceCount(groupConfig.get(ContainerUtils.SERVICES_PER_CONTAINER, 0));
		}

		// Get the set of groups to release
		Set<String> toRelease = IBusUtils.safeCopy(serviceGroups).keySet();
		// Groups whose path is absent from the new configuration are released and removed.
		toRelease.removeAll(paths.keySet());
		for (String key : toRelease) {
			// Release the object and remove it from the cache
			loader.release(serviceGroups.remove(key));
		}

		// Return the new paths
		return new ArrayList<>(paths.values());
	}

	/**
	 * Submits the startup tasks to the completion queue.
	 * 
	 * @param completionQueue
	 *            the queue to submit the tasks to
	 * @return the number of tasks that were submitted
	 * @throws Exception
	 *             thrown if an error occurs
	 */
	public int submitStartupTasks(BlockingQueue<Future<Void>> completionQueue) throws Exception {
		// Determine the start ordering
		parallelStart = configCache.isParallelStartup(serviceType);
		I18N.trace("Service type {0} has parallel start set to {1}", serviceType, parallelStart);

		// Submit the startup tasks of each service group
		int count = 0;
		for (InternalServiceGroup service : IBusUtils.safeCopy(serviceGroups).values()) {
			// Submit the startup tasks and update the count
			count += service.submitStartupTasks(completionQueue, parallelStart);
		}
		return count;
	}

	/**
	 * Forces a start to be executed on all services of this type if it is being blocked on startup
	 */
	void forceStart() {
		I18N.log("log.forceStart", "Force starting service type: {0}", serviceType);
		blocker.forceStart();
	}

	/**
	 * Locks the specified manager for startup. Invocation blocks until the lock is taken.
	 * 
	 * @param manager
	 *            The manager to obtain the lock for.
	 */
	void lock(ServiceManager manager) throws Exception {
		// Start without waiting when in downtime
		if (ConnectionManager.isInDowntime(environment)) {
			// In downtime both dependency and serial waiting are skipped. No lock is taken, which
			// unlock tolerates through isHeldByCurrentThread.
			return;
		}

		// Add the manager to the pool waiting for dependencies and update its state
		awaitingDependencies.add(manager);
		updateManagerStatus();

		dependencyLock.lock();
		try {
			// Block until dependencies are done
			if (!awaitingDependencies.isEmpty()) {
				I18N.trace("Running dependency check for serviceType {0}", serviceType);

				// Wait for the required services to start
				blocker.waitForServicesToStart(configCache.getDependencies(serviceType), this);
			}
		} finally {
			// Clear the dependencies
			awaitingDependencies.clear();
			dependencyLock.unlock();
		}

		// Block until the start lock is available
		if (!parallelStart) {
			awaitingSerial.add(manager);
			updateManagerStatus();
			// Held through the whole start and released by unlock in invokeInternal's finally on
			// the same executor thread.
			sequentialStartLock.lock();
			awaitingSerial.remove(manager);
		}
	}

	/**
	 * Unlocks the manager from Start.
	 * 
	 * @param manager
	 *            The manager to unlock.
	 */
	void unlock(ServiceManager manager) {
		if (!parallelStart) {
			awaitingSerial.remove(manager);
			// Guards against unlocking a lock this thread never took, which happens in downtime.
			if (sequentialStartLock.isHeldByCurrentThread()) {
				sequentialStartLock.unlock();
			}
		}
	}

	/**
	 * Notification of a new dependency to wait for
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void notifyWaitingFor(Set<String> waitFor) {
		// Update the local copy of missing dependencies
		synchronized (missingServiceDependencies) {
			// Clear and addAll run under the set's own lock, so threads synchronizing on it never
			// see the set half-replaced.
			missingServiceDependencies.clear();
			missingServiceDependencies.addAll(waitFor);
		}

		// Update the manager statuses
		updateManagerStatus();
	}

	/**
	 * Updates the container status with the current service state
	 */
	private void updateManagerStatus() {
		// Disable updates from the container
		try {
			// Publishing is re-enabled in finally even if setting a status throws.
			container.suppressPublish(true);

			// Set the status on all services waiting for dependencies
			Set<String> blockingCopy = IBusUtils.safeCopy(missingServiceDependencies);
			// The dependency message is only set while some dependency is still missing.
			if (!blockingCopy.isEmpty()) {
				String message = I18N.translate("log.waitingForDependencies", "Waiting for {0} to start", blockingCopy);
				for (ServiceManager manager : IBusUtils.safeCopy(awaitingDependencies)) {
					manager.setStatus(new StatusMessage.Builder().message(message).build());
				}
			}

			// Update all services waiting in line to start
			for (ServiceManager manager : IBusUtils.safeCopy(awaitingSerial)) {
				manager.setStatus(new StatusMessage.Builder().message(
						I18N.translate("log.waitingForServices", "Waiting in line to start")).build(), false);
			}
		} finally {
			container.suppressPublish(false);
		}
	}
}
