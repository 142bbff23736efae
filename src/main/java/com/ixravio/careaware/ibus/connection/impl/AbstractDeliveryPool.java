package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.connection.ConnectionConfig;
import com.ixravio.careaware.ibus.connection.IBusConnection;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.message.IBusMessage;
import com.ixravio.careaware.ibus.connection.message.MessageHandler;
import com.ixravio.careaware.ibus.connection.message.MessageSubscription;
import com.ixravio.careaware.ibus.connection.message.MessageSubscriptionManager;
import com.ixravio.careaware.ibus.connection.request.RequestSubscription;
import com.ixravio.careaware.ibus.connection.request.RequestSubscriptionManager;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Represents a group of subscribers that share a delivery queue/topic subscription so that only one gets called.
 *
 */
public abstract class AbstractDeliveryPool {
    private static final I18N I18N = I18NFactory.createI18N(AbstractDeliveryPool.class);

    protected final IBusConnection connection;
    protected final String group;
    protected final String name;
    protected final ConnectionConfig.SubscriptionConfig config;

    /**
     * A map of the consolidated consumers for message subscriptions by their key. In consolidated mode, a single consumer
     * is configured with a delegating handler and the actual handler/subscription is just registered with this class
     * which then invokes the registered handlers.
     */
    protected final Map<AbstractSubscription.ChannelFilterKey, ConsolidatedConsumer<MessageSubscription>> consolidatedMsgConsumers
        = Collections.synchronizedMap(new LinkedHashMap<>(8));

    /**
     * A map of the consolidated consumers for request subscriptions by their key. In consolidated mode, a single consumer
     * is configured with a delegating handler and the actual handler/subscription is just registered with this class
     * which then invokes the registered handlers.
     */
    protected final Map<AbstractSubscription.ChannelFilterKey, ConsolidatedConsumer<RequestSubscription>> consolidatedReqConsumers
        = Collections.synchronizedMap(new LinkedHashMap<>(4));

    /**
     * Instantiates a new abstract delivery pool.
     *
     * @param connection the connection that constructed this pool
     * @param group the configuration group (set via {@link IBusConnection} properties)
     * @param name the name of this pool
     */
    protected AbstractDeliveryPool(IBusConnection connection, String group, String name) {
        this.connection = connection;
        this.group = group;
        this.name = name;
        // The subscription config is looked up once, by group and name, when the pool is built.
        this.config = connection.getConfig().subscription(group, name);
    }

    /**
     * @return the connection that constructed this pool
     */
    public IBusConnection getConnection() {
        return this.connection;
    }

    /**
     * @return the configuration group (set via {@link IBusConnection} properties)
     */
    public String getGroup() {
        return this.group;
    }

    /**
     * @return the name of this pool
     */
    public String getName() {
        return this.name;
    }

    /**
     * @return the configuration used for this pool
     */
    public ConnectionConfig.SubscriptionConfig getConfig() {
        return this.config;
    }

    /**
     * @return the number of subscribers in this group
     */
    public int getSize() {
        // Pool size comes from config, not from how many subscriptions are registered.
        return this.config.getPoolSize();
    }

    /**
     * Creates a new shared/non-shared manager
     *
     * @return a new manager
     * @throws IBusConnectionException if an error occurs creating the manager
     */
    public abstract MessageSubscriptionManager newMessageManager() throws IBusConnectionException;

    /**
     * Creates a new shared/non-shared manager
     *
     * @return a new manager
     * @throws IBusConnectionException if an error occurs creating the manager
     */
    public abstract RequestSubscriptionManager newRequestManager() throws IBusConnectionException;

    /**
     * Creates a consolidated consumer to track the specified subscription. If the manager is in shared mode this will
     * fail with exception.
     *
     * @param manager the manager managing the specified subscription
     * @param subscription the subscription for the consumer to track
     * @return a new consumer that tracks the specified subscription
     * @throws IBusConnectionException if an error occurs creating the subscription
     * @throws IllegalStateException If the manager is in shared mode
     * @throws UnsupportedOperationException If this consumer cannot be tracked independently
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <S extends AbstractSubscription> IBusConsumer<S> createConsolidatedConsumer(AbstractSubscriptionManager<S, ?, ?, ?> manager, S subscription)
            throws IBusConnectionException {
        // Checked before any consumer is looked up or created, so a shared manager never leaves a
        // map entry behind.
        if (manager.getMode().isShared()) {
            throw new IllegalStateException("Cannot use consolidated mode with shared subscriptions");
        }

        // Anything that is not a MessageSubscription takes the request path. By default that
        // throws UnsupportedOperationException unless createConsolidatedRequestConsumer is
        // overridden.
        return subscription instanceof MessageSubscription ?
                (IBusConsumer<S>)(IBusConsumer)this.createChildMessageConsumer((AbstractSubscriptionManager<MessageSubscription, ?, ?, ?>)(AbstractSubscriptionManager)manager, (MessageSubscription)subscription)
                : (IBusConsumer<S>)(IBusConsumer)this.createChildRequestConsumer((AbstractSubscriptionManager<RequestSubscription, ?, ?, ?>)(AbstractSubscriptionManager)manager, (RequestSubscription)subscription);
    }

    /**
     * An {@link IBusConsumer} implementation that just wraps a parent consumer and removes itself from the parent when
     * it is removed.
     */
    protected static class ChildConsumer<S extends AbstractSubscription> implements IBusConsumer<S> {
        private final ConsolidatedConsumer<S> parent;
        private final AbstractSubscriptionManager<S, ?, ?, ?> childMgr;
        private final S childSubscription;

        /**
         * Instantiates a new child consumer.
         *
         * @param parent the "parent" consumer that wraps an actual queue/topic consumer
         * @param childMgr the child manager that created this consumer
         * @param childSubscription the child subscription that should be removed when this consumer is removed
         */
        public ChildConsumer(ConsolidatedConsumer<S> parent, AbstractSubscriptionManager<S, ?, ?, ?> childMgr, S childSubscription) {
            super();
            this.parent = parent;
            this.childMgr = childMgr;
            this.childSubscription = childSubscription;
        }

        /**
         * A pointer to the subscription stored as a "child" of some other managed subscription.
         */
        @Override
        public S getSubscription() {
            return this.childSubscription;
        }

        @Override
        public boolean update(S subscription) throws IBusConnectionException {
            // Always false: a child never changes the shared consumer.
            return false;
        }

        /**
         * Removes the child subscription from the parent
         *
         * @param deregister whether or not to deregister if no consumers are left
         */
        @Override
        public void remove(boolean deregister) throws IBusConnectionException {
            // The parent drops this child's handler and removes the real consumer only once no
            // handlers remain. deregister matters only in that case.
            this.parent.removeSubscription(this.childMgr, this.childSubscription, deregister);
        }

        @Override
        public String getQueueName() {
            // All children of one parent report the same queue name.
            return this.parent.getQueueName();
        }
    }

    /**
     * Creates a child consumer.
     *
     * @param manager the manager managing the specified subscription
     * @param subscription the subscription to register
     * @return the iBus consumer for this subscription
     * @throws IBusConnectionException if an error occurs creating the subscription
     */
    protected IBusConsumer<MessageSubscription> createChildMessageConsumer(AbstractSubscriptionManager<MessageSubscription, ?, ?, ?> manager, MessageSubscription subscription)
            throws IBusConnectionException {
        // Finds or creates the shared consumer first, then registers this subscription's handler
        // with it.
        synchronized (this.consolidatedMsgConsumers) {
            return this.getConsolidatedMessageConsumer(manager, subscription).addSubscription(manager, subscription);
        }
    }

    /**
     * Creates a child consumer.
     *
     * @param manager the manager managing the specified subscription
     * @param subscription the subscription to register
     * @return the iBus consumer for this subscription
     * @throws IBusConnectionException if an error occurs creating the subscription
     */
    protected IBusConsumer<RequestSubscription> createChildRequestConsumer(AbstractSubscriptionManager<RequestSubscription, ?, ?, ?> manager, RequestSubscription subscription)
            throws IBusConnectionException {
        return this.getConsolidatedRequestConsumer(manager, subscription).addSubscription(manager, subscription);
    }

    /**
     * Gets or creates a consolidated consumer for message subscriptions (will be in shared or non-shared mode
     * as configured by the manager). A key is determined from the subscription - if any subscription matching that key
     * already exists it shares the same queue/topic and simply adds its subscription to it.
     * @param manager the manager for the specified subscription
     * @param initialSubscription the subscription
     * @return the consolidated consumer
     * @throws IBusConnectionException if an error occurs obtaining or creating the consumer
     */
    protected ConsolidatedConsumer<MessageSubscription> getConsolidatedMessageConsumer(AbstractSubscriptionManager<MessageSubscription, ?, ?, ?> manager, MessageSubscription initialSubscription)
            throws IBusConnectionException {
        final AbstractSubscription.ChannelFilterKey key = new AbstractSubscription.ChannelFilterKey(initialSubscription);
        // Locks the synchronized map itself, the same lock its own methods use, so the lookup and
        // put happen as one step. The consumer is also created under this lock, so other lookups
        // wait. If creation throws, nothing is stored.
        synchronized (this.consolidatedMsgConsumers) {
            ConsolidatedConsumer<MessageSubscription> consolidatedConsumer = this.consolidatedMsgConsumers.get(key);
            // Subscriptions that yield equal ChannelFilterKeys share one consumer.
            if (consolidatedConsumer == null) {
                consolidatedConsumer = this.createConsolidatedMessageConsumer(manager, key);
                this.consolidatedMsgConsumers.put(key, consolidatedConsumer);
            }
            return consolidatedConsumer;
        }
    }

    /**
     * Gets or creates a consolidated consumer for request subscriptions (will be in shared or non-shared mode
     * as configured by the manager). A key is determined from the subscription - if any subscription matching that key
     * already exists it shares the same queue/topic and simply adds its subscription to it.
     *
     * Note that "consolidated" request consumers are not yet supported.
     * @param manager the manager for the specified subscription
     * @param initialSubscription the subscription
     * @return the consolidated consumer
     * @throws IBusConnectionException if an error occurs obtaining or creating the consumer
     */
    protected ConsolidatedConsumer<RequestSubscription> getConsolidatedRequestConsumer(AbstractSubscriptionManager<RequestSubscription, ?, ?, ?> manager, RequestSubscription initialSubscription)
            throws IBusConnectionException {
        final AbstractSubscription.ChannelFilterKey key = new AbstractSubscription.ChannelFilterKey(initialSubscription);
        synchronized (this.consolidatedReqConsumers) {
            ConsolidatedConsumer<RequestSubscription> consolidatedConsumer = this.consolidatedReqConsumers.get(key);
            if (consolidatedConsumer == null) {
                consolidatedConsumer = this.createConsolidatedRequestConsumer(manager, key);
                this.consolidatedReqConsumers.put(key, consolidatedConsumer);
            }
            return consolidatedConsumer;
        }
    }

    /**
     * Creates a new consolidated consumer for message subscriptions (will be in shared or non-shared mode
     * as configured by the manager). The channels and filters specified in the key should be used when creating the
     * consumer.
     * @param manager the manager that created or is refreshing the specified key
     * @param key the key that can be used to create/recreate the delegating message consumer
     * @return the consolidated consumer
     * @throws IBusConnectionException if an error occurs obtaining or creating the consumer
     */
    protected ConsolidatedConsumer<MessageSubscription> createConsolidatedMessageConsumer(AbstractSubscriptionManager<MessageSubscription, ?, ?, ?> manager, AbstractSubscription.ChannelFilterKey key)
            throws IBusConnectionException {
        return new ConsolidatedMessageConsumer(manager, key);
    }

    /**
     * Creates a new consolidated consumer for request subscriptions (will be in shared or non-shared mode
     * as configured by the manager). The channels and filters specified in the key should be used when creating the
     * consumer.
     *
     * Note that "consolidated" request consumers are not yet supported.
     * @param manager the manager that created or is refreshing the specified key
     * @param key the key that can be used to create/recreate the delegating request consumer
     * @return the consolidated consumer
     * @throws IBusConnectionException if an error occurs obtaining or creating the consumer
     */
    protected ConsolidatedConsumer<RequestSubscription> createConsolidatedRequestConsumer(AbstractSubscriptionManager<RequestSubscription, ?, ?, ?> manager, AbstractSubscription.ChannelFilterKey key)
            throws IBusConnectionException {
        // Consolidated request consumers are refused unless a subclass overrides this.
        throw new UnsupportedOperationException("Consolidated mode is not supported for RequestSubscription");
    }

    /**
     * A message consumer handling a consolidated mode consumer.
     */
    protected class ConsolidatedMessageConsumer implements ConsolidatedConsumer<MessageSubscription> {
        private final AbstractSubscription.ChannelFilterKey key;
        private final IBusConsumer<MessageSubscription> consumer;
        /**
         * A Set, so two subscriptions with the same handler object register it once and get one
         * dispatch per message. Removing either subscription removes the handler for both.
         */
        private final Set<MessageHandler> handlers = Collections.synchronizedSet(new LinkedHashSet<>());

        /**
         * Essentially a copy constructor that copies the channels/filters in the key to a new subscription.
         *
         * @param manager the manager responsible for creating the consumer
         * @param key the key defining the channels/filters
         * @throws IBusConnectionException if an error occurs obtaining or creating the consumer
         */
        protected ConsolidatedMessageConsumer(AbstractSubscriptionManager<MessageSubscription, ?, ?, ?> manager, AbstractSubscription.ChannelFilterKey key)
                throws IBusConnectionException {
            super();
            this.key = key;
            // The real subscription uses the key's channels and filters and a handler that
            // dispatches to whatever handlers are registered at delivery time.
            final MessageSubscription subscription = new MessageSubscription.Builder(new DelegatingMessageHandler() {

                @Override
                protected Set<MessageHandler> getHandlers(IBusMessage message) {
                    // The message is not used for selection; every registered handler receives
                    // every message.
                    return IBusUtils.safeCopy(ConsolidatedMessageConsumer.this.handlers);
                }

                @Override
                protected Set<MessageHandler> getAllHandlers() {
                    return IBusUtils.safeCopy(ConsolidatedMessageConsumer.this.handlers);
                }
            }).channels(key.getChannels()).filters(key.getFilters()).build();

            // The real consumer is created here. If this throws, no consolidated consumer exists
            // and the pool map stays unchanged.
            this.consumer = manager.createConsumer(subscription);
        }

        @Override
        public IBusConsumer<MessageSubscription> addSubscription(AbstractSubscriptionManager<MessageSubscription, ?, ?, ?> manager, MessageSubscription childSubscription)
                throws IBusConnectionException {
            this.handlers.add(childSubscription.getHandler());
            return new ChildConsumer<>(this, manager, childSubscription);
        }

        @Override
        public void removeSubscription(AbstractSubscriptionManager<MessageSubscription, ?, ?, ?> manager, MessageSubscription childSubscription, boolean deregister)
                throws IBusConnectionException {
            // Lock order is the pool map, then the handler set. Keep this order wherever both are
            // held.
            synchronized (AbstractDeliveryPool.this.consolidatedMsgConsumers) {
                boolean removeConsumer = false;
                synchronized (this.handlers) {
                    this.handlers.remove(childSubscription.getHandler());
                    // Emptiness is read under the same lock as the removal, so it reflects this
                    // removal.
                    removeConsumer = this.handlers.isEmpty();
                }
                if (removeConsumer) {
                    try {
                        // Runs only when the last handler has gone. The key is removed in finally
                        // so a failed removal cannot leave a stale consumer in the map.
                        this.remove(deregister);
                    } finally {
                        // Always remove the key, even if removing the consumer fails.
                        AbstractDeliveryPool.this.consolidatedMsgConsumers.remove(this.key);
                    }
                }
            }
        }

        @Override
        public MessageSubscription getSubscription() {
            return this.consumer.getSubscription();
        }

        @Override
        public boolean update(MessageSubscription subscription) throws IBusConnectionException {
            // Always false: the consolidated consumer's channels and filters are fixed by its key.
            return false;
        }

        @Override
        public void remove(boolean deregister) throws IBusConnectionException {
            this.consumer.remove(deregister);
        }

        @Override
        public String getQueueName() {
            return this.consumer.getQueueName();
        }
    }

    /**
     * A delegating message handler that looks up the handlers for a queue/topic and invokes each one.
     */
    protected static abstract class DelegatingMessageHandler implements MessageHandler {
        /**
         * Looks up the handlers for the message and then invokes each handler.
         *
         * @param message the message being handled
         */
        @Override
        public void onMessage(IBusMessage message) {
            final Set<MessageHandler> handlers = this.getHandlers(message);
            // With no handlers the message is logged and dropped, and no exception reaches the
            // caller.
            if (IBusUtils.isEmpty(handlers)) {
                I18N.log("log.noMsgHandlers", "Received message={0} but there are no consolidated handlers registered for it.", message);
                return;
            }

            // Each handler runs in its own try, so one failure does not stop the rest. Exceptions
            // are only logged, so a failure action from an IBusHandlerException is not acted on
            // here.
            handlers.forEach(handler -> {
                try {
                    I18N.trace("Dispatching received message to consolidated handler={0}", handler);
                    handler.onMessage(message);
                    I18N.trace("Done dispatching message to consolidated handler={0}", handler);
                } catch (Exception e) {
                    I18N.error("error.onMessage",
                            "Error occurred handling {0} with handler={1}. This is a consolidated subscription so redelivery is not supported.",
                            e, message, handler);
                }
            });
        }

        /**
         * Looks up the handlers for the specified message.
         *
         * @param message the message being received
         * @return the handlers registered to receive this message
         */
        protected abstract Set<MessageHandler> getHandlers(IBusMessage message);

        /**
         * @return all handlers (presumably a copy) for logging or string inspection
         */
        protected abstract Set<MessageHandler> getAllHandlers();

        @Override
        public String toString() {
            // Lists the handlers through getAllHandlers.
            return "DelegatingMessageHandler[handlers=" + this.getAllHandlers() + "]";
        }
    }

    /**
     * Defines methods used to manage child consumers.
     *
     */
    public interface ConsolidatedConsumer<S extends AbstractSubscription> extends IBusConsumer<S> {

        /**
         * Adds a subscription to the consolidated consumer with the specified key.
         *
         * @param manager the subscription manager managing the subscription
         * @param childSubscription the child subscription to register to the consolidated consumer
         * @return the child consumer
         * @throws IBusConnectionException if an error occurs trying to register the subscription w/ this consumer
         */
        IBusConsumer<S> addSubscription(AbstractSubscriptionManager<S, ?, ?, ?> manager, S childSubscription)
                throws IBusConnectionException;

        /**
         * Removes the specified subscription (just removes it from the handlers).
         *
         * @param manager the subscription manager managing the subscription
         * @param childSubscription the subscription to remove
         * @param deregister whether or not to deregister this queue/topic if no consumers are left
         * @throws IBusConnectionException if an error occurs trying to remove the consumer
         */
        void removeSubscription(AbstractSubscriptionManager<S, ?, ?, ?> manager, S childSubscription, boolean deregister)
                throws IBusConnectionException;
    }
}
