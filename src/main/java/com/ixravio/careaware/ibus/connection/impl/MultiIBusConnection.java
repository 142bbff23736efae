/*
 * Presents one connection made of a primary and any secondary connections, one per endpoint of the
 * environment; the constructor opens each of them through ConnectionManager. Publishing goes to
 * every member, while requests, subscriptions and the registration of listeners and failure
 * handlers go only to the primary. The reported state is the merge of all members' states, and
 * this object listens for downtime on every member that has it enabled. Asynchronous publishes
 * share one future that completes once every member has acknowledged. destroy removes those
 * listeners, disconnects, and shuts down the acknowledgement executor if this class created it.
 */
package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.connection.ConnectionConfig;
import com.ixravio.careaware.ibus.connection.ConnectionManager;
import com.ixravio.careaware.ibus.connection.IBusConnection;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.exception.IBusTimeoutException;
import com.ixravio.careaware.ibus.connection.message.FutureAck;
import com.ixravio.careaware.ibus.connection.message.IBusMessage;
import com.ixravio.careaware.ibus.connection.message.MessageSubscriptionManager;
import com.ixravio.careaware.ibus.connection.message.PublishFailureHandler;
import com.ixravio.careaware.ibus.connection.reply.FutureReply;
import com.ixravio.careaware.ibus.connection.reply.IBusReply;
import com.ixravio.careaware.ibus.connection.request.IBusRequest;
import com.ixravio.careaware.ibus.connection.request.RequestFailureHandler;
import com.ixravio.careaware.ibus.connection.request.RequestSubscriptionManager;
import com.ixravio.careaware.ibus.connection.state.ConnectionState;
import com.ixravio.careaware.ibus.connection.state.ConnectionStateListener;
import com.ixravio.careaware.ibus.connection.state.DowntimeConnectionStateListener;
import com.ixravio.careaware.ibus.core.EnvironmentDetails;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.bind.annotation.SharedInstance;
import com.ixravio.careaware.ibus.core.concurrent.ScalingThreadPoolExecutor;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PreDestroy;

/**
 * An {@link IBusConnection} that maintains a list of contained connections, one of which is selected as primary and the
 * rest as secondaries.  Outbound messaging will be done along both the primary and secondaries with inbound messaging
 * occurring from only the primary.  Requests will be performed against the primary and will only fail if the request 
 * against the primary fails.
 * 
 * This connection is intended to be used for environment specific connections that  supply a list of 
 * endpoints to the {@link EnvironmentDetails}.
 */
@SharedInstance(value = "environment")
public class MultiIBusConnection implements IBusConnection, DowntimeConnectionStateListener {
	private static final I18N I18N = I18NFactory.createI18N(MultiIBusConnection.class);
	
	private final ConnectionConfig config;
	private final ObjectLoader loader;
	private final IBusConnection primary;
	/**
	 * Keeps insertion order and is synchronized; publish and publishAsync iterate over a safeCopy
	 * snapshot, while getState and destroy iterate the set directly.
	 */
	private final Set<IBusConnection> secondaries = Collections.synchronizedSet(new LinkedHashSet<>(2));
	/**
	 * Either borrowed from the primary connection or created here; destroy uses the same test as
	 * the constructor to decide whether it owns the executor and must shut it down.
	 */
	private final ExecutorService publishAckExecutor;
	
	public MultiIBusConnection(final ConnectionConfig config, final ObjectLoader loader) throws IBusConnectionException {
		this.config = config;
		this.loader = loader;
		final EnvironmentDetails details = config.getEnvironmentDetails();
		this.primary = getEndpointConnection(details, details.getPrimaryEndpoint());
		for (String secondaryEndpoint : details.getSecondaryEndpoints()) {
			secondaries.add(getEndpointConnection(details, secondaryEndpoint));
		}
		// Listeners are added only where downtime is enabled, so a member without it never calls
		// onUptimeConnection.
		if (primary.getConfig().downtime().isEnabled()) {
			primary.getConfig().downtime().addListener(this);
		}
		for (IBusConnection secondary : secondaries) {
			if (secondary.getConfig().downtime().isEnabled()) {
				secondary.getConfig().downtime().addListener(this);
			}
		}
		// Reuse the the primary connection's desired executor if possible; otherwise, create a new one
		if (primary instanceof AbstractIBusConnection && ((AbstractIBusConnection)primary).asyncReplyExecutor != null) {
			publishAckExecutor = ((AbstractIBusConnection)primary).asyncReplyExecutor;
		} else {
			int size = config.request().getPoolSize();
			publishAckExecutor = new ScalingThreadPoolExecutor(size, 5, TimeUnit.MINUTES, Integer.MAX_VALUE, "Publish Ack Notifier - " + details.toString());
		}
	}
	
	/**
	 * Rebuilds the environment with the given endpoint as the only primary and the secondary list
	 * cleared, so each member is a single-endpoint connection. For example, with primary A and
	 * secondary B, passing B yields an environment whose primary is B and which has no
	 * secondaries.
	 */
	private static IBusConnection getEndpointConnection(EnvironmentDetails environment, String type) throws IBusConnectionException {
		String endpointEnvironment = new EnvironmentDetails.Builder(environment)
				.primaryEndpoint(type)
				.secondaryEndpoints()
				.build()
				.toString();
		return ConnectionManager.connect(endpointEnvironment);
	}

	@Override
	public void onUptimeConnection() {
		// Uptime is forwarded only when the merged state is CONNECTED, so one member coming back
		// while another is still down does not notify.
		if (getState() == ConnectionState.CONNECTED) {
			DowntimeReconnect.notifyDowntimeListener(this);
		}
	}
	
	@PreDestroy
	void destroy() {
		// Removal is attempted on every member, including members where the listener was never
		// added because downtime was disabled.
		primary.getConfig().downtime().removeListener(this);
		for (IBusConnection secondary : secondaries) {
			secondary.getConfig().downtime().removeListener(this);
		}
		ConnectionManager.disconnect(loader);
		// The executor is shut down only when it was created in the constructor, not when it was
		// borrowed from the primary.
		if (!(primary instanceof AbstractIBusConnection) || ((AbstractIBusConnection)primary).asyncReplyExecutor != publishAckExecutor) {
			publishAckExecutor.shutdown();
		}
	}
	
	@Override
	public String getEnvironment() {
		return config.getEnvironment();
	}

	@Override
	public ConnectionConfig getConfig() {
		return config;
	}

	@Override
	public EnvironmentDetails getEnvironmentDetails() {
		return config.getEnvironmentDetails();
	}
	
	public IBusConnection getPrimaryConnection() {
		return primary;
	}
	
	public Set<IBusConnection> getSecondaryConnections() {
		// Returns a copy, so changes to the returned set do not reach the member list.
		return IBusUtils.safeCopy(secondaries);
	}
	
	@Override
	public ConnectionState getState() {
		final Set<ConnectionState> states = new LinkedHashSet<>(4);
		states.add(primary.getState());
		for (IBusConnection secondary : secondaries) {
			states.add(secondary.getState());
		}
		// The states are gathered into a set first, so duplicate states collapse before merging.
		// For example, CONNECTED, CONNECTED and a third member's state become at most two entries.
		return ConnectionState.merge(states);
	}

	@Override
	public boolean registerStateListener(ConnectionStateListener listener) {
		// Registered listeners only see the primary's state changes, even though getState merges
		// in the secondaries.
		return primary.registerStateListener(listener);
	}
	
	@Override
	public boolean deregisterStateListener(ConnectionStateListener listener) {
		return primary.deregisterStateListener(listener);
	}

	@Override
	public boolean registerPublishFailureHandler(PublishFailureHandler handler) {
		return primary.registerPublishFailureHandler(handler);
	}

	@Override
	public boolean deregisterPublishFailureHandler(PublishFailureHandler handler) {
		return primary.deregisterPublishFailureHandler(handler);
	}

	@Override
	public boolean registerRequestFailureHandler(RequestFailureHandler handler) {
		return primary.registerRequestFailureHandler(handler);
	}

	@Override
	public boolean deregisterRequestFailureHandler(RequestFailureHandler handler) {
		return primary.deregisterRequestFailureHandler(handler);
	}

	@Override
	public void publish(IBusMessage message) throws IBusConnectionException {
		// A failure on the primary does not stop publishing to the secondaries; only the first
		// exception is kept and thrown after all attempts. For example, if the primary and one
		// secondary both fail, the secondary's error is logged and the primary's exception is
		// thrown.
		IBusConnectionException caught = null;
		try {
			primary.publish(message);
		} catch (IBusConnectionException e) {
			caught = e;
			I18N.trace("Error publishing data on primary connection env={0}", e, primary.getEnvironment());
		}
		for (IBusConnection secondaryConn : IBusUtils.safeCopy(secondaries)) {
			try {
				secondaryConn.publish(message);
			} catch (IBusConnectionException e) {
				if (caught != null) {
					I18N.error("error.publishSecondary", "Error publishing data on secondary connection env={0}. Another connection has failed as well.", e, secondaryConn.getEnvironment());
				} else {
					caught = e;
					I18N.trace("Error publishing data on secondary connection env={0}", e, secondaryConn.getEnvironment());
				}
			}
		}
		if (caught != null) {
			throw caught;
		}
	}

	@Override
	public FutureAck publishAsync(IBusMessage message) {
		// The acknowledgement count is one per member. For example, two secondaries give 3, so the
		// future completes only after the third successful acknowledgement.
		final MultiIBusConnectionFutureAck futureAck = new MultiIBusConnectionFutureAck(publishAckExecutor, message, loader, 1 + secondaries.size());
		primary.publishAsync(message).thenCall(m -> futureAck.complete())
				.exceptionally((m, e) -> futureAck.completeExceptionally(e.getCause() != null ? e.getCause() : e));
		for (IBusConnection secondaryConn : IBusUtils.safeCopy(secondaries)) {
			secondaryConn.publishAsync(message).thenCall(m -> futureAck.complete())
						.exceptionally((m, e) -> futureAck.completeExceptionally(e.getCause() != null ? e.getCause() : e));
		}
		return futureAck;
	}

	@Override
	public MessageSubscriptionManager newMessageManager() throws IBusConnectionException {
		return primary.newMessageManager();
	}

	@Override
	public MessageSubscriptionManager newMessageManager(String dataGroup, String dataName) throws IBusConnectionException {
		return primary.newMessageManager(dataGroup, dataName);
	}

	@Override
	public IBusReply invoke(IBusRequest request) throws IBusConnectionException, IBusTimeoutException, InterruptedException {
		// Requests use the primary only and fail only when it fails; secondaries are never tried.
		return primary.invoke(request);
	}

	@Override
	public <P> FutureReply<P> invokeAsync(IBusRequest request) {
		return primary.invokeAsync(request);
	}

	@Override
	public RequestSubscriptionManager newRequestManager() throws IBusConnectionException {
		return primary.newRequestManager();
	}

	@Override
	public RequestSubscriptionManager newRequestManager(String dataGroup, String dataName) throws IBusConnectionException {
		return primary.newRequestManager(dataGroup, dataName);
	}
	
	public static class MultiIBusConnectionFutureAck extends CompletableFutureAck {
		/**
		 * Counts the member acknowledgements still outstanding; it is decremented atomically
		 * because completions arrive from several connections' callbacks.
		 */
		private final AtomicInteger remainingAcks;
		
		protected MultiIBusConnectionFutureAck(ExecutorService executor, IBusMessage message, ObjectLoader loader, int connectionCount) {
			super(executor, message, loader);
			this.remainingAcks = new AtomicInteger(connectionCount);
		}
		
		@Override
		public boolean complete() {
			// Each acknowledgement before the last returns true without completing; the one that
			// brings the count to zero completes the base future. completeExceptionally is not
			// overridden here, so a failure from any member goes straight to the base class
			// without waiting for the count.
			if (remainingAcks.decrementAndGet() <= 0) {
				return super.complete();
			}
			return true;
		}
	}
}
