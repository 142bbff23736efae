package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.connection.ConnectionConfig;
import com.ixravio.careaware.ibus.connection.IBusConnection;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.message.FutureAck;
import com.ixravio.careaware.ibus.connection.message.IBusMessage;
import com.ixravio.careaware.ibus.connection.message.MessageHandler;
import com.ixravio.careaware.ibus.connection.message.MessageSubscription;
import com.ixravio.careaware.ibus.connection.message.MessageSubscriptionManager;
import com.ixravio.careaware.ibus.connection.request.RequestHandler;
import com.ixravio.careaware.ibus.connection.request.RequestSubscription;
import com.ixravio.careaware.ibus.connection.request.RequestSubscriptionManager;
import com.ixravio.careaware.ibus.connection.state.ConnectionState;
import com.ixravio.careaware.ibus.connection.state.DowntimeConnectionStateListener;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.tenant.TenantContext;
import com.ixravio.careaware.ibus.data.transaction.DataTransaction;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles re-establishing a connection and forwarding persisted messages.
 * <p>
 * This class is expected to be run in a background thread.
 */
public class DowntimeReconnect implements Runnable {
    private static final I18N I18N = I18NFactory.createI18N(DowntimeReconnect.class);

    private final AbstractIBusConnection connection;
    private final ObjectLoader loader;
    private final PersistedMessageStore messageStore;
    private final long reconnectInterval;

    /**
     * Notify down-time listeners that the connection is up again. Each listener is removed once notified.
     */
    public static void notifyDowntimeListener(IBusConnection connection) {
        // The catch keeps one failing listener from escaping, but the listeners after it are then
        // not notified in this call.
        try {
            ConnectionConfig.DowntimeConfig config = connection.getConfig().downtime();
            // Each listener is removed right after its notification, so it fires once per
            // recovery.
            for (DowntimeConnectionStateListener listener : config.getListeners()) {
                listener.onUptimeConnection();
                // consume the listener as we notify
                config.removeListener(listener);
            }
        } catch (Exception e) {
            I18N.error("error.notifyDowntimeListener", "Failed to notify downtime listeners for connection={0}", e,
                connection);
        }
    }

    /**
     * @param connection
     *     The connection to use while in downtime. It enters downtime with the persisted message store.
     * @param parentLoader
     *     The object loader to use. A child loader is created for the persisted message store.
     * @throws Exception
     */
    public DowntimeReconnect(final AbstractIBusConnection connection, final ObjectLoader parentLoader)
            throws Exception {
        this.connection = connection;
        // The child loader carries the store location binding without changing the parent loader.
        this.loader = parentLoader.newLoader();
        this.loader.bindToName("persistedMessageStoreLocation", "DowntimeReconnect");
        this.messageStore = this.loader.get(PersistedMessageStore.class);

        // Enter down time
        connection.enterDowntime(this.messageStore);

        // Defaults to 10000 ms between reconnect attempts.
        this.reconnectInterval = connection.getConfig().advanced().get("ibus.connection.downtime.millis", 10000L);
    }

    @Override
    public void run() {
        try {
            boolean connected = false;
            // Keep trying to connect while the connection is in the connecting state
            while (keepRunning()) {
                try {
                    // Reload the config so the bus picks up the latest configuration
                    this.connection.getConfig().advanced().reload();

                    // A successful connect leaves the retry loop through the break below.
                    this.connection.connect();

                    // Break if we reach this point (connected successfully)
                    connected = true;
                    break;
                } catch (Exception e) {
                    // Failed attempts are only traced, then retried after the interval.
                    I18N.trace("Failed reconnecting", e);
                }

                // Wait before the next attempt, unless shutting down
                synchronized (this) {
                    // The state is rechecked under the monitor so no wait starts after it has left
                    // CONNECTING. A notify on this object ends the wait early.
                    if (keepRunning()) {
                        this.wait(this.reconnectInterval);
                    }
                }
            }
            // Stop here when the state left CONNECTING without a successful connect.
            if (!connected) {
                return;
            }
            I18N.log("log.mainConnSuccess",
                "Successfully established connection to env={0}. Forwarding persisted messages while in downtime.",
                this.connection.getEnvironment());

            // The backlog is drained before listeners hear the connection is up. The second pass
            // below picks up anything stored meanwhile.
            forwardAllMessages();

            I18N.log("log.forwardFinish",
                "Finished forwarding persisted messages while in downtime. Notifying users that the connection is now up.");
            notifyDowntimeListener(this.connection);

            // Forward messages that arrived while the listeners were being notified
            forwardAllMessages();

        } catch (Exception e) {
            I18N.error("error.thread.unexpected",
                "Unexpected error occurred in the downtime background connect thread.", e);
        } finally {
            // Release the message store for the object loader, no longer needed
            this.loader.release(this.messageStore);
        }
    }

    private boolean keepRunning() {
        // Only CONNECTING keeps retrying. Any other state ends the loop.
        return this.connection.getState() == ConnectionState.CONNECTING;
    }

    /** Forward any persisted messages in batches over the connection. */
    private boolean forwardAllMessages() {
        // The tenant is saved because the loop switches it per message. The finally block restores
        // it even on failure.
        final String prevTnt = TenantContext.getKey();

        try {
            I18N.log("log.forward", "Forwarding {0} downtime persisted messages for env={1} with connection={2}",
                this.messageStore.size(), this.connection.getEnvironment(), this.connection.getClass().getSimpleName());

            // Defaults to 500 messages per transaction.
            final int batchSize = this.connection.getConfig().advanced().get(
                "ibus.connection.persist.forward.batch", 500);
            // Defaults to 2000. The pause fires only when the running count lands exactly on a
            // multiple. With a batch of 300, that first happens at 6000.
            final int maxCount = this.connection.getConfig().advanced().get("ibus.connection.persist.forward.max",
                2000);

            List<IBusMessage> msgs;
            int count = 0;
            do {
                // Could get quite large, log progress and pause every maxCount messages
                if (count > 0 && count % maxCount == 0) {
                    // This logs progress, then pauses 5000 ms between chunks of a long backlog.
                    I18N.log("log.forwardCount",
                        "Forwarding downtime persisted messages is in progress... {0} messages forwarded so far.", count);
                    IBusUtils.sleep(5000);
                }

                // Forward messages in batch units within transactions
                DataTransaction.begin(this.loader);
                // Each batch is removed and sent within one transaction.
                try {
                    // Remove the next batch of messages
                    msgs = this.messageStore.removeMessages(batchSize);

                    // Forward the messages by sending over the normal connection, and getting the acks
                    List<FutureAck> futures = new ArrayList<>(msgs.size());
                    for (IBusMessage msg : msgs) {
                        // Set the tenant context to the message tenant
                        TenantContext.Advanced.setKey(msg.getTenantKey());
                        futures.add(this.connection.publishAsync(msg));
                    }

                    // Need to cause an exception before committing!
                    for (FutureAck future : futures) {
                        // If an await throws, commit is skipped, end() runs without it, and the
                        // outer catch stops all forwarding.
                        future.await();
                    }

                    // Commit the removed messages
                    DataTransaction.commit();

                    // Count the message ack, sent successfully
                    count += msgs.size();
                } finally {
                    // Rollback or nothing to commit
                    DataTransaction.end();
                }
            } while (!msgs.isEmpty());

            // Cleanup runs only after an empty batch shows the store is drained.
            this.messageStore.cleanup();

            I18N.log("log.forwardEnd", "Completed forwarding {0} persisted messages on up-time bus connection={1}.",
                count, this.connection.getClass().getSimpleName());
            return true;
        } catch (Exception e) {
            I18N.error("error.forward", "Error forwarding downtime stored messages with up-time bus connection={0}.", e,
                this.connection.getClass().getSimpleName());
            // run ignores this result and carries on with notification.
            return false;
        } finally {
            // Restore previous tenant context
            TenantContext.Advanced.setKey(prevTnt);
        }
    }

    /**
     * This pool's managers accept no subscriptions: every call returns false and no consumer is
     * created.
     */
    static class DowntimeConsumerDeliveryPool extends AbstractDeliveryPool {
        DowntimeConsumerDeliveryPool(final AbstractIBusConnection connection, final String defaultMode,
                                     final String pooledMode) {
            super(connection, defaultMode, pooledMode);
        }

        @Override
        public MessageSubscriptionManager newMessageManager() {
            return new DowntimeMessageSubscriptionManager(this);
        }

        @Override
        public RequestSubscriptionManager newRequestManager() {
            return new DowntimeRequestSubscriptionManager(this);
        }
    }

    static class DowntimeMessageSubscriptionManager extends
            AbstractMessageSubscriptionManager<DowntimeConsumerDeliveryPool> {

        private DowntimeMessageSubscriptionManager(final DowntimeConsumerDeliveryPool pool) {
            super(pool);
        }

        @Override
        public boolean register(final MessageHandler handler, final MessageSubscription subscription) throws IBusConnectionException {
            // Subscription changes are refused while in downtime.
            return false;
        }

        @Override
        public boolean replaceAll(final MessageHandler handler, final MessageSubscription subscription)
                throws IBusConnectionException {
            return false;
        }

        @Override
        public boolean deregister(final MessageHandler handler, final MessageSubscription subscription)
                throws IBusConnectionException {
            return false;
        }

        @Override
        public boolean deregisterHandler(final MessageHandler handler) throws IBusConnectionException {
            return false;
        }

        @Override
        public boolean deregisterAll() throws IBusConnectionException {
            return false;
        }

        @Override
        public boolean detachHandler(MessageHandler handler) throws IBusConnectionException {
            return false;
        }

        @Override
        public boolean detachAll() throws IBusConnectionException {
            return false;
        }

        @Override
        protected IBusConsumer<MessageSubscription> createConsumer(final MessageSubscription messageSubscription)
                throws IBusConnectionException {
            // No consumer exists while in downtime.
            return null;
        }
    }

    static class DowntimeRequestSubscriptionManager extends
            AbstractRequestSubscriptionManager<DowntimeConsumerDeliveryPool> {

        private DowntimeRequestSubscriptionManager(final DowntimeConsumerDeliveryPool pool) {
            super(pool);
        }

        @Override
        public boolean register(final RequestHandler handler, final RequestSubscription subscription) throws IBusConnectionException {
            return false;
        }

        @Override
        public boolean replaceAll(final RequestHandler handler, final RequestSubscription subscription)
                throws IBusConnectionException {
            return false;
        }

        @Override
        public boolean deregister(final RequestHandler handler, final RequestSubscription subscription)
                throws IBusConnectionException {
            return false;
        }

        @Override
        public boolean deregisterHandler(final RequestHandler handler) throws IBusConnectionException {
            return false;
        }

        @Override
        public boolean deregisterAll() throws IBusConnectionException {
            return false;
        }

        @Override
        public boolean detachHandler(RequestHandler handler) throws IBusConnectionException {
            return false;
        }

        @Override
        public boolean detachAll() throws IBusConnectionException {
            return false;
        }

        @Override
        protected IBusConsumer<RequestSubscription> createConsumer(final RequestSubscription requestSubscription) throws IBusConnectionException {
            return null;
        }
    }
}
