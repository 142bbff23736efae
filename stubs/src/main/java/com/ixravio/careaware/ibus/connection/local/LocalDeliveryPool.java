// Stand-in for the maker's bus client transport: the delivery pool, subscription managers and consumers of
// LocalIBusConnection. Each consumer is one broker subscription handled by its own threads (pool size
// "ibus.connection.subscribe.pool.size[.<group>.<name>]").
package com.ixravio.careaware.ibus.connection.local;

import com.ixravio.careaware.ibus.connection.SubscriptionMode;
import com.ixravio.careaware.ibus.connection.exception.FailureAction;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.exception.IBusHandlerException;
import com.ixravio.careaware.ibus.connection.impl.AbstractDeliveryPool;
import com.ixravio.careaware.ibus.connection.impl.AbstractIBusConsumer;
import com.ixravio.careaware.ibus.connection.impl.AbstractMessageSubscriptionManager;
import com.ixravio.careaware.ibus.connection.impl.AbstractRequestSubscriptionManager;
import com.ixravio.careaware.ibus.connection.impl.AbstractSubscription;
import com.ixravio.careaware.ibus.connection.impl.AbstractSubscriptionManager;
import com.ixravio.careaware.ibus.connection.impl.IBusConsumer;
import com.ixravio.careaware.ibus.connection.impl.IBusPayload;
import com.ixravio.careaware.ibus.connection.message.IBusMessage;
import com.ixravio.careaware.ibus.connection.message.MessageSubscription;
import com.ixravio.careaware.ibus.connection.message.MessageSubscriptionManager;
import com.ixravio.careaware.ibus.connection.request.IBusRequest;
import com.ixravio.careaware.ibus.connection.request.RequestSubscription;
import com.ixravio.careaware.ibus.connection.request.RequestSubscriptionManager;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

final class LocalDeliveryPool extends AbstractDeliveryPool {
    private static final I18N I18N = I18NFactory.createI18N(LocalDeliveryPool.class);

    LocalDeliveryPool(LocalIBusConnection connection, String group, String name) {
        super(connection, group, name);
    }

    @Override
    public MessageSubscriptionManager newMessageManager() {
        return new MessageManager(this);
    }

    @Override
    public RequestSubscriptionManager newRequestManager() {
        return new RequestManager(this);
    }

    static final class MessageManager extends AbstractMessageSubscriptionManager<LocalDeliveryPool> {
        MessageManager(LocalDeliveryPool pool) {
            super(pool);
            // a ConsolidateMode with consolidated handlers shares one consumer per channels and filters
            supportConsolidatedHandlers(true);
        }

        @Override
        protected IBusConsumer<MessageSubscription> createConsumer(MessageSubscription subscription)
                throws IBusConnectionException {
            return new MessageConsumer(this, subscription).start();
        }
    }

    static final class RequestManager extends AbstractRequestSubscriptionManager<LocalDeliveryPool> {
        RequestManager(LocalDeliveryPool pool) {
            super(pool);
        }

        @Override
        protected IBusConsumer<RequestSubscription> createConsumer(RequestSubscription subscription)
                throws IBusConnectionException {
            return new RequestConsumer(this, subscription).start();
        }
    }

    /** One broker subscription; deliveries run on its own threads. */
    abstract static class Consumer<S extends AbstractSubscription, M extends AbstractSubscriptionManager<S, ?, ?, ?>>
            extends AbstractIBusConsumer<S, M> {
        private final char kind;
        private final long id;
        final LocalIBusConnection connection;
        private final CompletableFuture<Void> subscribed = new CompletableFuture<>();
        ExecutorService executor;

        Consumer(M manager, S subscription, char kind) {
            super(manager, subscription);
            this.kind = kind;
            this.connection = (LocalIBusConnection) manager.getConnection();
            this.id = connection.nextId();
        }

        Consumer<S, M> start() throws IBusConnectionException {
            register();
            return this;
        }

        @Override
        protected void register() throws IBusConnectionException {
            executor = Executors.newFixedThreadPool(manager.getDeliveryPool().getSize(),
                    IBusUtils.daemonThreadFactory("LocalIBusConnection consumer " + subscription.getChannels()));
            final SubscriptionMode mode = manager.getMode();
            final Frame frame = new Frame(Frame.SUBSCRIBE);
            frame.id = id;
            frame.text = String.valueOf(kind);
            frame.group = mode.isShared() ? mode.getSubscriptionName() : null;
            frame.channels = new ArrayList<>(subscription.getChannels());
            frame.filters = new HashMap<>();
            for (Map.Entry<String, Set<String>> filter : subscription.getFilters().entrySet()) {
                frame.filters.put(filter.getKey(), new LinkedHashSet<>(filter.getValue()));
            }
            connection.consumers.put(id, this);
            connection.send(frame);
            // wait until the broker has it: what is published next reaches this subscription
            try {
                subscribed.get(connection.getConfig().getConnectTimeout(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                throw new IBusConnectionException(I18N.translate("error.subscribe",
                        "The local broker did not confirm subscription={0}", subscription), e);
            }
        }

        @Override
        public boolean update(S subscription) {
            return false;
        }

        @Override
        public void remove(boolean bye) throws IBusConnectionException {
            stop();
            final Frame frame = new Frame(Frame.UNSUBSCRIBE);
            frame.id = id;
            connection.send(frame);
        }

        void stop() {
            connection.consumers.remove(id);
            executor.shutdown();
        }

        void deliver(Frame frame) {
            if (frame.type == Frame.SUBSCRIBE) {
                subscribed.complete(null);
            } else {
                run(() -> handle(frame));
            }
        }

        void run(Runnable task) {
            try {
                executor.execute(task);
            } catch (RejectedExecutionException e) {
                I18N.trace("Consumer {0} was removed, dropping a delivery", e, subscription);
            }
        }

        abstract void handle(Frame frame);
    }

    /** Calls the handler and acts on the failure action: redelivery after the manager's delay, else drop. */
    static final class MessageConsumer extends Consumer<MessageSubscription, MessageManager> {
        MessageConsumer(MessageManager manager, MessageSubscription subscription) {
            super(manager, subscription, Frame.PUBLISH);
        }

        @Override
        void handle(Frame frame) {
            handle(new IBusMessage.Builder(frame.channels) {
            }.payload(frame.bytes, frame.props.get(IBusPayload.ENCODING)).addProperties(frame.props).build());
        }

        private void handle(IBusMessage message) {
            final FailureAction action = manager.handleMessage(subscription.getHandler(), message);
            if (action instanceof FailureAction.RedeliverAction) {
                final int count = message.getDeliveryCount();
                final IBusMessage again = message.copy()
                        .property(IBusPayload.DELIVERY_COUNT, String.valueOf(count + 1)).build();
                connection.schedule(() -> run(() -> handle(again)),
                        manager.getRedeliveryDelayHandler().getDelayMillis(count));
            }
        }
    }

    /** Answers through the broker to the requester's connection, or forwards the request. */
    static final class RequestConsumer extends Consumer<RequestSubscription, RequestManager> {
        RequestConsumer(RequestManager manager, RequestSubscription subscription) {
            super(manager, subscription, Frame.REQUEST);
        }

        @Override
        void handle(Frame frame) {
            final IBusRequest request = new IBusRequest.Builder(frame.channels.get(0),
                    frame.props.get(IBusRequest.TRANSACTION_NAME)) {
            }.payload(frame.bytes, frame.props.get(IBusPayload.ENCODING)).addProperties(frame.props).build();
            try {
                try {
                    connection.sendReply(request, manager.handleRequest(subscription.getHandler(), request));
                } catch (IBusHandlerException e) {
                    final FailureAction.ForwardAction forward = (FailureAction.ForwardAction) e.getFailureAction();
                    connection.sendRequest(request.copy().channel(forward.getChannel())
                            .transactionName(forward.getTransaction()).build());
                }
            } catch (IBusConnectionException e) {
                I18N.error("error.reply", "Failed answering request={0}", e, request);
            }
        }
    }
}
