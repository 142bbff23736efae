/*
 * Answers status requests from a monitoring channel by running the health checks of registered
 * components on a shared thread pool and publishing a status reply to the channel named in each
 * request. init binds this object as the MonitorDelegate, builds a consolidated subscription
 * manager and sets the reply time-to-live. register(ContextData) then subscribes, or drops
 * subscriptions when configuration disables monitoring. Components join a synchronized ordered
 * set, and each check iterates a copy of it. While an earlier check is still queued or running,
 * onMessage replies at once with a WARN or FAIL report instead of starting another, and cancels
 * that check once it passes the wait threshold.
 */
package com.ixravio.careaware.ibus.container.internal;

import com.ixravio.careaware.core.messages.ServiceInstanceStatus;
import com.ixravio.careaware.core.messages.ServiceStatusRequest;
import com.ixravio.careaware.datamodel.monitoring.ComponentReport;
import com.ixravio.careaware.datamodel.monitoring.MonitorDelegate;
import com.ixravio.careaware.datamodel.monitoring.MonitoredComponent;
import com.ixravio.careaware.datamodel.monitoring.TestResultStatus;
import com.ixravio.careaware.ibus.connection.ConsolidateMode;
import com.ixravio.careaware.ibus.connection.IBusConnection;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.message.IBusMessage;
import com.ixravio.careaware.ibus.connection.message.IBusMessageFactory;
import com.ixravio.careaware.ibus.connection.message.MessageHandler;
import com.ixravio.careaware.ibus.connection.message.MessageSubscription;
import com.ixravio.careaware.ibus.connection.message.MessageSubscriptionManager;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.bind.annotation.DefaultBinding;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectValue;
import com.ixravio.careaware.ibus.core.concurrent.ScalingThreadPoolExecutor;
import com.ixravio.careaware.ibus.core.concurrent.TransactionContext;
import com.ixravio.careaware.ibus.core.tenant.TenantContext;
import com.ixravio.careaware.ibus.data.serialize.annotation.Encoding;
import com.ixravio.careaware.ibus.service.annotation.inject.ContainerName;
import com.ixravio.careaware.ibus.service.annotation.inject.HostName;
import com.ixravio.careaware.ibus.service.annotation.inject.ServiceInstanceID;
import com.ixravio.careaware.ibus.service.annotation.inject.ServiceNum;
import com.ixravio.careaware.ibus.service.annotation.inject.ServiceType;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;
import com.ixravio.icommand.ContextData;
import com.ixravio.icommand.ContextKey;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;

@DefaultBinding(ServiceMonitorDelegate.class)
public class ServiceMonitorDelegate extends MonitorDelegate implements MessageHandler {

    private static final I18N I18N = I18NFactory.createI18N(ServiceMonitorDelegate.class);
    /**
     * Read in register(ContextData) with a default of false, so monitoring stays on unless
     * configuration sets this flag to true.
     */
    private static final ContextKey<Boolean> DISABLE_MONITORING = ContextKey.of("ibus.service.advanced.monitoring.disabled");

    /**
     * Only channel subscribed in register(ContextData); each request published here reaches
     * onMessage.
     */
    private static final String MONITOR_REQUEST_STATUS_CHANNEL = "MONITORING.CAREAWARESERVICE.REQUESTFORSTATUS";

    /**
     * The pattern holds weekday, month, day of month and time only, with no year or zone, so run
     * times in status messages read as local time of the JVM default zone.
     */
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss");

    /**
     * Static, so one pool serves every instance in the JVM; thread count and queue size come from
     * system properties with defaults 8 and 200. A submit the executor refuses surfaces as
     * RejectedExecutionException in onMessage.
     */
    private static final ScalingThreadPoolExecutor EXECUTOR = new ScalingThreadPoolExecutor(
            Integer.getInteger("ibus.container.monitor.maxThreads", 8),                 // max threads
            30L,                                                                        // keep alive
            TimeUnit.SECONDS,                                                           // keep alive time units
            Integer.getInteger("ibus.container.monitor.capacity", 200),            // queue capacity
            "ServiceMonitorThread"                                                      // thread name
    );

    /**
     * Optional identity values may stay null; init gives only hostName a fallback, and
     * containerName and serviceNum go into every status reply and the consolidation key as they
     * are.
     */
    @ContainerName
    @InjectValue(required = false)
    private String containerName;
    @ServiceType
    private String serviceType;
    @ServiceNum
    @InjectValue(required = false)
    private String serviceNum;
    @ServiceInstanceID
    private String serviceInstanceID;
    @HostName
    @InjectValue(required = false)
    private String hostName;

    /**
     * XML-encoding factory that builds every reply; init sets its time-to-live.
     */
    @Encoding("ENCODING_XML")
    @InjectValue
    private IBusMessageFactory messageFactory;
    @InjectValue
    private IBusConnection connection;
    /**
     * Created in init, and used by both register(ContextData) and deregister(), so neither may run
     * before init.
     */
    private MessageSubscriptionManager subscriptionManager;

    /**
     * Synchronized because registrations can run while a check runs; insertion order makes
     * component reports follow registration order, and a second add of an equal component has no
     * effect.
     */
    private final Set<MonitoredComponent> monitoredComponents = Collections.synchronizedSet(new LinkedHashSet<>());

    /**
     * Written only by register(ContextData); while true, both kinds of status reply carry empty
     * details.
     */
    private boolean disabled = false;
    /**
     * Epoch millis of the last register(ContextData) call, sent as the start time in every status
     * reply.
     */
    private long start;

    // Handling blocking child components
    private volatile Future<?> future;
    /**
     * Epoch millis at which the current check task was submitted, reset when it starts running.
     */
    private volatile long threadLastRun;
    /**
     * Starts true so the first request submits a check. The task sets it false once running and
     * back to true in its finally block, so together with future.isDone() it shows whether a check
     * is still in flight.
     */
    private final AtomicBoolean workFinished = new AtomicBoolean(true);

    @PostConstruct
    void init(final ObjectLoader loader) throws Exception {

        // Fall back to unknown when no host name was injected.
        if (hostName == null) {
            hostName = "unknown";
        }

        //Override existing default implementation.
        loader.bind(MonitorDelegate.class, this);

        // Consolidation key joins container name and service type, e.g. container "c1" and type
        // "svc" give "ServiceMonitor_c1_svc"; a container name that was not injected appears as
        // "null".
        this.subscriptionManager = this.connection.newMessageManager(this.serviceType, "requestReply")
                .consolidateMode(ConsolidateMode.on("ServiceMonitor_" + this.containerName + "_" +this.serviceType));
        // Minutes from property ibus.container.monitor.msgttl, defaulting to 2 when unset.
        this.messageFactory.timeToLive(Long.getLong("ibus.container.monitor.msgttl", 2), TimeUnit.MINUTES);
    }

    public void register(final ContextData configuration) throws IBusConnectionException {
        // Recorded before the disabled check, so a disabled service still reports a start time.
        this.start = System.currentTimeMillis();
        this.disabled = configuration.get(DISABLE_MONITORING, false);

        if (disabled) {
            // Removes any existing subscription rather than only skipping registration, so calling
            // register again with the flag set stops an active monitor.
            deregister();
        } else {
            this.subscriptionManager.register(new MessageSubscription.Builder(this).channels(MONITOR_REQUEST_STATUS_CHANNEL).build());
        }
    }

    /**
     * Deregisters all currently registered handlers.
     */
    public void deregister() {
        this.subscriptionManager.deregisterAllSilent();
    }

    @Override
    public void accept() {
        super.acceptComponentRegistration();
    }

    @Override
    public void end() {
        super.endComponentRegistration();
        // Logged after the superclass ends registration, giving the count of components that later
        // checks will iterate.
        I18N.trace("Monitoring {0} components.", monitoredComponents.size());
    }

    @Override
    public void register(final MonitoredComponent component) {
        // A component added or removed during a check only affects the next check, because checks
        // iterate a copy.
        this.monitoredComponents.add(component);
    }

    @Override
    public void deregister(final MonitoredComponent component) {
        this.monitoredComponents.remove(component);
    }

    @Override
    public void clear() {
        this.monitoredComponents.clear();
    }

    @Override
    public void onMessage(final IBusMessage message) {
        // Names the tracing transaction and tags it with the service type before any work, so both
        // branches below run inside that context.
        TransactionContext.Advanced.setTransactionName("IBusMessage", "PUBLISH" + "/IBusContainer/ServiceMonitor");
        TransactionContext.Advanced.setContext("serviceType", this.serviceType);

        // Cast without a type check, so a payload of another type throws ClassCastException here
        // and no reply is sent.
        final ServiceStatusRequest request = (ServiceStatusRequest) message.deserializePayload();
        // In flight means the last future is queued or running, or its task has not reached its
        // finally block; a cancelled future reports done while its task may still run with
        // workFinished false.
        if (this.future != null && (!this.future.isDone() || !this.workFinished.get())) {

            // Wait defaults to 10 minutes and comes from property com.ixravio.ibus.monitor.wait;
            // e.g. threadLastRun at 1,000,000 ms gives a threshold of 1,600,000 ms.
            final long interruptThreshold = this.threadLastRun + Long.getLong("com.ixravio.ibus.monitor.wait", TimeUnit.MINUTES.toMillis(10));
            ServiceInstanceStatus slowThreadStatus;

            if (interruptThreshold <= System.currentTimeMillis()) {

                // The first overdue request cancels with interrupt and reports WARN; later overdue
                // requests find the future cancelled and report FAIL, because the task outlived
                // the interrupt.
                if (!this.future.isCancelled()) {
                    I18N.log("thread.interrupt.attempt", "ServiceMonitorThread ({0}) interrupt will be attempted.", this.serviceInstanceID);
                    final String statusMessage = "ServiceMonitorThread running since " + format(this.threadLastRun) + ". Will attempt interrupt now.";
                    slowThreadStatus = getCustomServiceStatus(request, TestResultStatus.WARN, statusMessage);
                    this.future.cancel(true);

                } else {
                    I18N.error("thread.interrupt.attempted", "ServiceMonitorThread ({0}) was previously interrupted but still alive.", this.serviceInstanceID);
                    final String statusMessage = "ServiceMonitorThread running since " + format(this.threadLastRun) + ". Previously interrupted but still alive.";
                    slowThreadStatus = getCustomServiceStatus(request, TestResultStatus.FAIL, statusMessage);
                }

            } else {
                // Before the threshold, the WARN reply states both the run start and when an
                // interrupt will be tried.
                final String statusMessage = "ServiceMonitorThread running since " + format(this.threadLastRun) + ".  Will attempt interrupt after " + format(interruptThreshold);
                I18N.trace(statusMessage);
                slowThreadStatus = getCustomServiceStatus(request, TestResultStatus.WARN, statusMessage);
            }

            // Respond with the working on it status
            publishStatusResponse(request, slowThreadStatus);

        } else {
            try {

                // The start time is set on submit, as a queued check (future not done) counts as in
                // flight, and set again inside the task when the check actually starts running.
                this.threadLastRun = System.currentTimeMillis();
                // Only one task at a time: the request that finds no check in flight gets the full
                // check, and requests arriving meanwhile get the slow-thread replies above.
                this.future = EXECUTOR.submit(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // Update our run time statistics
                            ServiceMonitorDelegate.this.threadLastRun = System.currentTimeMillis();
                            // Set false only once the task runs, so between submit and start the
                            // in-flight test relies on future.isDone().
                            ServiceMonitorDelegate.this.workFinished.set(false);

                            final ServiceInstanceStatus status = checkServiceStatus(request);

                            // Respond with the collected status
                            publishStatusResponse(request, status);

                        } finally {
                            // Runs even when the check or the publish throws, so the next request
                            // is not mistaken for one arriving during a stuck check.
                            ServiceMonitorDelegate.this.workFinished.set(true);
                        }
                    }
                });

            } catch (final RejectedExecutionException e) {
                // No reply is sent for a rejected request; future still holds the previous
                // finished task, so the next request tries to submit again.
                I18N.error("rejectedServiceStatus", "Failed to submit to task due to a rejected execution for request={0}", e, request);
            }
        }
    }

    private void publishStatusResponse(final ServiceStatusRequest request, final ServiceInstanceStatus status) {

        try {
            // Random jitter before publishing, disabled by default for tenant containers
            final int maxSleep = Integer.getInteger("ibus.container.monitor.publish.jitter.max",
                    IBusUtils.isBlank(TenantContext.getKey()) ? 1000 : 0);
            if (maxSleep > 0) {
                // nextInt(maxSleep) returns 0 to maxSleep - 1, e.g. 0 to 999 ms for the default,
                // which spreads replies from many services over time.
                IBusUtils.sleep(ThreadLocalRandom.current().nextInt(maxSleep));
            }
            this.connection.publish(this.messageFactory.newMessage(request.getResponseChannel(), status));

        } catch (final IBusConnectionException e) {
            // A failed publish is only logged; the requester gets no reply for that request.
            I18N.error("service.monitor.thread.error", "ServiceMonitorThread ({0}) publish failed.", e, this.containerName);
        }
    }

    /**
     * Runs on a pool thread. Each component starts with a PASS report reading "Test passed" that
     * its status method may change. Any Throwable turns that report into FAIL with the throwable's
     * message and stack trace, and the loop moves on to the next component.
     */
    @SuppressWarnings("JavadocMethod")
    ServiceInstanceStatus checkServiceStatus(final ServiceStatusRequest request) {

        final ContextData details = new ContextData();
        TestResultStatus overallResult = TestResultStatus.PASS;

        if (!disabled) {
            final List<ComponentReport> reports = new ArrayList<>();

            // Iterates a copy so components can register or deregister during the check without
            // disturbing the loop.
            for (final MonitoredComponent component : IBusUtils.safeCopy(monitoredComponents)) {
                final ComponentReport.Builder report = new ComponentReport.Builder()
                        .componentName(component.getClass().getName())
                        .result(TestResultStatus.PASS)
                        .message("Test passed");

                try {
                    component.status(report);

                    I18N.trace("Component ({0}) status check passed.", component.getClass().getName());

                } catch (final Throwable t) {
                    I18N.trace("Component ({0}) status check failed.", t, component.getClass().getName());
                    report.result(TestResultStatus.FAIL)
                            .message(t.getMessage())
                            .stackTrace(t);

                    overallResult = TestResultStatus.FAIL;
                }
                reports.add(report.build());
            }

            // With no components registered no report is attached, and details stay empty.
            if (!reports.isEmpty()) {
                final StringBuilder message = new StringBuilder();

                for (final ComponentReport report : reports) {
                    // Overall becomes FAIL when any report is FAIL, including one a component set
                    // itself without throwing; a WARN from a component leaves overall at PASS.
                    if (report.getResult() == TestResultStatus.FAIL) {
                        // Each report adds one line, e.g. a FAIL from class a.B with message
                        // "boom" gives "Component (a.B) encountered failure (boom)." followed by
                        // two spaces and CRLF.
                        message.append("Component (" + report.getComponentName() + ") encountered failure (" + report.getMessage() + ").  \r\n");
                        overallResult = TestResultStatus.FAIL;

                    } else {
                        message.append("Component (" + report.getComponentName() + ") message (" + report.getMessage() + ").  \r\n");

                    }
                }

                details.put(ComponentReport.COMPONENT_REPORT_KEY, new ComponentReport.Builder()
                        .result(overallResult)
                        .componentReports(reports)
                        .message(message.toString())
                        .build());
            }
        }

        // Used memory is total minus free heap, reported next to the maximum heap size.
        return new ServiceInstanceStatus(
                request.getRequestID(),
                this.containerName,
                this.serviceType,
                this.serviceNum,
                this.serviceInstanceID,
                this.start,
                (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()),
                Runtime.getRuntime().maxMemory(),
                this.hostName,
                details);
    }

    /**
     * Builds a service status response for a custom status scenario.
     */
    ServiceInstanceStatus getCustomServiceStatus(final ServiceStatusRequest request,
                                                 final TestResultStatus testResultStatus,
                                                 final String statusMessage) {

        // Same identity and memory fields as a full check, but details hold a single report with
        // the given result and the message plus a space and CRLF; when disabled, details stay
        // empty.
        final ContextData details = new ContextData();

        if (!disabled) {
            final StringBuilder message = new StringBuilder();
            message.append(statusMessage + " \r\n");
            ComponentReport.Builder reportBuilder = new ComponentReport.Builder()
                    .result(testResultStatus)
                    .message(message.toString());
            details.put(ComponentReport.COMPONENT_REPORT_KEY, reportBuilder.build());
        }

        return new ServiceInstanceStatus(request.getRequestID(), this.containerName, this.serviceType, this.serviceNum, this.serviceInstanceID, this.start, (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()), Runtime.getRuntime().maxMemory(), this.hostName, details);
    }

    /*
     * Formats an epoch millisecond timestamp in a readable form.
     */
    private static String format(final long instant) {
        // Converts in the JVM default zone, matching the zone-free pattern.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(instant), ZoneId.systemDefault()).format(DATE_TIME_FORMAT);
    }
}
