package com.ixravio.careaware.ibus.connection.request;

import com.ixravio.careaware.ibus.connection.ConnectionConfig;
import com.ixravio.careaware.ibus.connection.ConsolidateMode;
import com.ixravio.careaware.ibus.connection.IBusConnection;
import com.ixravio.careaware.ibus.connection.SubscriptionMode;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;

import java.util.Set;

/**
 * Registers with iBus to subscribe to {@code REQUEST} message(s).
 *
 */
public interface RequestSubscriptionManager {

    /** @return the connection used by this manager */
    IBusConnection getConnection();

    /** @return The group for the connection's configuration or null if there isn't one. */
    String getGroup();

    /**
     * @return The name used in setting up this manager or null.
     * @see #sharedDurable(String)
     */
    String getName();

    /** @return The registration mode. */
    SubscriptionMode getMode();

    /** @return the manager's subscription configuration */
    ConnectionConfig.SubscriptionConfig getConfig();

    /** @return true for Multi-channel mode, false if not. */
    @Deprecated
    boolean isMultiChannelMode();

    /**
     * @return the name used for Multi-channel mode or null if not using Multi-channel mode.
     * @see #isMultiChannelMode()
     * @see #getName()
     */
    @Deprecated
    String getMultiChannelName();

    /** @return true for Consolidate mode, false if not. */
    @Deprecated
    boolean isConsolidateMode();

    /** @return The consolidate mode of this request subscription manager. */
    ConsolidateMode getConsolidateMode();

    /**
     * Gets the tenant key.
     *
     * @return The tenant key or null if no tenant key should be used.
     */
    String getTenantKey();

    /**
     * Set the subscription mode used when subscribing to the {@link #getConnection()}.
     *
     * @param mode
     *            The subscription mode. This should not be null.
     * @return The current manager for chaining.
     */
    RequestSubscriptionManager mode(SubscriptionMode mode);

    /**
     * Set the subscription mode of this manager to be non-shared non-durable.
     * @return The current manager for chaining.
     * @see #mode(SubscriptionMode)
     */
    RequestSubscriptionManager nonSharedNonDurable();

    /**
     * Set the subscription mode of this manager to be non-shared durable.
     * @param name
     *            The name of the connection.
     * @return The current manager for chaining.
     * @see #mode(SubscriptionMode)
     */
    RequestSubscriptionManager nonSharedDurable(String name);

    /**
     * Set the subscription mode of this manager to be shared non-durable.
     * @param name
     *            The name for shared non-durable.
     * @return The current manager for chaining.
     * @see #mode(SubscriptionMode)
     */
    RequestSubscriptionManager sharedNonDurable(String name);

    /**
     * Set the subscription mode of this manager to be shared durable.
     * @param name
     *            The name of the connection.
     * @return The current manager for chaining.
     * @see #mode(SubscriptionMode)
     */
    RequestSubscriptionManager sharedDurable(String name);

    /**
     * Sets whether to receive messages which would be posted to this channel for other channels as well.
     *
     * @param multiChannelMode
     *            true to enable, false to disable.
     * @param name
     *            The name for multi-channel mode.
     * @return The current manager for chaining.
     * @deprecated Consider {@link #consolidateMode(ConsolidateMode)} instead.
     */
    @Deprecated
    RequestSubscriptionManager multiChannelMode(boolean multiChannelMode, String name);

    /**
     * Sets whether to receive messages which would be posted to this channel for other channels as well.
     *
     * @param consolidateMode
     *            true to enable, false to disable.
     * @return The current manager for chaining.
     * @see #consolidateMode(ConsolidateMode)
     * @deprecated Consider {@link #consolidateMode(ConsolidateMode)} instead.
     */
    @Deprecated
    RequestSubscriptionManager consolidateMode(boolean consolidateMode);

    /**
     * Sets the consolidate mode settings.<br>
     *
     * @param consolidateMode
     *            The consolidated mode settings.
     * @return The current manager for chaining.
     */
    RequestSubscriptionManager consolidateMode(ConsolidateMode consolidateMode);

    /** @return all subscriptions registered to the specified {@code handler}. */
    Set<RequestSubscription> getSubscriptions(RequestHandler handler);

    /** @return all registered subscriptions of type {@link RequestSubscription}. */
    Set<RequestSubscription> getAllSubscriptions();

    /**
     * Generic registration.
     *
     * @param subscription
     *            Request Subscription contains channel, filter and request handler of the subscription.
     * @return true if this subscription was newly registered, false otherwise.
     * @throws IBusConnectionException
     *             if client has disconnected.
     */
    boolean register(RequestSubscription subscription) throws IBusConnectionException;

    /**
     * Replaces all existing subscriptions with the single specified subscription.
     *
     * @param subscription
     *            Request Subscription contains all information of the subscription.
     * @return true if existing subscriptions were removed.
     */
    boolean replaceAll(RequestSubscription subscription) throws IBusConnectionException;

    /**
     * Generic deregistration.
     *
     * @param subscription
     *            Request Subscription contains channel, filter and request handler of the subscription.
     * @return true if the registration was removed. If the subscription matches no registrations, then this method will
     *         return false.
     * @throws IBusConnectionException
     *             if client has disconnected.
     */
    boolean deregister(RequestSubscription subscription) throws IBusConnectionException;

    /**
     * Remove all subscriptions for the specified handler.
     *
     * @param handler
     *            The handler.
     * @return true if any subscriptions were removed.
     */
    boolean deregisterHandler(RequestHandler handler) throws IBusConnectionException;

    /**
     * Silent version of deregistering a handler, which does not throw an exception.
     *
     * @param handler
     *            The handler.
     * @return true if any subscriptions were removed.
     * @see #deregisterHandler(RequestHandler)
     */
    boolean deregisterHandlerSilent(RequestHandler handler);

    /** Deregister all of the handlers. */
    boolean deregisterAll() throws IBusConnectionException;

    /**
     * Deregister all of the handlers silently: no exception thrown.
     *
     * @return true if any subscriptions were removed.
     * @see #deregisterAll()
     */
    boolean deregisterAllSilent();

    /**
     * Detaches a handler from the underlying listener.
     *
     * @param handler The request handler to detach.
     * @return True if the handler was detached, false otherwise.
     * @see #detachAll()
     */
    boolean detachHandler(RequestHandler handler) throws IBusConnectionException;

    /**
     * Detaches a handler from the underlying listener silently: no exception thrown.
     *
     * @param handler The request handler to detach.
     * @return True if the handler was detached, false otherwise.
     * @see #detachHandler(RequestHandler)
     */
    boolean detachHandlerSilent(RequestHandler handler);

    /**
     * Detaches all handlers from the underlying listener.
     *
     * @return True if any handlers were detached, false otherwise.
     * @see #detachHandler(RequestHandler)
     */
    boolean detachAll() throws IBusConnectionException;

    /**
     * Detaches all handlers from the underlying listener silently: no exception thrown.
     *
     * @return True if any handlers were detached, false otherwise.
     * @see #detachAll()
     */
    boolean detachAllSilent();
}
