package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.connection.ConnectionConfig;
import com.ixravio.careaware.ibus.connection.ConnectionManager;
import com.ixravio.careaware.ibus.connection.IBusConnection;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.message.FutureAck;
import com.ixravio.careaware.ibus.connection.message.IBusMessage;
import com.ixravio.careaware.ibus.connection.message.MessageSubscriptionManager;
import com.ixravio.careaware.ibus.connection.message.PublishFailureHandler;
import com.ixravio.careaware.ibus.connection.reply.FutureReply;
import com.ixravio.careaware.ibus.connection.reply.IBusReply;
import com.ixravio.careaware.ibus.connection.reply.ReplyHandler;
import com.ixravio.careaware.ibus.connection.request.IBusRequest;
import com.ixravio.careaware.ibus.connection.request.RequestFailureHandler;
import com.ixravio.careaware.ibus.connection.request.RequestSubscriptionManager;
import com.ixravio.careaware.ibus.connection.state.ConnectionState;
import com.ixravio.careaware.ibus.connection.state.ConnectionStateChangeEvent;
import com.ixravio.careaware.ibus.connection.state.ConnectionStateListener;
import com.ixravio.careaware.ibus.core.EnvironmentDetails;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.bind.annotation.SharedInstance;
import com.ixravio.careaware.ibus.core.concurrent.ScalingThreadPoolExecutor;
import com.ixravio.careaware.ibus.core.concurrent.TransactionContext;
import com.ixravio.careaware.ibus.core.concurrent.TransactionSegment;
import com.ixravio.careaware.ibus.core.tenant.TenantContext;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PreDestroy;

/**
 * Base implementation of an {@link IBusConnection}.
 * 
 */
@SharedInstance("environment")
public abstract class AbstractIBusConnection implements IBusConnection {

    private static final I18N I18N = I18NFactory.createI18N(AbstractIBusConnection.class);
    /**
     * The timer is enabled unless the property equals "false" in any letter case. An absent
     * property or any other value enables it. The property is read once, when the class loads.
     */
    private static final boolean ENABLE_RTMS_TIMER = !"FALSE".equalsIgnoreCase(System
            .getProperty("ibus.connection.measurement.request"));

    protected final String env;
    protected final ConnectionConfig config;
    protected final ObjectLoader loader;
    protected ConnectionIdentifier connectionIdentifier;
    private final boolean generateCorrelationId;
    /**
     * Starts as CONNECTING. connect() only proceeds from this state, and the manager factories
     * treat it as downtime.
     */
    private final AtomicReference<ConnectionState> state = new AtomicReference<>(ConnectionState.CONNECTING);
    private final Set<PublishFailureHandler> publishFailureHandlers = new CopyOnWriteArraySet<>();
    private final Set<RequestFailureHandler> requestFailureHandlers = new CopyOnWriteArraySet<>();
    /**
     * setState iterates over IBusUtils.safeCopy of this set rather than the set itself.
     */
    private final Set<StateListener> stateListeners = Collections.synchronizedSet(new HashSet<StateListener>(2));
    protected ExecutorService asyncReplyExecutor;
    protected ScheduledExecutorService requestTimeoutExecutor;
    private long pubAckTimeout;
    private ExecutorService stateChangeExecutor;
    /**
     * A non-null store marks downtime. The field is volatile because publishing threads read it
     * while enterDowntime and connect write it.
     */
    private volatile PersistedMessageStore messageStore;

    /**
     * Instantiates a new iBus connection.
     * 
     * @param config
     *            The config for the connection
     * @param loader
     *            The loader
     */
    protected AbstractIBusConnection(ConnectionConfig config, ObjectLoader loader) {
        this.config = config;
        this.generateCorrelationId = config.advanced().get("ibus.connection.correlation-id.generate", true);
        this.env = config.getEnvironment();
        this.loader = loader;
    }

    @Override
    public String toString() {
        return super.toString() + "[env=" + env + "]";
    }

    @Override
    public String getEnvironment() {
        return env;
    }

    @Override
    public EnvironmentDetails getEnvironmentDetails() {
        return config.getEnvironmentDetails();
    }

    @Override
    public ConnectionConfig getConfig() {
        return config;
    }

    public String getConnectionId() {
        return connectionIdentifier == null ? "" : connectionIdentifier.toString();
    }

    public ConnectionIdentifier getIdentifier() {
        return connectionIdentifier;
    }

    public String getConnectionUrl() {
        return config.endpoint().getUrl();
    }

    public ObjectLoader getLoader() {
        return loader;
    }

    @Override
    public ConnectionState getState() {
        return state.get();
    }

    /**
     * Changes the connection state of this instance
     * 
     * @param state
     *            The new state
     */
    protected void setState(final ConnectionState state) {
        // getAndSet stores the new state even when no notification follows. Listeners hear nothing
        // when the state is unchanged, when none are registered, or before connect() has created
        // the notifier executor.
        if (this.state.getAndSet(state) == state || stateListeners.isEmpty() || stateChangeExecutor == null) {
            // don't do anything if the state didn't change, there are no
            // listeners, or this isn't currently connected
            return;
        }

        // The notifier has a single thread and an unbounded queue. Listeners therefore receive
        // state changes in the order setState submitted them, and never on the caller's thread.
        stateChangeExecutor.execute(() -> {
            for (StateListener stateListener : IBusUtils
                    .<StateListener> safeCopy(AbstractIBusConnection.this.stateListeners)) {
                // Each listener runs under the tenant key captured when it was registered. The
                // caller's key is restored in the finally block, so the next listener does not
                // inherit the wrong tenant.
                final String previous = TenantContext.Advanced.setKey(stateListener.tenant);
                try {
                    stateListener.listener.onStateChange(new ConnectionStateChangeEvent(AbstractIBusConnection.this,
                            state));
                } catch (RuntimeException e) {
                    // A failing listener is logged, and delivery continues to the remaining
                    // listeners.
                    I18N.error("error.onStateChange",
                                    "Error occurred while delivering connectionState={0} to listener={1}", e, state,
                                    stateListener.listener);
                } finally {
                    TenantContext.Advanced.setKey(previous);
                }
            }
        });
    }

    @Override
    public boolean registerStateListener(ConnectionStateListener listener) {
        // The wrapper captures the caller's tenant key, and equality includes that key. A listener
        // must be deregistered under the same tenant it was registered with, or the remove finds
        // no match.
        return listener != null && stateListeners.add(new StateListener(listener));
    }

    @Override
    public boolean deregisterStateListener(ConnectionStateListener listener) {
        return listener != null && stateListeners.remove(new StateListener(listener));
    }

    @Override
    public boolean registerPublishFailureHandler(PublishFailureHandler handler) {
        return handler != null && publishFailureHandlers.add(handler);
    }

    @Override
    public boolean deregisterPublishFailureHandler(PublishFailureHandler handler) {
        return handler != null && publishFailureHandlers.remove(handler);
    }

    @Override
    public boolean registerRequestFailureHandler(RequestFailureHandler handler) {
        return handler != null && requestFailureHandlers.add(handler);
    }

    @Override
    public boolean deregisterRequestFailureHandler(RequestFailureHandler handler) {
        return handler != null && requestFailureHandlers.remove(handler);
    }

    /**
     * Connects to the host.
     * 
     * @throws IBusConnectionException
     *             the iBus exception
     */
    public final void connect() throws IBusConnectionException {
        // Only connect while still in the initial connecting state
        if (getState() != ConnectionState.CONNECTING)
            return;

        // The executors are created by the first attempt only. A repeated attempt reuses them,
        // because acks handed out during downtime still use them; disconnect shuts them down.
        if (stateChangeExecutor == null) {
            // The notifier is created before connectInternal, so state changes raised during
            // connection are delivered. Its one core thread times out after a minute of idleness,
            // so an idle connection holds no notifier thread.
            final ThreadPoolExecutor tempExec = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES,
                    new LinkedBlockingQueue<Runnable>(),
                    InternalUtils.nonContextualThreadFactory("IBusConnection State Notifier - " + env));
            tempExec.allowCoreThreadTimeOut(true);
            stateChangeExecutor = IBusUtils.withContext(tempExec);

            int size = getConfig().request().getPoolSize();
            this.asyncReplyExecutor = new ScalingThreadPoolExecutor(size, 1, TimeUnit.MINUTES, Integer.MAX_VALUE,
                    "Async Reply Notifier - " + env);
            // The request timeout timer defaults to a single thread.
            size = getConfig().advanced().get("ibus.connection.request.timer.pool.size", 1);
            this.requestTimeoutExecutor = IBusUtils.withContext(Executors.newScheduledThreadPool(size,
                    InternalUtils.nonContextualThreadFactory("Async Request Timeout Timer - " + env)));
        }
        // Defaults to 5 minutes, which is 300000 ms, when the advanced setting is absent.
        this.pubAckTimeout = getConfig().advanced().get("ibus.connection.publish.ack.timeout.millis",
                TimeUnit.MINUTES.toMillis(5));
        // The identifier is assigned before connectInternal so implementations can use it while
        // connecting. Until then getConnectionId returns an empty string.
        this.connectionIdentifier = generateConnectionIdentifier();

        // execute the internal connection logic
        connectInternal();

        // assuming the internal connection worked, switch off of the message
        // store that was collecting messages while the connection was down
        messageStore = null;
    }

    /**
     * While a store is set, publish and publishAsync persist messages instead of sending them.
     * Only connect() clears it, and only after connectInternal returns without throwing.
     */
    public final void enterDowntime(PersistedMessageStore messageStore) {
        this.messageStore = messageStore;
    }

    /**
     * Implements the logic required to connect to a specific backing service. Once this method has
     * completed, the connection will be immediately available for use
     * 
     * @throws IBusConnectionException
     * @see #connect()
     */
    protected abstract void connectInternal() throws IBusConnectionException;

    /**
     * Disconnects from the host.
     * 
     */
    @PreDestroy
    public final void disconnect() throws IBusConnectionException {
        // A second disconnect only logs and returns. Shutdown and ConnectionManager.disconnect run
        // once per DISCONNECTED transition.
        if (ConnectionState.DISCONNECTED == this.getState()) {
            I18N.trace("Env={0} has already been disconnected", env);
            return;
        }
        try {
            I18N.trace("Disconnecting env={0}", env);
            // DISCONNECTING is announced before the backing service is torn down.
            setState(ConnectionState.DISCONNECTING);

            disconnectInternal();
        } finally {
            // This runs even when disconnectInternal throws, so the state always ends as
            // DISCONNECTED. The DISCONNECTED notice is queued before the notifier executor is shut
            // down, and that executor gets 500 ms to deliver it. The timeout timer gets 1 second
            // and the reply pool 5 seconds.
            setState(ConnectionState.DISCONNECTED);

            IBusUtils.shutdownExecutor(requestTimeoutExecutor, 1, TimeUnit.SECONDS);
            IBusUtils.shutdownExecutor(asyncReplyExecutor, 5, TimeUnit.SECONDS);
            IBusUtils.shutdownExecutor(stateChangeExecutor, 500, TimeUnit.MILLISECONDS);
            ConnectionManager.disconnect(this.loader);
        }
    }

    /**
     * Implements the necessary logic to disconnect from a specific backing service. This method is
     * only called once during the iBusConnection life cycle
     * 
     * @throws IBusConnectionException
     * @see #disconnect()
     */
    protected abstract void disconnectInternal() throws IBusConnectionException;

    /**
     * Publish.
     * 
     * @param message
     *            The message to publish
     * @throws IBusConnectionException
     *             the iBus exception
     */
    @Override
    public final void publish(IBusMessage message) throws IBusConnectionException {
        // Publishing is allowed during downtime, but not after an explicit disconnect.
        validateState(true);
        // The prepared message is built from message.copy(), not from the caller's object.
        final IBusMessage prepared = InternalUtils.prepare(message.copy(), this).build();
        final List<String> channels = prepared.getChannels();
        if (messageStore != null) {
            // the connection is in downtime, store the message so that it can
            // be published later
            I18N.trace("Persisting message on channels={0}", channels);
            messageStore.persistMessage(prepared);
            I18N.trace("Done persisting message on channels={0}", channels);
        } else {
            I18N.trace("Publishing message on channels={0}", channels);
            publishInternal(prepared);
            I18N.trace("Done publishing message on channels={0}", channels);
        }

    }

    /**
     * Actually publishes the message.
     * 
     * @param message
     *            The message to publish
     * @throws IBusConnectionException
     * @see #publish(IBusMessage)
     */
    protected abstract void publishInternal(IBusMessage message) throws IBusConnectionException;

    @Override
    public final FutureAck publishAsync(IBusMessage message) {
        // Preparation happens before the try, so a failure here, including a null message, is
        // thrown to the caller rather than reported through a future.
        final IBusMessage prepared = InternalUtils.prepare(message.copy(), this).build();
        final List<String> channels = prepared.getChannels();
        final CompletableFutureAck future = new CompletableFutureAck(asyncReplyExecutor, requestTimeoutExecutor,
                pubAckTimeout, prepared, loader);
        // Handlers are attached before any sending starts, so they also see failures from
        // validateState. Iterating a CopyOnWriteArraySet uses a snapshot, so handlers registered
        // later are not attached to this future.
        for (PublishFailureHandler handler : publishFailureHandlers) {
            future.exceptionally(handler);
        }

        // validateState sits inside the try so that a rejected state is reported through the
        // returned future, and the attached failure handlers see it, instead of being thrown.
        try {
            validateState(true);
            if (messageStore != null) {
                // the connection is in downtime, store the message so that it
                // can be published later
                I18N.trace("Persisting message on channels={0}", channels);
                messageStore.persistMessage(prepared);
                // mark future as complete even though it hasn't actually been used
                future.complete();
                I18N.trace("Done persisting message on channels={0}", channels);
            } else {
                I18N.trace("Async publishing message on channels={0}", channels);
                publishAsyncInternal(future);
                I18N.trace("Done async publishing message on channels={0}", channels);
            }
        } catch (Error e) {
            future.completeExceptionally(e);
            throw e;
        } catch (Throwable t) {
            future.completeExceptionally(t);
        }
        return future;
    }

    /**
     * 
     * @param future
     *            the future that should be notified when the message has been accepted
     * @throws Exception
     * @throws IBusConnectionException
     * @see #publishAsync(IBusMessage)
     */
    protected abstract void publishAsyncInternal(CompletableFutureAck future) throws Exception;

    @Override
    public final MessageSubscriptionManager newMessageManager() throws IBusConnectionException {
        return newMessageManager(null, null);
    }

    @Override
    public final MessageSubscriptionManager newMessageManager(String dataGroup, String dataName)
            throws IBusConnectionException {
        // During downtime, managers come from a downtime pool rather than getDeliveryPool, so
        // subscriptions can be created before the connection exists.
        if (getState() == ConnectionState.CONNECTING) {
            return new DowntimeReconnect.DowntimeConsumerDeliveryPool(this, dataGroup, dataName).newMessageManager();
        }
        validateState(true);
        I18N.trace("Creating new MessageSubscriptionManager with group={0}, name={1}", dataGroup, dataName);
        return newMessageManagerInternal(dataGroup, dataName);
    }

    /**
     * Like {@link #newMessageManager(String, String)}, but assumes the connection isn't in the
     * process of reconnecting, so an instance can be returned
     * 
     * @param dataGroup
     *            The data group where the subscriptions will be created. May be <code>null</code> to
     *            use the default data group
     * @param dataName
     *            The dataName to use to identify the subscriptions. May be <code>null</code> to use
     *            a random dataName
     * @return The manager
     * @throws IBusConnectionException
     */
    protected MessageSubscriptionManager newMessageManagerInternal(String dataGroup, String dataName)
            throws IBusConnectionException {
        return getDeliveryPool(dataGroup, dataName).newMessageManager();
    }

    /**
     * Retrieves or creates a new {@link AbstractDeliveryPool} to manage the provided data
     * group and data name
     * 
     * @param dataGroup
     *            The data group where the subscriptions will be created. May be <code>null</code> to
     *            use the default data group
     * @param dataName
     *            The dataName to use to identify the subscriptions. May be <code>null</code> to use
     *            a random dataName
     * @return The pool
     * @throws IBusConnectionException
     */
    protected abstract <P extends AbstractDeliveryPool> P getDeliveryPool(String dataGroup, String dataName)
            throws IBusConnectionException;

    @Override
    public final IBusReply invoke(IBusRequest request) throws IBusConnectionException, InterruptedException {
        // Synchronous requests are refused during downtime and after disconnect.
        validateState(false);
        IBusMeasurement measurement = null;
        if (IBusMeasurement.isEnabled() && ENABLE_RTMS_TIMER) {
            measurement = IBusMeasurement.start(loader,
                    "iBus.request." + request.getChannel() + "#" + request.getTransactionName());
        }
        final TransactionSegment segment = TransactionContext.Advanced.startSegment("IBusRequest", "invoke");
        try {
            final IBusRequest prepared = InternalUtils.prepare(request.copy(), this).build();

            segment.reportAsExternal(new IBusRequestExternalParameters(prepared));

            I18N.trace("Sending request message for transaction={0}:{1}:{2}", prepared.getChannel(),
                            prepared.getTransactionName(), prepared.getId());
            IBusReply reply = invokeInternal(prepared);
            // A remote failure is thrown to the caller here. The finally block still ends the
            // segment and measurement.
            reply.throwRemoteFailure();
            I18N.trace("Got reply message for transaction={0}:{1}:{2}", prepared.getChannel(),
                            prepared.getTransactionName(), prepared.getId());
            return reply;
        } finally {
            // Runs on every exit, normal or exceptional, so no segment or measurement is left
            // open.
            segment.end();
            if (measurement != null) {
                measurement.stop();
            }
        }
    }

    /**
     * Actually handles sending the request
     * 
     * @param request
     *            the request
     * @return The reply for this request
     * @throws IBusConnectionException
     * @throws InterruptedException
     * @see #invoke(IBusRequest)
     */
    protected IBusReply invokeInternal(IBusRequest request) throws IBusConnectionException, InterruptedException {
        // Null measurement and segment are passed because invoke() starts and ends its own.
        // Passing them here would end them twice.
        return this.<IBusReply> invokeAsync(request, null, null).awaitReply();
    }

    @Override
    public final <P> FutureReply<P> invokeAsync(IBusRequest request) {
        IBusMeasurement measurement = null;
        if (IBusMeasurement.isEnabled() && ENABLE_RTMS_TIMER) {
            measurement = IBusMeasurement.start(loader,
                    "iBus.request." + request.getChannel() + "#" + request.getTransactionName());
        }
        final IBusRequest prepared = InternalUtils.prepare(request.copy(), this).build();
        final TransactionSegment segment = TransactionContext.Advanced.startSegment("IBusRequest", "invokeAsync");

        segment.reportAsExternal(new IBusRequestExternalParameters(prepared));
        // From here on the measurement and segment belong to the EndTransactionHandler attached to
        // the future. It ends them on either reply or failure.
        return invokeAsync(prepared, measurement, segment);
    }

    /**
     * Helper method to make requests and handle failures, timers, etc
     * 
     * @param request
     * @param measurement
     *            The external measurement or <code>null</code> if there is none
     * @param segment
     *            The external segment or <code>null</code> if there is none
     * @return The Future Reply
     */
    protected final <P> FutureReply<P> invokeAsync(IBusRequest request, final IBusMeasurement measurement,
            final TransactionSegment segment) {
        final CompletableFutureReply<P> future = new CompletableFutureReply<>(asyncReplyExecutor,
                requestTimeoutExecutor, request, loader);
        EndTransactionHandler endTransaction = new EndTransactionHandler(measurement, segment);
        // One handler instance covers both the reply path and the failure path, so the transaction
        // is ended exactly once, whichever way the future completes.
        future.<Void> thenHandleReply(endTransaction).exceptionally(endTransaction);
        for (RequestFailureHandler handler : requestFailureHandlers) {
            future.exceptionally(handler);
        }

        try {
            // Unlike publishAsync, requests are refused during downtime. The refusal completes the
            // future exceptionally, which also ends the segment and measurement.
            validateState(false);
            I18N.trace("Sending async request message for transaction={0}:{1}:{2}", request.getChannel(),
                            request.getTransactionName(), request.getId());
            invokeAsyncInternal(future);
            I18N.trace("Completed sending async request message for transaction={0}:{1}:{2}", request.getChannel(),
                            request.getTransactionName(), request.getId());
        } catch (Error e) {
            future.completeExceptionally(e);
            throw e;
        } catch (Throwable t) {
            future.completeExceptionally(t);
        }
        return future;
    }

    /**
     * Actually handles sending the request
     * 
     * @param future
     *            Object to notify when the reply is received or when an exception occurs
     * @throws Exception
     * @throws IBusConnectionException
     * @see #invokeAsync(IBusRequest)
     */
    protected abstract <P> void invokeAsyncInternal(CompletableFutureReply<P> future) throws Exception;

    @Override
    public final RequestSubscriptionManager newRequestManager() throws IBusConnectionException {
        return newRequestManager(null, null);
    }

    @Override
    public final RequestSubscriptionManager newRequestManager(String dataGroup, String dataName)
            throws IBusConnectionException {
        // During downtime, managers come from a downtime pool rather than getDeliveryPool, so
        // subscriptions can be created before the connection exists.
        if (getState() == ConnectionState.CONNECTING) {
            return new DowntimeReconnect.DowntimeConsumerDeliveryPool(this, dataGroup, dataName).newRequestManager();
        }
        validateState(true);
        I18N.trace("Creating new RequestSubscriptionManager with group={0}, name={1}", dataGroup, dataName);
        return newRequestManagerInternal(dataGroup, dataName);
    }

    /**
     * Like {@link #newRequestManager(String, String)}, but assumes the connection isn't in the
     * process of reconnecting, so an instance can be returned
     * 
     * @param dataGroup
     *            The data group where the subscriptions will be created. May be <code>null</code> to
     *            use the default data group
     * @param dataName
     *            The dataName to use to identify the subscriptions. May be <code>null</code> to use
     *            a random dataName
     * @return The manager
     * @throws IBusConnectionException
     */
    protected RequestSubscriptionManager newRequestManagerInternal(String dataGroup, String dataName)
            throws IBusConnectionException {
        return getDeliveryPool(dataGroup, dataName).newRequestManager();
    }

    /**
     * If a MultiIBusConnection or TenantIBusConnection then used that connection's primary
     * connection
     * 
     * @param connection
     *            The current connection to unwrap if necessary
     * @return The best non-wrapped IBusConnection available
     */
    public static IBusConnection unwrapConnection(IBusConnection connection) {
        // Recurses, so wrappers nested inside wrappers are fully unwrapped. A null connection
        // fails both instanceof checks and comes back as null.
        if (connection instanceof MultiIBusConnection) {
            return unwrapConnection(((MultiIBusConnection) connection).getPrimaryConnection());
        } else if (connection instanceof TenantIBusConnection) {
            return unwrapConnection(((TenantIBusConnection) connection).unwrapConnection());
        } else {
            return connection;
        }
    }

    /**
     * Unwraps the provided connection to an {@link AbstractIBusConnection} if possible.
     * 
     * @param connection
     *            The (potentially wrapped) connection
     * @return The unwrapped connection or an empty {@link Optional}
     * @see #unwrapConnection(IBusConnection)
     */
    public static Optional<AbstractIBusConnection> unwrap(IBusConnection connection) {
        // A direct instance is returned without going through unwrapConnection.
        if (connection instanceof AbstractIBusConnection) {
            return Optional.of((AbstractIBusConnection) connection);
        } else {
            IBusConnection unwrapped = unwrapConnection(connection);
            return (unwrapped instanceof AbstractIBusConnection) ? Optional.of((AbstractIBusConnection) unwrapped)
                    : Optional.empty();
        }
    }

    /**
     * Generates the {@link ConnectionIdentifier} to use for the lifecycle of this connection
     * instance
     * 
     * @return The connection identifier
     */
    protected ConnectionIdentifier generateConnectionIdentifier() {
        // Called once per successful entry into connect(). Subclasses may override it to supply a
        // different identifier.
        return new ConnectionIdentifier(env);
    }

    /**
     * @return Whether or not this instance is configured to generate its own Correlation IDs. This
     *         should be <code>false</code> if this instance is tied to a specific message protocol
     *         that requires its own Correlation IDs
     */
    protected boolean isGenerateCorrelationId() {
        return generateCorrelationId;
    }

    /**
     * Verifies that the connection is in the correct state based on the arguments
     * 
     * @param supportsDowntime
     *            <code>true</code> if the the current operation can be executed even if the
     *            connection is in downtime, otherwise <code>false</code>
     * @throws IBusConnectionException
     *             If the connection is in downtime and <code>supportsDowntime</code> is
     *             <code>false</code>, or if {@link #disconnect()} has already been called explicitly
     */
    protected void validateState(boolean supportsDowntime) throws IBusConnectionException {
        // The downtime check comes first. Operations that support downtime are still refused once
        // DISCONNECTED, while DISCONNECTING passes both checks.
        if (!supportsDowntime && getState() == ConnectionState.CONNECTING) {
            throw new IBusConnectionException(
                            I18N.translate("unsupported", "Unsupported operation during downtime."));
        }
        if (getState() == ConnectionState.DISCONNECTED) {
            throw new IBusConnectionException(I18N.translate("disconnected",
                    "The connection has been explicitly disconnected."));
        }
    }

    /**
     * Simple class that can be used as a key in a map to uniquely identify where to place subscriptions in a pool.
     */
    public static class PoolKey {
        public final String group;
        public final String name;

        public PoolKey(String group, String name) {
            this.group = group;
            this.name = name;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;
            // Group and name both drive equals and hashCode. They are final, so a key cannot
            // change after it is placed in a map.
            return IBusUtils.equal(group, ((PoolKey) obj).group) && IBusUtils.equal(name, ((PoolKey) obj).name);
        }

        @Override
        public int hashCode() {
            return IBusUtils.hashCode(group, name);
        }
    }

    /**
     * Serves as both reply handler and failure handler, so whichever outcome arrives ends the
     * transaction.
     */
    private static class EndTransactionHandler implements ReplyHandler, RequestFailureHandler {

        private final IBusMeasurement measurement;
        private final TransactionSegment segment;

        EndTransactionHandler(final IBusMeasurement measurement, final TransactionSegment segment) {
            this.measurement = measurement;
            this.segment = segment;
        }

        @Override
        public void onReply(IBusReply reply) throws Exception {
            endTransaction();
        }

        @Override
        public void onFailure(IBusRequest request, Exception exception) {
            endTransaction();
        }

        private void endTransaction() {
            // Both may be null, for example when invokeInternal passes nulls.
            if (segment != null) {
                segment.end();
            }
            if (measurement != null) {
                measurement.stop();
            }
        }
    }

    /**
     * A wrapper for a {@link ConnectionStateListener} that can be used in a {@link Set} to avoid
     * deregistering the wrong listener. Also attaches listeners to the tenant that creates them for
     * multi-tenant environments so the listener isn't notified in randomly defined contexts
     */
    private static class StateListener {

        private final ConnectionStateListener listener;
        private final String tenant;

        StateListener(ConnectionStateListener listener) {
            this.listener = listener;
            // Taken from the thread constructing the wrapper, that is the registering or
            // deregistering caller.
            this.tenant = TenantContext.getKey();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;
            StateListener o = (StateListener) obj;
            // Listener and tenant both take part, so one listener can be registered once per
            // tenant.
            return IBusUtils.equal(listener, o.listener) && IBusUtils.equal(tenant, o.tenant);
        }

        @Override
        public int hashCode() {
            return IBusUtils.hashCode(listener, tenant);
        }
    }
}
