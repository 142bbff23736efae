package com.ixravio.careaware.ibus.container.internal;

import com.ixravio.careaware.ibus.container.ContainerStateListener;
import com.ixravio.careaware.ibus.container.ContainerToolkit;
import com.ixravio.careaware.ibus.container.state.ContainerState;
import com.ixravio.careaware.ibus.container.state.LifecycleState;
import com.ixravio.careaware.ibus.container.state.ServiceGroupState;
import com.ixravio.careaware.ibus.container.state.ServiceInstanceState;
import com.ixravio.careaware.ibus.core.bind.annotation.DefaultBinding;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectValue;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Internal implementation of service blocking functionality for a container
 */
@DefaultBinding(InternalServiceBlocker.class)
public class InternalServiceBlocker
{

    /**
     * When used in {@link #waitForServicesToStart(Map, WaitForNotifier)}, indicates the service dependency should
     * only be used as a delay for a maximum amount of time.
     */
    public static final String BLOCK_TYPE_DELAY = "DELAY";

    private static final I18N I18N = I18NFactory.createI18N(InternalServiceBlocker.class);

    /**
     * The maximum amount of time to wait for a service dependency (in nanoseconds) to start. After this period, the service will
     * continue with its startup process regardless of whether its dependent services are started or not. Note that if
     * this property is not set, it defaults to 3 minutes.
     * <p>
     * Default time is 3 minutes
     */
    private static long getBlockDelayNanos()
    {
        // Read on every call, so a changed property applies to the next wait. The default of 180
        // seconds is 180,000,000,000 ns.
        return TimeUnit.SECONDS.toNanos(Long.getLong("com.ixravio.careaware.ibus.service.dependencies.delayTime", 60 * 3));
    }

    /**
     * Wait for the services defined in the {@code serviceDependencies} block.
     *
     * @param serviceDependencies map defining the service types dependencies along with their relationship.
     * @param notifier notifier for blocking information
     * @throws Exception if an error occurs
     */
    public void waitForServicesToStart(Map<String, String> serviceDependencies, WaitForNotifier notifier)
        throws Exception
    {
        // Resets the flag for each wait, so a forceStart call made before this method starts has
        // no effect.
        this.forceStart = false;
        // With no dependencies, the method returns without registering a listener.
        if (serviceDependencies.isEmpty())
        {
            return;
        }
        // Copy so removals leave the caller's map intact. Values are block types, and only entries
        // with value DELAY are subject to the timeout.
        final Map<String, String> servicesNotStarted = new LinkedHashMap<>(serviceDependencies);
        I18N.log("log.checking", "Checking to see if the following dependent service(s) are running: {0}.",
            servicesNotStarted.keySet());
        ContainerStateListener stateListener = new ContainerStateListener()
        {

            @Override
            public void onStateChange(ContainerState state)
            {
                for (ServiceGroupState serviceGroup : state.getGroups())
                {
                    for (ServiceInstanceState instanceState : serviceGroup.getInstances())
                    {
                        // A service type counts as started once any one of its instances is
                        // STARTED. The remaining instances of that group are skipped.
                        if (instanceState.getState() == LifecycleState.STARTED)
                        {
                            lock.lock();
                            try
                            {
                                // The map is changed only under the lock, and waiters are
                                // signalled only when a type was actually removed.
                                if (servicesNotStarted.remove(serviceGroup.getServiceType()) != null)
                                {
                                    checkAgain.signalAll();
                                }
                            }
                            finally
                            {
                                lock.unlock();
                            }
                            break;
                        }
                    }
                }
            }
        };
        // The listener is registered before requesting states so replies arriving immediately are
        // not missed.
        containerToolkit.registerStateListener(stateListener);
        try
        {
            // Replies to this request arrive through the listener and can remove entries before
            // the loop starts.
            containerToolkit.requestStates(stateListener, serviceDependencies.keySet());
            // max amount of time to wait for dependent services to be online
            long nanos = getBlockDelayNanos();
            lock.lock();
            try
            {
                // The loop ends when every dependency has started or forceStart was called.
                while (servicesNotStarted.size() > 0 && !forceStart)
                {
                    if (notifier != null)
                    {
                        // notify outside of the lock, in case a listener blocks or does something unexpected
                        Set<String> services = new LinkedHashSet<>(servicesNotStarted.keySet());
                        // The notifier gets a snapshot, because the map may change while the lock
                        // is released.
                        lock.unlock();
                        try
                        {
                            notifier.notifyWaitingFor(services);
                        }
                        finally
                        {
                            lock.lock();
                        }
                        // If the set changed or a force arrived during notification, the loop
                        // re-checks and notifies again before waiting.
                        if (!servicesNotStarted.keySet().equals(services) || forceStart)
                        {
                            continue;
                        }
                    }
                    try
                    {
                        // Once no DELAY entries remain, the timeout is dropped and the loop waits
                        // without limit until signalled.
                        if (!servicesNotStarted.values().contains(BLOCK_TYPE_DELAY))
                        {
                            nanos = 0;
                        }
                        if (nanos > 0)
                        {
                            // awaitNanos returns the time left, so the budget is shared across
                            // wake-ups, e.g. 180 s total and a signal after 60 s leaves 120 s.
                            nanos = checkAgain.awaitNanos(nanos);
                            if (nanos <= 0)
                            {
                                I18N.log("log.timeExceeded", "Timeout exceeded while waiting for services.");
                                // remove time-only dependencies and continue startup
                                servicesNotStarted.values().removeAll(Arrays.asList(BLOCK_TYPE_DELAY));
                            }
                        }
                        else
                        {
                            checkAgain.await();
                        }
                    }
                    catch (InterruptedException e)
                    {
                        // Interruption is logged, the thread's interrupt status is restored and
                        // waiting ends by rethrowing the exception.
                        I18N.trace("Interrupted", e);
                        Thread.currentThread().interrupt();
                        throw e;
                    }
                }
            }
            finally
            {
                lock.unlock();
            }
        }
        finally
        {
            // The listener is always removed, even when waiting ends by exception.
            containerToolkit.deregisterStateListener(stateListener);
        }
    }

    public void forceStart()
    {
        // The flag is set before signalling. It is volatile and re-read under the lock, so a woken
        // waiter sees it.
        this.forceStart = true;
        lock.lock();
        try
        {
            checkAgain.signalAll();
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * One lock and condition per blocker instance. The map updates, forceStart and waits all
     * coordinate through them.
     */
    private final Lock lock = new ReentrantLock();

    private final Condition checkAgain = lock.newCondition();

    @InjectValue
    private ContainerToolkit containerToolkit;
    
    private volatile boolean forceStart;

    /**
     * 
     * Callback interface for notifies when service blocker is waiting for particular services
     *
     */
    public interface WaitForNotifier
    {

        /**
         * Called when the services that the service blocker is waiting for changes
         * 
         * @param waitingFor for which service types the service blocker is blocking for
         */
        void notifyWaitingFor(Set<String> waitingFor);

    }
}
