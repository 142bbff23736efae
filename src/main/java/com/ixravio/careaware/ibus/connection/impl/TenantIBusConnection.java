/*
 * Wraps a connection shared by every tenant of one base environment and ties each use to the
 * tenant that created the wrapper. The constructor removes the tenant short name from the
 * configured environment, connects to that shared environment, records the current tenant key and
 * raises a per-environment wrapper count while holding a lock on the static map. Each register,
 * deregister, publish, invoke and manager call first checks the current tenant against that key,
 * then forwards to the shared connection. destroy lowers the count, releases the shared connection
 * when no wrappers remain, and then disconnects this tenant's own loader in a finally block.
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
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.bind.annotation.SharedInstance;
import com.ixravio.careaware.ibus.core.tenant.TenantContext;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PreDestroy;

/**
 * This {@link IBusConnection} ensures the operations are only used by the owning context.
 * <p/>
 * The {@link TenantIBusConnection} also ensures the connections are also shared by the base
 * environment even if the tenant is different.
 */
@SharedInstance("environment")
public class TenantIBusConnection implements IBusConnection, DowntimeConnectionStateListener {

  /**
   * Number of live wrappers for each shared environment, keyed by connection.getEnvironment().
   * Example: two tenants on one base environment give a count of 2; the first destroy drops it to
   * 1 and keeps the connection, and the second drops it to 0 and releases it.
   */
  private static final ConcurrentMap<String, AtomicInteger> TENANT_WRAPPER_COUNT =
      new ConcurrentHashMap<String, AtomicInteger>(16, 0.9f, 1);

  private final ConnectionConfig config;
  /**
   * The connection for the environment without a tenant short name, counted in
   * TENANT_WRAPPER_COUNT rather than owned by this wrapper alone.
   */
  private final IBusConnection connection;
  /**
   * The tenant's own loader, passed to ConnectionManager.disconnect when this wrapper is
   * destroyed.
   */
  private final ObjectLoader loader;
  /**
   * Tenant key captured at construction, checked before any call is forwarded.
   */
  private final String tenantKey;
  /**
   * Set by the first destroy call, so later calls return early and getState reports DISCONNECTED
   * from then on.
   */
  private final AtomicBoolean isClosed = new AtomicBoolean();

  /**
   * Constructor for wrapping a connection to a tenant.
   * 
   * @param config A connection configuration.
   * @param loader the loader of the tenant, disconnected when this wrapper is destroyed.
   * 
   * @throws IBusConnectionException indicates an error in connecting.
   */
  public TenantIBusConnection(final ConnectionConfig config, final ObjectLoader loader)
      throws IBusConnectionException {
    this.config = config;
    this.loader = loader;

    // Create a shared connection
    final String envNoTenant =
        new EnvironmentDetails.Builder(config.getEnvironmentDetails()).removeTenantShortName()
            .build().toString();
    // Holding the map lock keeps connect and the count increment together, so they cannot
    // interleave with destroy's decrement and release of the same connection.
    synchronized (TENANT_WRAPPER_COUNT) {
      this.connection = ConnectionManager.connect(envNoTenant);
      this.tenantKey = TenantContext.getKey();

      // putIfAbsent returns null for the first wrapper, whose new counter already starts at 1;
      // later wrappers get the existing counter and increment it.
      final AtomicInteger count = TENANT_WRAPPER_COUNT.putIfAbsent(connection.getEnvironment(),
          new AtomicInteger(1));
      if (count != null) {
        count.incrementAndGet();
      }
    }

    // Only tenants with downtime enabled listen on the shared connection's downtime config, which
    // is what lets onUptimeConnection be called back.
    if (config.downtime().isEnabled()) {
      connection.getConfig().downtime().addListener(this);
    }
  }

  /**
   * Disconnects from the iBus.
   */
  @PreDestroy
  void destroy() {
    // getAndSet makes destroy run its cleanup at most once, even if called again or concurrently.
    if (isClosed.getAndSet(true)) {
      return;
    }

    // Prepare to clean up the shared stuff
    try {
      // Done inside try so the tenant loader is still disconnected in the finally block if
      // removing the listener or releasing the connection throws.
      connection.getConfig().downtime().removeListener(this);

      synchronized (TENANT_WRAPPER_COUNT) {
        final AtomicInteger count = TENANT_WRAPPER_COUNT.get(connection.getEnvironment());
        // A count of zero or less means this was the last wrapper for the environment, so the
        // shared connection can be released.
        if (count != null && count.decrementAndGet() <= 0) {
          // Releases through the loader that created the connection when it is an
          // AbstractIBusConnection; otherwise a loader is initialised for the connection's
          // environment.
          final ObjectLoader loader =
              connection instanceof AbstractIBusConnection
                  ? ((AbstractIBusConnection) connection).getLoader()
                  : ObjectLoader.init(connection.getEnvironment());
          loader.release(connection);
          // Dropping the entry lets the next wrapper for this environment start a fresh counter at
          // 1.
          TENANT_WRAPPER_COUNT.remove(connection.getEnvironment());
        }
      }
    } finally {
      // Tear down the tenant
      ConnectionManager.disconnect(this.loader);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onUptimeConnection() {
    // Hands this wrapper to DowntimeReconnect when the shared connection reports that it is up
    // again.
    DowntimeReconnect.notifyDowntimeListener(this);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getEnvironment() {
    // Answers from the tenant's config rather than from the shared connection, whose environment
    // has the tenant short name removed.
    return this.config.getEnvironment();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ConnectionConfig getConfig() {
    return config;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public EnvironmentDetails getEnvironmentDetails() {
    return config.getEnvironmentDetails();
  }

  /**
   * Allows a subclass to unwrap the encapsulated connection.
   * 
   * @return the underlying {@link IBusConnection}.
   */
  public IBusConnection unwrapConnection() {
    return connection;
  }

  /**
   * Allows a subclass to obtain the tenant key.
   * 
   * @return the tenant key that this wrapper owns.
   */
  public String getTenantKey() {
    return tenantKey;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ConnectionState getState() {
    // A closed wrapper reports DISCONNECTED even though the shared connection may still be serving
    // other tenants.
    return isClosed.get() ? ConnectionState.DISCONNECTED : connection.getState();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean registerStateListener(final ConnectionStateListener listener) {
    // The owning-tenant check comes before forwarding here and in every forwarding method below,
    // so a wrapper used from another tenant's context is stopped before it reaches the shared
    // connection.
    TenantContext.checkTenant(tenantKey);
    return connection.registerStateListener(listener);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean deregisterStateListener(final ConnectionStateListener listener) {
    TenantContext.checkTenant(tenantKey);
    return connection.deregisterStateListener(listener);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean registerPublishFailureHandler(final PublishFailureHandler handler) {
    TenantContext.checkTenant(tenantKey);
    return connection.registerPublishFailureHandler(handler);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean deregisterPublishFailureHandler(final PublishFailureHandler handler) {
    TenantContext.checkTenant(tenantKey);
    return connection.deregisterPublishFailureHandler(handler);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean registerRequestFailureHandler(final RequestFailureHandler handler) {
    TenantContext.checkTenant(tenantKey);
    return connection.registerRequestFailureHandler(handler);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean deregisterRequestFailureHandler(final RequestFailureHandler handler) {
    TenantContext.checkTenant(tenantKey);
    return connection.deregisterRequestFailureHandler(handler);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void publish(final IBusMessage message) throws IBusConnectionException {
    // Publishes on the shared connection; the tenant check is the only thing this wrapper adds.
    TenantContext.checkTenant(tenantKey);
    connection.publish(message);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public FutureAck publishAsync(final IBusMessage message) {
    TenantContext.checkTenant(tenantKey);
    return connection.publishAsync(message);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public MessageSubscriptionManager newMessageManager() throws IBusConnectionException {
    TenantContext.checkTenant(tenantKey);
    return connection.newMessageManager();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public MessageSubscriptionManager newMessageManager(final String dataGroup,
      final String dataName) throws IBusConnectionException {
    TenantContext.checkTenant(tenantKey);
    return connection.newMessageManager(dataGroup, dataName);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IBusReply invoke(final IBusRequest request)
      throws IBusConnectionException, IBusTimeoutException, InterruptedException {
    TenantContext.checkTenant(tenantKey);
    return connection.invoke(request);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <P> FutureReply<P> invokeAsync(final IBusRequest request) {
    TenantContext.checkTenant(tenantKey);
    return connection.invokeAsync(request);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public RequestSubscriptionManager newRequestManager() throws IBusConnectionException {
    TenantContext.checkTenant(tenantKey);
    return connection.newRequestManager();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public RequestSubscriptionManager newRequestManager(final String dataGroup,
      final String dataName) throws IBusConnectionException {
    TenantContext.checkTenant(tenantKey);
    return connection.newRequestManager(dataGroup, dataName);
  }
}
