package com.ixravio.careaware.ibus.connection.message;

import com.ixravio.careaware.ibus.connection.ConnectionConfig;
import com.ixravio.careaware.ibus.connection.ConsolidateMode;
import com.ixravio.careaware.ibus.connection.IBusConnection;
import com.ixravio.careaware.ibus.connection.SubscriptionMode;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Provides the ability to register handlers for internal/underlying transport technologies.
 * For each established channel (iBus connection), a dedicated message subscription manager
 * will be registered.
 * 
 */
public interface MessageSubscriptionManager
{
    /**
     * @return The {@link IBusConnection} parent that this manager is registered to.
     */
    public IBusConnection getConnection();

    /**
     * @return Name of the handler group.  <i>Note: This is currently only for debugging purposes.</i>
     */
    public String getGroup();

    /**
     * @return Name of the handler.  <i>Note: This is currently only for debugging purposes.</i>
     */
    public String getName();

    /**
     * @return Subscription mode of the underlying message consumer.
     */
    public SubscriptionMode getMode();

    /**
     * @return Subscription configuration.
     */
    public ConnectionConfig.SubscriptionConfig getConfig();

    /**
     * @return Headers-based multi channel mode
     */
    @Deprecated
    public boolean isMultiChannelMode();

    /**
     * @return Headers-based multi channel mode message channel header value
     */
    @Deprecated
    public String getMultiChannelName();

    /**
     * @return Headers-based consolidate mode
     */
    @Deprecated
    public boolean isConsolidateMode();

    /**
     * @return Headers-based consolidate mode
     */
    public ConsolidateMode getConsolidateMode();

    /**
     * @return Tenant Key for multi-tenant configuration
     */
    public String getTenantKey();

    /**
     * @return Maximum number of times to redeliver a message.
     */
    public long getMaxRedeliveryCount();

    /**
     * @return Maximum time to attempt to redeliver messages for the configured subscription.
     */
    public long getMaxRedeliveryTime();

    /**
     * @return Redelivery delay configuration
     */
    public RedeliveryDelayHandler getRedeliveryDelayHandler();

    /**
     * @return Message reject handler
     */
    public MessageRejectHandler getRejectHandler();

    /**
     * @param mode
     * @return The current builder instance.
     * @see com.ixravio.careaware.ibus.connection.SubscriptionMode
     */
    public MessageSubscriptionManager mode(SubscriptionMode mode);

    /**
     * Sets the subscription mode to be non-shared and non-durable.
     * 
     * @return The current builder instance.
     * @see com.ixravio.careaware.ibus.connection.SubscriptionMode
     */
    public MessageSubscriptionManager nonSharedNonDurable();

    /**
     * Sets the subscription mode to be non-shared and durable.
     * 
     * @param name
     * @return The current builder instance.
     * @see com.ixravio.careaware.ibus.connection.SubscriptionMode
     */
    public MessageSubscriptionManager nonSharedDurable(String name);

    /**
     * Sets the subscription mode to be shared and non-durable.
     * 
     * @param name
     * @return The current builder instance.
     * @see com.ixravio.careaware.ibus.connection.SubscriptionMode
     */
    public MessageSubscriptionManager sharedNonDurable(String name);

    /**
     * Sets the subscription mode to be shared and durable.
     * 
     * @param name
     * @return The current builder instance.
     * @see com.ixravio.careaware.ibus.connection.SubscriptionMode
     */
    public MessageSubscriptionManager sharedDurable(String name);

    /**
     * Enables/disables headers-based multi channel mode and sets the message header to get the actual channel name.
     * 
     * @param flag Enables/disables multi channel mode
     * @param name Message header that should contain the actual message channel name
     * @return The current builder instance.
     */
    @Deprecated
    public MessageSubscriptionManager multiChannelMode(boolean flag, String name);

    /**
     * Enables/disables headers-based consolidate mode
     * 
     * @param flag Enables/disables consolidate mode
     * @return The current builder instance.
     */
    @Deprecated
    public MessageSubscriptionManager consolidateMode(boolean flag);

    /**
     * Sets the headers-based consolidate mode
     * 
     * @param mode
     * @return The current builder instance.
     */
    public MessageSubscriptionManager consolidateMode(ConsolidateMode mode);

    /**
     * Sets the maximum number of times to redeliver a message.
     * 
     * @param maxRedeliveryCount
     * @return The current builder instance.
     */
    public MessageSubscriptionManager maxRedeliveryCount(long maxRedeliveryCount);

    /**
     * Convenience method to set the maximum time to try to redeliver messages.
     * 
     * @param duration
     * @param unit
     * @return The current builder instance.
     */
    public MessageSubscriptionManager maxRedeliveryTime(long duration, TimeUnit unit);

    /**
     * Convenience method to set the redelivery delay to a fixed value.
     * 
     * @param duration
     * @param unit
     * @return The current builder instance.
     */
    @Deprecated
    public MessageSubscriptionManager redeliveryDelay(long duration, TimeUnit unit);

    /**
     * Utility method to configure the logic for the time between redelivery attempts for a message.
     * 
     * If you wish to use your own handler logic implementation, see {@link com.ixravio.careaware.ibus.connection.message.RedeliveryDelayHandler}.
     * 
     * @param handler
     * @return The current builder instance.
     */
    public MessageSubscriptionManager redeliveryDelayHandler(RedeliveryDelayHandler handler);

    /**
     * Sets the handler to be notified when a message be rejected. What 'reject' means may vary depending on the backend provider implementation,
     * but typically, this occurs when a message is about to be redelivered, but it exceeds maximum redelivery constraints as previously outlined.
     * 
     * @param handler
     * @return The current builder instance.
     */
    public MessageSubscriptionManager rejectHandler(MessageRejectHandler handler);

    /**
     * Method to access any registered subscriptions that are connected to the given handler.
     * 
     * @param handler
     * @return Registered subscriptions that are connected to the given handler.
     */
    public Set<MessageSubscription> getSubscriptions(MessageHandler handler);

    /**
     * Method to access all registered subscriptions on this iBus manager.
     * 
     * @return All registered subscriptions.
     */
    public Set<MessageSubscription> getAllSubscriptions();

    /* Registration Methods */

    public boolean register(MessageSubscription s) throws IBusConnectionException;

    /**
     * Like register, it takes one subscription, reports the outcome as a boolean and can fail with
     * IBusConnectionException.
     */
    public boolean replaceAll(MessageSubscription s) throws IBusConnectionException;

    /**
     * This removes one subscription. Its boolean result and checked exception follow the same
     * pattern as register.
     */
    public boolean deregister(MessageSubscription s) throws IBusConnectionException;

    /**
     * This works on a handler, not a subscription, so it covers every subscription tied to that
     * handler.
     */
    public boolean deregisterHandler(MessageHandler handler) throws IBusConnectionException;

    /**
     * This is the silent form of deregisterHandler. It declares no checked exception, so a failure
     * can surface only through the boolean or an unchecked exception.
     */
    public boolean deregisterHandlerSilent(MessageHandler handler);

    /**
     * This covers every subscription on this manager, not just those of one handler.
     */
    public boolean deregisterAll() throws IBusConnectionException;

    /**
     * This is the silent form of deregisterAll. With no checked exception, callers need no try
     * block, but they get only the boolean to tell whether it worked.
     */
    public boolean deregisterAllSilent();

    /**
     * Detaching is a separate operation from deregistering, with its own silent variant.
     */
    public boolean detachHandler(MessageHandler handler) throws IBusConnectionException;

    /**
     * This is the silent form of detachHandler. It declares no checked exception, so only the
     * boolean or an unchecked exception reports the outcome.
     */
    public boolean detachHandlerSilent(MessageHandler handler);

    /**
     * This detaches across all handlers on this manager and can fail with IBusConnectionException.
     */
    public boolean detachAll() throws IBusConnectionException;

    /**
     * This is the silent form of detachAll. It declares no checked exception, so callers rely on
     * the boolean result alone.
     */
    public boolean detachAllSilent();
}
