package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.connection.ConnectionConfig;
import com.ixravio.careaware.ibus.connection.ConsolidateMode;
import com.ixravio.careaware.ibus.connection.IBusConnection;
import com.ixravio.careaware.ibus.connection.SubscriptionMode;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.impl.AbstractSubscription.Builder;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.tenant.TenantContext;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

/**
 * Abstract class to help implement IBus subscription managers. To help support multi channel mode, this class merges
 * subscriptions into consumers upon registration.
 *
 * @param <S> Subscription class which must extend {@link AbstractSubscription}
 * @param <H> Object used to identify the "handler". Handlers are unique identifiers for registered S. If the handler
 *            does not override and define equals, then simple Java object identity is used.
 * @param <P> Delivery pool which must extend {@link AbstractDeliveryPool}.
 * @param <M> Derived class of {@link AbstractSubscriptionManager} so we can return the correct object for chaining.
 */
public abstract class AbstractSubscriptionManager<
    S extends AbstractSubscription, H, P extends AbstractDeliveryPool,
    M extends AbstractSubscriptionManager<S, H, ?, ?>> {
  private static final I18N I18N = I18NFactory.createI18N(AbstractSubscriptionManager.class);

  /**
   * Tenant this manager is associated with.
   */
  protected final String tenantKey;

  /**
   * Map the handlers to a unique internal manager.
   */
  protected final ConcurrentMap<H, InternalManager> managers = new ConcurrentHashMap<>(4, 0.9f, 1);

  /**
   * Delivery pool for the consumer.
   */
  protected final P deliveryPool;

  /**
   * Loader for static objects.
   */
  protected final ObjectLoader loader;

  /**
   * Should updates be used for consumers whose filters have changed.
   */
  protected boolean updatable;

  /**
   * Always attempt to optimize all subscriptions, regardless of channel and filter configurations.
   */
  protected boolean optimize;

  /**
   * Sub-class supports multi-channel subscriptions.
   */
  protected boolean supportsMultiChannel;

  /**
   * Sub-class supports consolidation of subscriptions for consumers with with the same channel/filters.
   */
  protected boolean supportsConsolidatedHandlers;

  /**
   * Sub-class supports multi-valued filters for shared subscriptions.
   */
  protected boolean supportsSharedMultiValueFilter;

  /**
   * Sub-class supports multi-valued filters for non-shared subscriptions.
   */
  protected boolean supportsNonSharedMultiValueFilter = true;

  /**
   * Add the default tenant key filter when building subscriptions.
   */
  protected boolean addTenantToFilters;

  /**
   * Subscription mode to be applied when new handlers are registered.
   */
  protected SubscriptionMode mode;

  /**
   * Explicitly configured consolidate mode, overrides the default when set.
   */
  protected ConsolidateMode configuredConsolidateMode;

  /**
   * ConsolidateMode used for non-shared, non-durable subscriptions if no consolidate mode was configured explicitly.
   */
  protected final ConsolidateMode defaultNdNsConsolidateMode;

  /**
   * New manager with no subscriptions.
   *
   * @param deliveryPool Delivery pool instance for the consumer, cannot be <tt>null</tt>.
   */
  public AbstractSubscriptionManager(P deliveryPool) {
    this.deliveryPool = deliveryPool;
    // The tenant is captured once. Every public mutator checks that the caller's current tenant
    // matches it.
    tenantKey = TenantContext.getKey();
    loader =
        deliveryPool.getConnection() instanceof AbstractIBusConnection
            ? ((AbstractIBusConnection) deliveryPool.getConnection()).getLoader()
            : ObjectLoader.init(deliveryPool.getConnection().getEnvironment());
    // This must follow the tenantKey assignment because mode() checks the tenant. With no handlers
    // yet it cannot throw.
    mode(SubscriptionMode.nonSharedNonDurable());
    defaultNdNsConsolidateMode = getConfig().getDefaultConsolidateMode();
  }

  // clean up
  @PreDestroy
  protected void dispose() {
    // Switch to the manager's tenant so the tenant check in detachAll passes during container
    // cleanup, then restore the previous key. Cleanup detaches, so subscriptions are not
    // unsubscribed.
    String prev = TenantContext.Advanced.setKey(tenantKey);
    try {
      detachAllSilent();
    } finally {
      TenantContext.Advanced.setKey(prev);
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[group=" + getGroup() + ", name=" + getName() + ", tenant=" + tenantKey
        + ", mode=" + mode + ", consolidateMode=" + getConsolidateMode() + "]";
  }

  // ----- Property accessors ------

  /**
   * @return Connection instance on the manager.
   */
  public IBusConnection getConnection() {
    return deliveryPool.getConnection();
  }

  /**
   * @return Delivery pool instance on the manager.
   */
  public P getDeliveryPool() {
    return deliveryPool;
  }

  /**
   * @return Group name for this delivery pool.
   */
  public String getGroup() {
    return deliveryPool.getGroup();
  }

  /**
   * @return Name associated with this delivery pool.
   */
  public String getName() {
    return deliveryPool.getName();
  }

  /**
   * @return Configuration object for this manager.
   */
  public ConnectionConfig.SubscriptionConfig getConfig() {
    return deliveryPool.getConfig();
  }

  /**
   * @return True if multi channel mode is enabled.
   */
  public boolean isMultiChannelMode() {
    return getConsolidateMode().isMultiChannel();
  }

  /**
   * @return The multi channel name hint.
   */
  public String getMultiChannelName() {
    return getConsolidateMode().getNameHint();
  }

  /**
   * @return Mode to be used when registering new handlers.
   */
  public SubscriptionMode getMode() {
    return mode;
  }

  /**
   * @return Tenant key for this manager.
   */
  public String getTenantKey() {
    return tenantKey;
  }

  /**
   * @return True if multiple handlers can be registered on a single consumer if their channels and filters are the
   *         same.
   */
  public boolean isConsolidateMode() {
    return getConsolidateMode().isConsolidateHandlers();
  }

  /**
   * @return The configured ConsolidateMode, or the default one for the current subscription mode.
   */
  public ConsolidateMode getConsolidateMode() {
    if (configuredConsolidateMode != null) {
      return configuredConsolidateMode;
    }
    // An explicitly configured mode always wins. Otherwise shared or durable subscriptions never
    // consolidate, and the configured default applies only to non-shared, non-durable ones.
    return (getMode().isDurable() || getMode().isShared()) ? ConsolidateMode.off() : defaultNdNsConsolidateMode;
  }

  // ----- Multi-channel mode ------

  /**
   * Enable multi channel mode on this manager. If enabled, then channels will be combined when creating the underlying
   * consumers. This should only be called when no handlers are registered.
   *
   * @param multiChannelMode True to enable.
   * @param multiChannelName A name hint for the combined channels.
   * @return This manager instance for chaining.
   * @deprecated Instead set ConsolidateMode on the subscriptionConfig.
   */
  @Deprecated
  public M multiChannelMode(boolean multiChannelMode, String multiChannelName) {
    TenantContext.checkTenant(tenantKey);
    // Only stop here if the multi channel value or name changes while there are active subscriptions.
    if ((isMultiChannelMode() != multiChannelMode || !IBusUtils.equal(getMultiChannelName(), multiChannelName))
        && !managers.isEmpty()) {
      throw new IllegalStateException(I18N.translate("error.multiChannelChange",
          "You cannot change multi channel mode while there are active subscriptions"));
    }
    // Build a new consolidate mode from the current consolidate mode, with the new multiChannelMode.
    consolidateMode(new ConsolidateMode.Builder(getConsolidateMode()).multiChannel(multiChannelMode)
        .nameHint(multiChannelName).build());
    // The unchecked cast requires M to be the concrete subclass type.
    return (M) this;
  }

  /**
   * Change the mode that will be used when new handlers are registered. This should only be called when no handlers are
   * registered.
   *
   * @param mode Mode to change to, cannot be <tt>null</tt>.
   * @return This manager instance for chaining.
   * @throws NullPointerException if mode is <tt>null</tt>.
   */
  public M mode(SubscriptionMode mode) {
    TenantContext.checkTenant(tenantKey);
    if (mode == null) {
      throw new NullPointerException();
    }
    // Setting the same mode again is allowed while handlers are registered.
    if (!IBusUtils.equal(this.mode, mode) && !managers.isEmpty()) {
      throw new IllegalStateException(
          I18N.translate("error.modeChange", "You cannot change subscription mode while there are active subscriptions"));
    }
    this.mode = mode;
    return (M) this;
  }

  /**
   * Change the mode to non-shared non-durable.
   *
   * @return This manager instance for chaining.
   * @throws IllegalStateException if active handlers are registered.
   * @see #mode(SubscriptionMode)
   */
  public M nonSharedNonDurable() {
    return mode(SubscriptionMode.nonSharedNonDurable());
  }

  /**
   * Change the mode to non-shared durable.
   *
   * @param subscriptionName Subscription name.
   * @return This manager instance for chaining.
   * @throws IllegalStateException if active handlers are registered.
   * @see #mode(SubscriptionMode)
   */
  public M nonSharedDurable(String subscriptionName) {
    return mode(SubscriptionMode.nonSharedDurable(subscriptionName));
  }

  /**
   * Change the mode to shared non-durable.
   *
   * @param groupName Group name.
   * @return This manager instance for chaining.
   * @throws IllegalStateException if active handlers are registered.
   * @see #mode(SubscriptionMode)
   */
  public M sharedNonDurable(String groupName) {
    return mode(SubscriptionMode.sharedNonDurable(groupName));
  }

  /**
   * Change the mode to shared durable.
   *
   * @param groupName Group name.
   * @return This manager instance for chaining.
   * @throws IllegalStateException if active handlers are registered.
   * @see #mode(SubscriptionMode)
   */
  public M sharedDurable(String groupName) {
    return mode(SubscriptionMode.sharedDurable(groupName));
  }

  /**
   * Enable or disable consolidate subscriptions mode. If set to true, handlers with the same channels and filters can
   * share a consumer. This should only be called when no handlers are registered.
   *
   * @param consolidateSubscriptions True to enable consolidate subscriptions mode.
   * @return This manager instance for chaining.
   * @deprecated Instead set ConsolidateMode on the subscriptionConfig.
   */
  @Deprecated
  public M consolidateMode(boolean consolidateSubscriptions) {
    TenantContext.checkTenant(tenantKey);
    if (isConsolidateMode() != consolidateSubscriptions && !managers.isEmpty()) {
      throw new IllegalStateException(
          I18N.translate("error.consolidateSubsChange",
              "You cannot change consolidate subscriptions mode while there are active subscriptions"));
    }
    // Build a new consolidate mode from the current consolidate mode, with the new consolidateSubscriptions mode.
    consolidateMode(new ConsolidateMode.Builder(getConsolidateMode()).consolidateHandlers(consolidateSubscriptions)
        .build());
    return (M) this;
  }

  /**
   * Change the mode to the specified consolidateMode. This should only be called when no handlers are registered.
   *
   * @param consolidateMode The mode to change to, cannot be <tt>null</tt>.
   * @return This manager instance for chaining.
   */
  public M consolidateMode(ConsolidateMode consolidateMode) {
    TenantContext.checkTenant(tenantKey);
    if (consolidateMode == null) {
      throw new NullPointerException();
    }
    // The comparison is against the effective mode, so setting the current default explicitly is
    // allowed even while handlers are registered.
    if (!Objects.equals(getConsolidateMode(), consolidateMode) && !managers.isEmpty()) {
      throw new IllegalStateException(
          I18N.translate("error.consolidateSubsChange",
              "You cannot change consolidate subscriptions mode while there are active subscriptions"));
    }
    this.configuredConsolidateMode = consolidateMode;
    return (M) this;
  }

  /**
   * Get all subscription associated with a single handler. The top level manager can handle multi channel, so the
   * returned subscriptions may have multiple values for channels and filters.
   *
   * @param handler Handler to lookup subscription for, cannot be <tt>null</tt>.
   * @return Set containing the subscriptions registered to the handler, never <tt>null</tt>.
   */
  public Set<S> getSubscriptions(H handler) {
    TenantContext.checkTenant(tenantKey);
    // An unknown handler yields an empty set, never null.
    InternalManager manager = getInternalManager(handler, false);
    Set<SubscriptionKey> keys = manager.getKeys();
    // All subscriptions are reported with channels and filters fully merged and without the tenant
    // filter, regardless of how the consumers were actually split.
    return toSubscriptions(handler, keys, true, true, false);
  }

  /**
   * Lookup subscriptions for all registered handlers. If subscriptions of a single handler are needed, then call
   * {@link #getSubscriptions(Object)}.
   *
   * @return Set of subscriptions currently registered.
   */
  public Set<S> getAllSubscriptions() {
    TenantContext.checkTenant(tenantKey);
    Set<S> ret = new LinkedHashSet<>();
    for (H handler : managers.keySet()) {
      ret.addAll(getSubscriptions(handler));
    }
    return ret;
  }

  /**
   * Register a new subscription to a handler, any keys in the subscription that match an existing entry will be ignored.
   * This means if a handler already subscribes to a channel that the subscription says it wants, then that part of the
   * subscription will be ignored. All other channels and filters for the values are applied to the handler.
   *
   * @param handler Handler to register, cannot be <tt>null</tt>.
   * @param subscription Defines channels and filters to register, cannot be <tt>null</tt>.
   * @return True if the registered subscriptions changed.
   * @throws IBusConnectionException if a connection error occurs.
   */
  public boolean register(H handler, S subscription) throws IBusConnectionException {
    TenantContext.checkTenant(tenantKey);
    I18N.trace("Registering subscription={0} on manager={1}", subscription, this);
    InternalManager manager = getInternalManager(handler, true);
    // The read of the current keys and the modify must happen under one lock, or a concurrent call
    // for the same handler could compute its delta from stale keys.
    synchronized (manager) {
      // We do a filter pass and only add keys that differ from the key set for the handler
      Set<SubscriptionKey> keys = manager.getKeys();
      Set<SubscriptionKey> addKeys = new LinkedHashSet<>();
      for (SubscriptionKey key : toKeys(subscription)) {
        // A key is skipped if the handler already has it, or if the handler already has the
        // channel with no filter. Example: the handler holds "c" alone, so registering "c" with
        // a=1 adds nothing, because the channel-only key already receives everything on "c".
        if (!keys.contains(key) && !keys.contains(new SubscriptionKey(key.channel))) {
          addKeys.add(key);
        }
      }
      return manager.modify(IBusUtils.emptySet(), addKeys);
    }
  }

  /**
   * Replace all subscriptions of the handler with the supplied subscription. Keys of the handler that are not part of
   * the subscription are removed and keys of the subscription that the handler does not have yet are added.
   *
   * @param handler Handler to register, cannot be <tt>null</tt>.
   * @param subscription Subscription to register, cannot be <tt>null</tt>.
   * @return True if the registered subscriptions changed.
   * @throws IBusConnectionException if a connection error occurs.
   */
  public boolean replaceAll(H handler, S subscription) throws IBusConnectionException {
    TenantContext.checkTenant(tenantKey);
    I18N.trace("ReplaceAll subscription={0} on manager={1}", subscription, this);
    InternalManager manager = getInternalManager(handler, true);
    synchronized (manager) {
      // We do a modify based on what all need to be added and removed
      Set<SubscriptionKey> managed = manager.getKeys();
      Set<SubscriptionKey> toAdd = new LinkedHashSet<>();
      // Every managed key starts as a removal. Keys also named by the subscription are kept, and
      // new ones are added.
      Set<SubscriptionKey> toRemove = new LinkedHashSet<>(managed);
      for (SubscriptionKey key : toKeys(subscription)) {
        if (managed.contains(key)) {
          toRemove.remove(key);
        } else {
          toAdd.add(key);
        }
      }
      return manager.modify(toRemove, toAdd);
    }
  }

  /**
   * Deregister the subscription for the handler. Filter values included in the subscription will be removed. If the
   * subscription lists a channel with no filters, then any filters for the channel on the handler are removed. If all
   * keys of the handler are removed, then the handler will be completely deregistered. This takes care of modifing
   * existing consumers.
   *
   * @param handler Handler whose subscriptions to remove, cannot be <tt>null</tt>.
   * @param subscription Defines channels and filters to deregister, cannot be <tt>null</tt>.
   * @return True if part of the subscription was removed, false if there was no effect.
   * @throws IBusConnectionException if a connection error occurs.
   */
  public boolean deregister(H handler, S subscription) throws IBusConnectionException {
    TenantContext.checkTenant(tenantKey);
    I18N.trace("Deregistering subscription={0} on manager={1}", subscription, this);
    InternalManager manager = getInternalManager(handler, false);
    synchronized (manager) {
      Set<SubscriptionKey> keys = manager.getKeys();
      Set<SubscriptionKey> removeKeys = new LinkedHashSet<>();
      for (SubscriptionKey key : toKeys(subscription)) {
        if (keys.contains(key)) {
          removeKeys.add(key);
        } else if (key.filter == null) {
          removeKeys.addAll(getKeysWith(keys, key.channel));
        }
      }
      // This also covers an unknown handler, where both sets are empty; deregisterHandler then
      // returns false.
      if (keys.equals(removeKeys)) {
        // Optimization if we are removing everything on the handler
        return deregisterHandler(handler);
      } else {
        return manager.modify(removeKeys, IBusUtils.emptySet());
      }
    }
  }

  /**
   * Remove all registered channels/filters for the handler and deregister the underlying physical queues.
   *
   * @param handler Handler which was given to one of the register methods.
   * @return True if the handler was removed.
   * @throws IBusConnectionException if a connection error occurs.
   */
  public boolean deregisterHandler(H handler) throws IBusConnectionException {
    TenantContext.checkTenant(tenantKey);
    // The handler is unmapped before its consumers are removed, so it stays unmapped even if
    // removeAll throws.
    InternalManager manager = managers.remove(handler);
    if (manager == null) {
      return false;
    }
    I18N.trace("Deregistering handler={0} on manager={1}", handler, this);
    manager.removeAll(true);
    return true;
  }

  /**
   * Like {@link #deregisterHandler(Object)}, but exceptions are logged and not thrown.
   *
   * @param handler Same as {@link #deregisterHandler(Object)}.
   * @return Same as {@link #deregisterHandler(Object)}.
   */
  public boolean deregisterHandlerSilent(H handler) {
    try {
      // A null handler returns false without the lookup, because ConcurrentHashMap rejects null
      // keys.
      return handler != null && deregisterHandler(handler);
    } catch (IBusConnectionException | IllegalStateException e) {
      I18N.error("error.deregisterHandlerSilent", "Unable to deregister handler={0} for env={1}.", e, handler,
          getConnection().getEnvironment());
      return false;
    }
  }

  /**
   * Remove all registered subscriptions and deregister all underlying resources.
   *
   * @return True if subscriptions were removed.
   * @throws IBusConnectionException if a connection error occurs.
   */
  public boolean deregisterAll() throws IBusConnectionException {
    TenantContext.checkTenant(tenantKey);
    if (managers.isEmpty()) {
      return false;
    }
    // Remove all managers we have references too
    I18N.trace("Deregistering all handlers on manager={0}", this);
    for (InternalManager manager : managers.values()) {
      manager.removeAll(true);
    }
    // managers is cleared only after every removeAll succeeds. A failure leaves all entries
    // mapped.
    managers.clear();
    return true;
  }

  /**
   * Like {@link #deregisterAll()}, but exceptions are logged and not thrown.
   *
   * @return True if subscriptions were removed.
   */
  public boolean deregisterAllSilent() {
    try {
      return deregisterAll();
    } catch (IBusConnectionException | IllegalStateException e) {
      I18N.error("error.deregisterAllSilent",
          "Unable to deregister all subscriptions for manager={0}:{1}, env={2}.", e, getGroup(), getName(),
          getConnection().getEnvironment());
      return false;
    }
  }

  /**
   * Remove all subscriptions associated with the handler without calling unsubscribe on the underlying resources.
   *
   * @param handler Handler to remove, cannot be <tt>null</tt>.
   * @return True if the handler was removed.
   * @throws IBusConnectionException if a connection error occurs.
   */
  public boolean detachHandler(H handler) throws IBusConnectionException {
    TenantContext.checkTenant(tenantKey);
    InternalManager manager = managers.remove(handler);
    if (manager == null) {
      return false;
    }
    I18N.trace("Detaching handler={0} on manager={1}", handler, this);
    manager.removeAll(false);
    return true;
  }

  /**
   * Like {@link #detachHandler(Object)}, but exceptions are logged and not thrown.
   *
   * @param handler Same as {@link #detachHandler(Object)}.
   * @return Same as {@link #detachHandler(Object)}.
   */
  public boolean detachHandlerSilent(H handler) {
    try {
      return handler != null && detachHandler(handler);
    } catch (IBusConnectionException | IllegalStateException e) {
      I18N.error("error.detachHandlerSilent", "Unable to detach handler={0} for env={1}.", e, handler,
          getConnection().getEnvironment());
      return false;
    }
  }

  /**
   * Remove all subscriptions without calling unsubscribe on the underlying resources, only removes whatever is
   * currently registered.
   *
   * @return True if subscriptions were detached.
   * @throws IBusConnectionException if a connection error occurs.
   */
  public boolean detachAll() throws IBusConnectionException {
    TenantContext.checkTenant(tenantKey);
    if (managers.isEmpty()) {
      return false;
    }
    // Remove all managers we have references too
    I18N.trace("Detaching all handlers on manager={0}", this);
    for (InternalManager manager : managers.values()) {
      manager.removeAll(false);
    }
    managers.clear();
    return true;
  }

  /**
   * Like {@link #detachAll()}, but exceptions are logged and not thrown.
   *
   * @return True if subscriptions were detached.
   */
  public boolean detachAllSilent() {
    try {
      return detachAll();
    } catch (IBusConnectionException | IllegalStateException e) {
      I18N.error("error.detachAllSilent", "Unable to detach all subscriptions for manager={0}:{1}, env={2}.", e,
          getGroup(), getName(), getConnection().getEnvironment());
      return false;
    }
  }

  /**
   * Get the set of consumer queue names for a handler.
   *
   * @param handler Handler to lookup subscription for, cannot be <tt>null</tt>.
   * @return Set containing the names of consumer queues registered to the handler, never <tt>null</tt>.
   */
  public Set<String> getConsumerQueueNames(H handler) {
    InternalManager manager = managers.get(handler);
    return manager != null ? manager.getConsumerQueueNames() : IBusUtils.emptySet();
  }

  /**
   * Get a set of consumer queue names for all registered handlers.
   *
   * @return Set of consumer queue names currently registered.
   */
  public Set<String> getAllConsumerQueueNames() {
    // Collecting into a set merges duplicate queue names across handlers.
    return managers.values().stream().flatMap(m -> m.getConsumerQueueNames().stream()).collect(Collectors.toSet());
  }

  // ----- Builder pattern support ------

  /**
   * Enable or disable the use of updates to modify existing consumers when subscriptions change.
   *
   * @param enable True to enable.
   * @return Manager instance for chaining.
   */
  protected M useUpdates(boolean enable) {
    // These flags are read on every modify, so a change affects the next modification.
    updatable = enable;
    return (M) this;
  }

  /**
   * Enable or disable support for multi channel consumers.
   *
   * @param support True if supported.
   * @return Manager instance for chaining.
   */
  protected M supportMultiChannel(boolean support) {
    supportsMultiChannel = support;
    return (M) this;
  }

  /**
   * @return True if supported.
   */
  public boolean isSupportMultiChannel() {
    return supportsMultiChannel;
  }

  /**
   * Enable or disable support for consolidated consumers.
   *
   * @param support True if supported.
   * @return Manager instance for chaining.
   */
  protected M supportConsolidatedHandlers(boolean support) {
    supportsConsolidatedHandlers = support;
    return (M) this;
  }

  /**
   * @return True if is supported.
   */
  public boolean isSupportConsolidatedHandlers() {
    return supportsConsolidatedHandlers;
  }

  /**
   * Support multi-valued filters for shared consumer subscriptions.
   *
   * @param support True if supported.
   * @return Manager instance for chaining.
   */
  protected M supportSharedMultiValueFilter(boolean support) {
    supportsSharedMultiValueFilter = support;
    return (M) this;
  }

  /**
   * Support multi-valued filters for all non-shared consumer subscriptions.
   *
   * @param support True if supported.
   * @return Manager instance for chaining.
   */
  protected M supportNonSharedMultiValueFilter(boolean support) {
    supportsNonSharedMultiValueFilter = support;
    return (M) this;
  }

  /**
   * Always attempt optimizations to multi subscriptions, whether multi channel is being used or not.
   *
   * @param optimize True to enable.
   * @return Manager instance for chaining.
   */
  protected M alwaysOptimize(boolean optimize) {
    this.optimize = optimize;
    return (M) this;
  }

  /**
   * Add the default tenant key to filters when building subscriptions.
   *
   * @param addTenantToFilters True if enabled.
   * @return Manager instance for chaining.
   */
  protected M addTenantToFilters(boolean addTenantToFilters) {
    this.addTenantToFilters = addTenantToFilters;
    return (M) this;
  }

  // ----- Abstract methods ------

  /**
   * Create a new queue to consume from.
   *
   * @param subscription Subscription to register for the handler.
   * @return New consumer instance.
   * @throws IBusConnectionException if a connection error occurs.
   */
  protected abstract IBusConsumer<S> createConsumer(S subscription) throws IBusConnectionException;

  /**
   * Create a new builder for subscription objects. The builder may have default values setup for the specific
   * subscription instance.
   *
   * @param handler Handler which will have the subscription registered against.
   * @return Builder instance.
   */
  protected abstract AbstractSubscription.Builder<?> newBuilder(H handler);

  // ----- Internal methods ------

  // Create the sub manager for the handler
  private InternalManager getInternalManager(H handler, boolean create) {
    InternalManager manager = managers.get(handler);
    if (manager == null) {
      // With create false, an unmapped empty manager is returned. Lookups and deregistration of an
      // unknown handler therefore never add an entry to managers.
      manager = new InternalManager(handler);
      if (create) {
        // Another thread may have inserted a manager first. The winner is used so all callers
        // synchronize on the same instance.
        InternalManager temp = managers.putIfAbsent(handler, manager);
        if (temp != null) {
          manager = temp;
        }
      }
    }
    return manager;
  }

  // Get the set of subscriptions from the keys, "multi" is whether or not the corresponding feature is enabled
  private Set<S> toSubscriptions(H handler, Set<SubscriptionKey> keys, boolean multiChannel, boolean multiFilter,
      boolean addTenantToFilters) {
    // Map filter keys to channels
    Map<String, Set<FilterKey>> channelToFilters = new LinkedHashMap<>(4);
    for (SubscriptionKey key : keys) {
      IBusUtils.addToSet(channelToFilters, key.channel, key.filter);
    }
    // Map channels to filter keys, sets act as an identifier for lookup later
    Map<Set<FilterKey>, Set<String>> filtersToChannels = new LinkedHashMap<>(4);
    for (Entry<String, Set<FilterKey>> channelToFilter : channelToFilters.entrySet()) {
      // Then invert, so channels with identical filter sets share a group. Example: x and y both
      // holding only a=1 become {a=1} → [x,y], and channel-only z becomes {null} → [z]. The sets
      // are used as map keys and must not change afterwards.
      IBusUtils.addToSet(filtersToChannels, channelToFilter.getValue(), channelToFilter.getKey());
    }
    // Create subscriptions based on whether multi flags are set
    Set<S> ret = new LinkedHashSet<>(4);
    for (Entry<Set<FilterKey>, Set<String>> entry : filtersToChannels.entrySet()) {
      // If both flags, then consumer can have an expression
      if (multiChannel && multiFilter) {
        // Both flags set: one subscription per group, covering all its channels and all its
        // filters.
        Builder<?> builder = newBuilder(handler).channels(entry.getValue());
        if (addTenantToFilters && tenantKey != null) {
          // The tenant filter is added first, and only when enabled and a tenant key exists.
          builder.addFilter("IBUS_TENANT_KEY", tenantKey);
        }
        for (FilterKey filter : entry.getKey()) {
          if (filter != null) {
            builder.addFilter(filter.name, filter.value);
          }
        }
        ((Set) ret).add(builder.build());
      }
      // If just the multi channel, each filter gets separate consumer that listens on all channels
      if (multiChannel && !multiFilter) {
        Set<Builder<?>> builders = new LinkedHashSet<>();
        // Without multi-value filters, each primary value (or the channel-only null) starts its
        // own subscription and every secondary is added to all of them. Example: a=1 and a=2
        // primary with b=3 secondary give two subscriptions: {a=1,b=3} and {a=2,b=3}.
        Set<FilterKey> secondaries = new LinkedHashSet<>();
        for (FilterKey filter : entry.getKey()) {
          if (filter == null || filter.isPrimary) {
            Builder<?> builder = newBuilder(handler).channels(entry.getValue());
            if (addTenantToFilters && tenantKey != null) {
              builder.addFilter("IBUS_TENANT_KEY", tenantKey);
            }
            if (filter != null) {
              builder.addFilter(filter.name, filter.value);
            }
            builders.add(builder);
          } else {
            // Save secondary filters to apply to all builders
            secondaries.add(filter);
          }
        }
        for (Builder<?> builder : builders) {
          for (FilterKey filter : secondaries) {
            builder.addFilter(filter.name, filter.value);
          }
          ((Set) ret).add(builder.build());
        }
      }
      // If just the multi filter, then each channel gets separate consumer
      if (!multiChannel && multiFilter) {
        for (String channel : entry.getValue()) {
          // Multi-value filters only: one subscription per channel, each with the group's full
          // filter set.
          Builder<?> builder = newBuilder(handler).channels(channel);
          if (addTenantToFilters && tenantKey != null) {
            builder.addFilter("IBUS_TENANT_KEY", tenantKey);
          }
          for (FilterKey filter : entry.getKey()) {
            if (filter != null) {
              builder.addFilter(filter.name, filter.value);
            }
          }
          ((Set) ret).add(builder.build());
        }
      }
      // If no multi options, then each filter for each channel gets separate consumer
      if (!multiChannel && !multiFilter) {
        for (String channel : entry.getValue()) {
          Set<Builder<?>> builders = new LinkedHashSet<>();
          Set<FilterKey> secondaries = new LinkedHashSet<>();
          for (FilterKey filter : entry.getKey()) {
            if (filter == null || filter.isPrimary) {
              Builder<?> builder = newBuilder(handler).channels(channel);
              if (addTenantToFilters && tenantKey != null) {
                builder.addFilter("IBUS_TENANT_KEY", tenantKey);
              }
              if (filter != null) {
                builder.addFilter(filter.name, filter.value);
              }
              builders.add(builder);
            } else {
              // Save secondary filters to apply to all builders
              secondaries.add(filter);
            }
          }
          for (Builder<?> builder : builders) {
            for (FilterKey filter : secondaries) {
              builder.addFilter(filter.name, filter.value);
            }
            ((Set) ret).add(builder.build());
          }
        }
      }
    }
    return ret;
  }

  // Convert a subscription into keys, keys are used for update queries to the managers
  private static Set<SubscriptionKey> toKeys(AbstractSubscription subscription) {
    // Convert the subscription into set of keys suitable for updating the manager
    Set<SubscriptionKey> addKeys = new LinkedHashSet<>(4);
    // With no filters, each channel becomes a single channel-only key.
    if (subscription.getFilterNameSize() == 0) {
      // If there are no filters, then we are just using the channels
      for (String channel : subscription.getChannels()) {
        addKeys.add(new SubscriptionKey(channel));
      }
    } else {
      // Else we apply all filter values to all channels
      Map<String, Set<String>> filters = subscription.getFilters();
      for (String channel : subscription.getChannels()) {
        // Only the values of the first filter are primary
        boolean isPrimary = true;
        for (Entry<String, Set<String>> entry : filters.entrySet()) {
          for (String value : entry.getValue()) {
            addKeys.add(new SubscriptionKey(channel, new FilterKey(entry.getKey(), value, isPrimary)));
          }
          isPrimary = false;
        }
      }
    }
    return addKeys;
  }

  // Find all supplied keys with the matching channel
  private static Set<SubscriptionKey> getKeysWith(Set<SubscriptionKey> keys, String channel) {
    Set<SubscriptionKey> ret = new LinkedHashSet<>(4);
    for (SubscriptionKey key : keys) {
      // Keys must have a non-null channel, or this comparison fails.
      if (channel.equals(key.channel)) {
        ret.add(key);
      }
    }
    return ret;
  }

  // Test if two sets contain overlapping keys
  private static boolean containsAny(Collection<?> set, Collection<?> source) {
    for (Object key : set) {
      if (source.contains(key)) {
        return true;
      }
    }
    return false;
  }

  // Internal class that manages all the subscriptions for a single handler
  protected class InternalManager {
    // Maps the keys of all subscriptions a consumer handles to the consumer, this helps manage updates and
    // multi-channel lookups
    private final H handler;
    private final Map<Set<SubscriptionKey>, IBusConsumer<S>> consumers;

    InternalManager(H handler) {
      this.consumers = new LinkedHashMap<>(4);
      this.handler = handler;
    }

    // Get names of all consumer queues registered with this handler
    synchronized Set<String> getConsumerQueueNames() {
      // Consumers without a queue name are left out.
      return consumers.values()
          .stream()
          .filter(c -> !IBusUtils.isEmpty(c.getQueueName()))
          .map(IBusConsumer::getQueueName)
          .collect(Collectors.toSet());
    }

    // Depending on the mode this will create/remove/update the underlying consumers
    synchronized boolean modify(Set<SubscriptionKey> toRemove, Set<SubscriptionKey> toAdd) throws IBusConnectionException {
      if (toRemove.isEmpty() && toAdd.isEmpty()) {
        return false;
      }

      // A channel-only key being added covers the whole channel, so any existing keys on that channel are removed.
      if (!toAdd.isEmpty()) {
        for (SubscriptionKey key : getKeys()) {
          // A channel-only key supersedes every filtered key on its channel. Example: keys (c,a=1)
          // and (c,a=2) go into toRemove when (c) is added. This mutates the caller's toRemove
          // set.
          if (toAdd.contains(new SubscriptionKey(key.channel))) {
            toRemove.add(key);
          }
        }
      }

      // Multi-value filter support depends on whether the current mode is shared.
      boolean supportsMultiValueFilter =
          ((mode.isShared() && supportsSharedMultiValueFilter) || (!mode.isShared() && supportsNonSharedMultiValueFilter));
      // Merging channels needs both the consolidate mode and subclass support.
      boolean supportsMultiChannel = isMultiChannelMode() && isSupportMultiChannel();
      // Try to reuse existing consumers through updates
      if (updatable || optimize) {

        // If we always attempt to optimize or have multi channel mode then just rebase everything
        if (optimize || supportsMultiChannel) {
          // getKeys returns a fresh set, so it can be edited here without touching consumers.
          Set<SubscriptionKey> keys = getKeys();
          keys.removeAll(toRemove);
          keys.addAll(toAdd);
          // An empty result removes the handler from managers and unsubscribes all its consumers.
          // The return is still true.
          if (keys.isEmpty()) {
            // Nothing? clean out the empty manager and return
            deregisterHandler(handler);
          } else {
            // The rebase uses the full resulting key set, not just the delta, so the consumers are
            // rebuilt to match the whole desired state.
            performFullRebase(
                toSubscriptions(handler, keys, supportsMultiChannel, supportsMultiValueFilter, addTenantToFilters));
          }
          return true;
        } else {
          // Channel mismatches or multiple filters will complicate things, attempt to update specific channels
          updateSingleChannelMode(toRemove, toAdd);
        }
      }

      // If there are keys to remove, we'll need to move keys for consumers we kill
      if (!toRemove.isEmpty()) {
        // We have to deregister the consumers, keys of consumers we had to remove need to be merged into to adds
        Set<SubscriptionKey> movedKeys = deregisterKeys(toRemove);
        // Keys that lost their consumer as a side effect are merged into the adds, so they get new
        // consumers below.
        toAdd.addAll(movedKeys);
      }
      // Subscribe to the new keys
      if (!toAdd.isEmpty()) {
        for (S subscription : toSubscriptions(handler, toAdd, supportsMultiChannel, supportsMultiValueFilter,
            addTenantToFilters)) {
          // Each consumer is keyed by the keys of its own built subscription. That key set is what
          // deregisterKeys and the update paths match against.
          consumers.put(toKeys(subscription), newConsumer(subscription));
        }
      }
      return true;
    }

    // Remove/unsubscribe all consumers for physical queues
    synchronized void removeAll(boolean doUnsubscribe) throws IBusConnectionException {
      // With doUnsubscribe false, local consumers are dropped but the underlying subscriptions are
      // not unsubscribed.
      for (IBusConsumer<S> consumer : consumers.values()) {
        consumer.remove(doUnsubscribe);
      }
      consumers.clear();
    }

    // Get keys for all subscriptions
    synchronized Set<SubscriptionKey> getKeys() {
      // A new set is returned on every call, so callers may mutate it freely.
      Set<SubscriptionKey> ret = new LinkedHashSet<>(4);
      for (Set<SubscriptionKey> keys : consumers.keySet()) {
        ret.addAll(keys);
      }
      return ret;
    }

    // Try to deregister consumer associated with the supplied keys, keys originally associated with the consumer
    // get returned except for the ones supplied
    private Set<SubscriptionKey> deregisterKeys(Set<SubscriptionKey> source) throws IBusConnectionException {
      Set<SubscriptionKey> ret = new LinkedHashSet<>(4);
      for (Iterator<Entry<Set<SubscriptionKey>, IBusConsumer<S>>> iterator = consumers.entrySet().iterator(); iterator
          .hasNext();) {
        Entry<Set<SubscriptionKey>, IBusConsumer<S>> consumer = iterator.next();
        IBusConsumer<S> consumerExisting = consumer.getValue();
        if (containsAny(consumer.getKey(), source)) {
          // One of the consumer's registered keys was requested to remove, remove the consumer, but grab all of the
          // other keys to re-register
          ret.addAll(consumer.getKey());
          consumerExisting.remove(true);
          iterator.remove();
        }
      }
      // The caller must re-add the keys returned here, because every consumer touching a source
      // key was torn down whole. Example: consumer {A,B} and source {A} remove the consumer and
      // return {B}.
      ret.removeAll(source);
      return ret;
    }

    // Update consumers matching a single channel
    private void updateSingleChannelMode(Set<SubscriptionKey> toRemove, Set<SubscriptionKey> toAdd)
        throws IBusConnectionException {
      // Maps channel to a set of keys removed/added for the channel
      Map<String, Set<SubscriptionKey>> mapAdds = mapByChannel(toAdd);
      Map<String, Set<SubscriptionKey>> mapRemoves = mapByChannel(toRemove);
      // Per channel, attempt to update each consumer that has keys for that channel
      Set<String> channelNames = new LinkedHashSet<>();
      channelNames.addAll(mapAdds.keySet());
      channelNames.addAll(mapRemoves.keySet());
      for (String channelName : channelNames) {
        // A copy is iterated because a successful update re-keys the entry in consumers.
        for (Entry<Set<SubscriptionKey>, IBusConsumer<S>> consumersEntry : new LinkedHashMap<>(consumers).entrySet()) {
          for (SubscriptionKey key : consumersEntry.getKey()) {
            if (channelName.equals(key.channel)) {
              // Get the removes/adds for the consumer's channel
              Set<SubscriptionKey> removeSet = mapRemoves.get(channelName);
              Set<SubscriptionKey> addSet = mapAdds.get(channelName);
              IBusConsumer<S> consumer = consumersEntry.getValue();
              if (tryUpdate(consumer, removeSet, addSet)) {
                // Remove the consumer from mapping and re-add with the keys of its updated subscription
                consumers.remove(consumersEntry.getKey());
                // The consumer is re-keyed by its updated subscription, so later lookups by key
                // set find it.
                consumers.put(toKeys(consumer.getSubscription()), consumer);
                // Remove any entries that have been applied
                if (removeSet != null) {
                  // Applied keys are dropped from the caller's sets, so modify does not remove or
                  // recreate them again.
                  toRemove.removeAll(removeSet);
                }
                if (addSet != null) {
                  toAdd.removeAll(addSet);
                }
                // This only leaves the key loop of this consumer. The next consumer entry is still
                // examined for the same channel.
                break;
              }
            }
          }
        }
      }
    }

    // Attempt to update a consumer, this will use the existing consumer and change the filter values associated with
    // the channel (which is only a single channel)
    private boolean tryUpdate(IBusConsumer<S> consumer, Set<SubscriptionKey> removes, Set<SubscriptionKey> adds)
        throws IBusConnectionException {
      // Start from the consumer's current channels and filters
      Set<String> channels = consumer.getSubscription().getChannels();
      Map<String, Set<String>> filters = consumer.getSubscription().getFilters();
      // Remove any keys from the consumer
      if (!IBusUtils.isEmpty(removes)) {
        for (SubscriptionKey key : removes) {
          if (key.filter != null) {
            Set<String> set = filters.get(key.filter.name);
            if (set != null) {
              set.remove(key.filter.value);
              // A filter name with no values left is dropped rather than kept as an empty
              // constraint.
              if (set.isEmpty()) {
                filters.remove(key.filter.name);
              }
            }
          }
        }
      }
      // Add any keys to the consumer
      if (!IBusUtils.isEmpty(adds)) {
        for (SubscriptionKey add : adds) {
          // A channel-only add removes every filter, so the updated consumer receives everything
          // on the channel.
          if (add.filter == null) {
            // No filter means we match on everything
            filters.clear();
          } else {
            IBusUtils.addToSet(filters, add.filter.name, add.filter.value);
          }
        }
      } else if (filters.size() == 0) {
        // False here so it will recreate the consumer with just the channel
        return false;
      }
      // Channels stay as the consumer had them. Only the filters change.
      S subscription = (S) newBuilder(handler).channels(channels).filters(filters).build();
      return consumer.update(subscription);
    }

    // Called when optimizing, given the set of new subscriptions, we try to either modify existing consumers or rebase
    // them to a new set of consumers
    private void performFullRebase(Set<S> newSubscriptions) throws IBusConnectionException {
      // Create a mapping of keys to subscriptions
      Map<Set<SubscriptionKey>, S> newMap = new LinkedHashMap<>();
      for (S subscription : newSubscriptions) {
        // New subscriptions are keyed the same way as consumers, so exact matches can be found by
        // map lookup.
        newMap.put(toKeys(subscription), subscription);
      }
      // Create a copy of the current consumers, any consumers without a match in newMap will be removed
      Map<Set<SubscriptionKey>, IBusConsumer<S>> oldMap = new LinkedHashMap<>(consumers);
      // A simple "100% match" removing keys in old consumers, if the set of keys match the set of consumers to keep,
      // remove both because we have 100% match for all keys
      for (Iterator<Set<SubscriptionKey>> iterator = newMap.keySet().iterator(); iterator.hasNext();) {
        Set<SubscriptionKey> keys = iterator.next();
        // Exact key-set match first: the consumer already serves these keys, so it stays in
        // consumers untouched and drops out of both maps. This pass must run before the looser
        // passes, or those could reshape a consumer that already fits.
        if (oldMap.remove(keys) != null) {
          iterator.remove();
        }
      }
      // Now we attempt to find "per channel only" matches, only need a channel to match
      for (Iterator<Entry<Set<SubscriptionKey>, S>> iterNew = newMap.entrySet().iterator(); iterNew.hasNext();) {
        Entry<Set<SubscriptionKey>, S> entryNew = iterNew.next();
        Set<SubscriptionKey> keysNew = entryNew.getKey();
        S newSub = entryNew.getValue();
        Set<String> channels = newSub.getChannels();

        for (Iterator<Entry<Set<SubscriptionKey>, IBusConsumer<S>>> iterOld = oldMap.entrySet().iterator(); iterOld
            .hasNext();) {
          Entry<Set<SubscriptionKey>, IBusConsumer<S>> entryOld = iterOld.next();
          Set<SubscriptionKey> keysOld = entryOld.getKey();
          IBusConsumer<S> old = entryOld.getValue();

          // Second pass: any leftover old consumer on exactly the same channels may be updated in
          // place. If update returns false, both entries remain for the filter pass or for
          // remove/create.
          if (channels.equals(old.getSubscription().getChannels()) && old.update(newSub)) {
            // Consumer consume and modified successfully, swap in map and remove from queues
            consumers.remove(keysOld);
            consumers.put(keysNew, old);
            iterOld.remove();
            iterNew.remove();
            break;
          }
        }
      }

      // Now we attempt "per filter only" matches, requiring the same filters between the new subs and the existing
      // consumers
      for (Iterator<Entry<Set<SubscriptionKey>, S>> iterNew = newMap.entrySet().iterator(); iterNew.hasNext();) {
        Entry<Set<SubscriptionKey>, S> entryNew = iterNew.next();
        Set<SubscriptionKey> keysNew = entryNew.getKey();
        S newSub = entryNew.getValue();
        // Channel-only keys contribute nothing here, so their filter set is empty.
        Set<FilterKey> filtersNew = getFilters(keysNew);

        for (Iterator<Entry<Set<SubscriptionKey>, IBusConsumer<S>>> iterOld = oldMap.entrySet().iterator(); iterOld
            .hasNext();) {
          Entry<Set<SubscriptionKey>, IBusConsumer<S>> entryOld = iterOld.next();
          Set<SubscriptionKey> keysOld = entryOld.getKey();
          IBusConsumer<S> old = entryOld.getValue();

          // Third pass: match on filters only, ignoring channels. Channel-only keys add no
          // FilterKey, so two channel-only consumers on different channels match here.
          if (filtersNew.equals(getFilters(keysOld)) && old.update(newSub)) {
            // Consumer consume and modified successfully, swap in map and remove from queues
            consumers.remove(keysOld);
            consumers.put(keysNew, old);
            iterOld.remove();
            iterNew.remove();
            break;
          }
        }
      }

      // Remove all unmatched old consumers
      for (Entry<Set<SubscriptionKey>, IBusConsumer<S>> consumer : oldMap.entrySet()) {
        // Old consumers left unmatched are unsubscribed and unmapped before any new consumer is
        // created.
        consumer.getValue().remove(true);
        consumers.remove(consumer.getKey());
      }
      // Create any news consumers that are left
      for (Entry<Set<SubscriptionKey>, S> subscription : newMap.entrySet()) {
        consumers.put(subscription.getKey(), newConsumer(subscription.getValue()));
      }
    }

    // Takes the supplied subscription and creates a consumer.
    private IBusConsumer<S> newConsumer(S subscription) throws IBusConnectionException {
      // A consolidated consumer from the pool is used only when the mode asks for it and the
      // subclass supports it. Otherwise the subclass creates a consumer for this handler alone.
      if (isConsolidateMode() && isSupportConsolidatedHandlers()) {
        return deliveryPool.createConsolidatedConsumer(AbstractSubscriptionManager.this, subscription);
      }
      return createConsumer(subscription);
    }
  }

  // Get the filter keys from the subscription keys
  private static Set<FilterKey> getFilters(Set<SubscriptionKey> keys) {
    Set<FilterKey> ret = new LinkedHashSet<>(4);
    for (SubscriptionKey key : keys) {
      if (key.filter != null) {
        ret.add(key.filter);
      }
    }
    return ret;
  }

  // Utility method to break up subscription keys into buckets per channel
  private static Map<String, Set<SubscriptionKey>> mapByChannel(Set<SubscriptionKey> source) {
    Map<String, Set<SubscriptionKey>> map = new LinkedHashMap<>(4);
    for (SubscriptionKey key : source) {
      IBusUtils.addToSet(map, key.channel, key);
    }
    return map;
  }

  // A filter key says which is a filter, the value, and also if it is a "primary" filter
  // A primary filter belongs to the first filter name of a subscription, the other filters are secondary
  protected static class FilterKey {
    private final String name;
    private final String value;
    private final boolean isPrimary;

    FilterKey(String name, String value, boolean isPrimary) {
      this.name = name;
      this.value = value;
      this.isPrimary = isPrimary;
    }

    @Override
    public String toString() {
      return "FilterKey[name=" + name + ", value=" + value + ", isPrimary=" + isPrimary + "]";
    }

    @Override
    public int hashCode() {
      // isPrimary is part of identity, so a=1 as primary and a=1 as secondary are different keys.
      return IBusUtils.hashCode(name, value, isPrimary);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if ((obj == null) || (getClass() != obj.getClass())) {
        return false;
      }
      FilterKey other = (FilterKey) obj;
      return IBusUtils.equal(name, other.name) && IBusUtils.equal(value, other.value) && isPrimary == other.isPrimary;
    }
  }

  // A key usually represents a single filter on a channel, the channel may be the only mapping
  protected static class SubscriptionKey {
    private final String channel;
    private final FilterKey filter;

    SubscriptionKey(String channel) {
      this(channel, null);
    }

    SubscriptionKey(String channel, FilterKey filter) {
      this.channel = channel;
      this.filter = filter;
    }

    @Override
    public String toString() {
      return "SubscriptionKey[channel=" + channel + ", filter=" + filter + "]";
    }

    @Override
    public int hashCode() {
      return IBusUtils.hashCode(channel, filter);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if ((obj == null) || (getClass() != obj.getClass())) {
        return false;
      }
      SubscriptionKey other = (SubscriptionKey) obj;
      // A null filter marks a channel-only key, which equals new SubscriptionKey(channel).
      return IBusUtils.equal(channel, other.channel) && IBusUtils.equal(filter, other.filter);
    }
  }
}
