/*
 * Dispatches one bus message to its MessageHandler inside a DataTransaction and turns the outcome
 * into a FailureAction. Null means success; otherwise the result is discard, reject or redeliver.
 * The constructor reads the redelivery limits and delay policy from the connection's advanced
 * config, and the fluent setters can replace them later. When the handler fails, handleMessage
 * checks the message's IBUS_DELIVERY_COUNT and IBUS_SEND_TS properties against those limits. It
 * then either asks for redelivery or rejects the message, and a rejection is reported to the
 * optional reject handler.
 */
package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.connection.exception.FailureAction;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.exception.IBusHandlerException;
import com.ixravio.careaware.ibus.connection.message.IBusMessage;
import com.ixravio.careaware.ibus.connection.message.MessageHandler;
import com.ixravio.careaware.ibus.connection.message.MessageRejectHandler;
import com.ixravio.careaware.ibus.connection.message.MessageSubscription;
import com.ixravio.careaware.ibus.connection.message.MessageSubscriptionManager;
import com.ixravio.careaware.ibus.connection.message.RedeliveryDelayHandler;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.annotation.NewRelicTrace;
import com.ixravio.careaware.ibus.core.tenant.TenantContext;
import com.ixravio.careaware.ibus.data.transaction.DataTransaction;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The {@link AbstractMessageSubscriptionManager} coordinates the {@link MessageHandler}s.
 *
 * @param <P> The type of delivery pooling strategy used to maintain {@link DeliveryLoader}s.
 */
@SuppressWarnings("checkstyle:methodcount")
public abstract class AbstractMessageSubscriptionManager<P extends AbstractDeliveryPool>
        extends
        AbstractSubscriptionManager<MessageSubscription, MessageHandler, P, AbstractMessageSubscriptionManager<P>>
        implements MessageSubscriptionManager {
    private static final I18N I18N = I18NFactory.createI18N(AbstractMessageSubscriptionManager.class);
    /**
     * Boolean.getBoolean is true only when the system property is set to "true", so per-message
     * timing is off unless enabled. It is read once at class load.
     */
    private static final boolean ENABLE_RTMS_TIMER = Boolean.getBoolean("ibus.connection.measurement.message");

    /**
     * Compared against the IBUS_DELIVERY_COUNT property in handleMessage. It defaults to 1 from
     * the advanced config, which allows one redelivery.
     */
    private long maxRedeliveryCount;
    /**
     * Window in milliseconds counted from the message's IBUS_SEND_TS. Zero, the config default,
     * turns the time check off.
     */
    private long maxRedeliveryTime;
    /**
     * May stay null, in which case rejections are only logged.
     */
    private MessageRejectHandler rejectHandler;
    private RedeliveryDelayHandler redeliveryDelayHandler;

    public AbstractMessageSubscriptionManager(P deliveryPool) {
        super(deliveryPool);

        maxRedeliveryCount =
                deliveryPool.getConnection().getConfig().advanced().get("ibus.connection.subscribe.redeliver.max", 1);
        maxRedeliveryTime =
                deliveryPool.getConnection().getConfig().advanced().get("ibus.connection.subscribe.redeliver.millis", 0);
        // A blank value keeps the default backoff policy. A comma list gives a backoff sequence,
        // and a single number gives a fixed delay in milliseconds.
        String delayString =
                deliveryPool.getConnection().getConfig().advanced().get("ibus.connection.subscribe.redeliver.delay.millis");
        try {
            if (IBusUtils.isBlank(delayString)) {
                redeliveryDelayHandler(new RedeliveryDelayHandler.BackoffRedeliveryDelayHandler());
            } else {
                // For example, "100,500,2000" becomes the sequence [100, 500, 2000]. Entries are
                // not trimmed, so "100, 500" makes Long.valueOf throw and lands in the catch
                // below.
                if (delayString.contains(",")) {
                    List<Long> sequence = new ArrayList<>();
                    for (String delay : delayString.split(",")) {
                        sequence.add(Long.valueOf(delay));
                    }
                    redeliveryDelayHandler(new RedeliveryDelayHandler.BackoffRedeliveryDelayHandler(sequence));
                } else {
                    // For example, "250" gives a fixed 250 ms delay.
                    redeliveryDelayHandler(new RedeliveryDelayHandler.BasicRedeliveryDelayHandler(Long.valueOf(delayString),
                                                                           TimeUnit.MILLISECONDS));
                }
            }
        } catch (Exception e) {
            // Any parse failure is logged and the default backoff handler is used, so construction
            // never leaves the delay handler unset.
            I18N.error("error.parseDelayString",
                       "Error parsing redelivery delay property={0}. Using default delay.",
                       e,
                       delayString);
            redeliveryDelayHandler(new RedeliveryDelayHandler.BackoffRedeliveryDelayHandler());
        }
    }

    @Override
    public long getMaxRedeliveryCount() {
        return maxRedeliveryCount;
    }

    @Override
    public long getMaxRedeliveryTime() {
        return maxRedeliveryTime;
    }

    @Override
    public RedeliveryDelayHandler getRedeliveryDelayHandler() {
        return redeliveryDelayHandler;
    }

    @Override
    public MessageRejectHandler getRejectHandler() {
        return rejectHandler;
    }

    @Override
    public AbstractMessageSubscriptionManager<P> maxRedeliveryCount(long maxRedeliveryCount) {
        // Each setter passes tenantKey to TenantContext.checkTenant before it changes any state.
        TenantContext.checkTenant(tenantKey);
        this.maxRedeliveryCount = maxRedeliveryCount;
        return this;
    }

    @Override
    public AbstractMessageSubscriptionManager<P> maxRedeliveryTime(long duration, TimeUnit unit) {
        TenantContext.checkTenant(tenantKey);
        // Stored in milliseconds; for example, 30 SECONDS becomes 30000.
        this.maxRedeliveryTime = unit.toMillis(duration);
        return this;
    }

    @Override
    public AbstractMessageSubscriptionManager<P> rejectHandler(MessageRejectHandler rejectHandler) {
        TenantContext.checkTenant(tenantKey);
        this.rejectHandler = rejectHandler;
        return this;
    }

    @Override
    @Deprecated
    public AbstractMessageSubscriptionManager<P> redeliveryDelay(long duration, TimeUnit unit) {
        TenantContext.checkTenant(tenantKey);
        // Replaces any configured backoff with a fixed delay, converted to milliseconds first.
        this.redeliveryDelayHandler = new RedeliveryDelayHandler.BasicRedeliveryDelayHandler(unit.toMillis(duration));
        return this;
    }

    @Override
    public MessageSubscriptionManager redeliveryDelayHandler(RedeliveryDelayHandler redeliveryDelayHandler) {
        TenantContext.checkTenant(tenantKey);
        // Rejecting null, together with the constructor always setting a handler, keeps
        // getRedeliveryDelayHandler non-null.
        if (redeliveryDelayHandler == null) {
            throw new NullPointerException();
        }
        this.redeliveryDelayHandler = redeliveryDelayHandler;
        return this;
    }

    @Override
    public boolean register(MessageSubscription subscription) throws IBusConnectionException {
        // Unwraps the handler from the subscription so the generic superclass method can key on
        // both.
        return register(subscription.getHandler(), subscription);
    }

    @Override
    public boolean replaceAll(MessageSubscription subscription) throws IBusConnectionException {
        return replaceAll(subscription.getHandler(), subscription);
    }

    @Override
    public boolean deregister(MessageSubscription subscription) throws IBusConnectionException {
        return deregister(subscription.getHandler(), subscription);
    }

    @Override
    protected MessageSubscription.Builder newBuilder(MessageHandler handler) {
        return new MessageSubscription.Builder(handler);
    }

    /**
     * Handles a message to forward to the handler.
     *
     * @param handler The message handler to call
     * @param message The message
     *
     * @return The failure action to take (if any)
     */
    @NewRelicTrace(metricName = "Java/MessageSubscriptionManager/handleMessage")
    public FailureAction handleMessage(MessageHandler handler,
                                       IBusMessage message) {
        // Must be paired with InternalUtils.end, which the finally block guarantees on every path.
        InternalUtils.begin(message, deliveryPool.getConnection(), handler);

        IBusMeasurement measurement = null;
        // Timing needs both the global measurement switch and the message-specific property. The
        // metric name joins the channel and the handler's simple class name.
        if (IBusMeasurement.isEnabled() && ENABLE_RTMS_TIMER) {
            measurement = IBusMeasurement.start(loader,
                                                "iBus.message." + message.getChannel() + "#"
                                                        + handler.getClass().getSimpleName());
        }

        // Opened before dispatch and closed in the finally block, so the handler runs inside it
        // whatever the outcome.
        DataTransaction.begin(loader, false);
        try {
            try {
                I18N.trace("Dispatching received message={0} to handler={1}",
                           message,
                           handler);
                // A normal return skips every catch and reaches the final return null, which means
                // success.
                handler.onMessage(message);
                I18N.trace("Done dispatching message={0} to handler={1}",
                           message,
                           handler);
            } catch (IBusHandlerException e) {
                // A discard returns at once and does not notify the reject handler.
                if (e.getFailureAction() instanceof FailureAction.DiscardAction) {
                    I18N.error("error.handleMsgDiscard",
                               "Handler={0} discarded message={1}.",
                               e,
                               handler,
                               message);

                    return e.getFailureAction();
                } else if (e.getFailureAction() instanceof FailureAction.RejectAction) {
                    I18N.error("error.handleMsgReject",
                               "Handler={0} rejected message={1}.",
                               e,
                               handler,
                               message);

                    // A reject notifies the reject handler first, then returns the handler's own
                    // action.
                    sendToRejectHandler(message, MessageRejectHandler.RejectReason.REJECT_FAILURE_ACTION);

                    return e.getFailureAction();
                } else if (e.getFailureAction() instanceof FailureAction.RedeliverAction) {
                    // A redelivery request without a cause is treated as intentional and logged
                    // only at trace level; with a cause it is logged as an error.
                    if (e.getCause() == null) {
                        I18N.trace("Handler={0} requested re-delivery of message={1}",
                                   e,
                                   handler,
                                   message);
                    } else {
                        I18N.error("error.handleMsgRedeliver",
                                   "Handler={0} requested re-delivery of message={1}",
                                   e,
                                   handler,
                                   message);
                    }
                    return e.getFailureAction();
                } else {
                    // Any other action is rethrown into the outer catch below. There it is treated
                    // like any other failure and goes through the count and time limits.
                    throw e;
                }
            }
        } catch (Exception e) {
            // Missing properties default to a first delivery and no send time. With no send time
            // the time check below is skipped.
            int deliveries = message.getProperty("IBUS_DELIVERY_COUNT", 1);
            long publishTs = message.getProperty("IBUS_SEND_TS", 0L);

            // With the default limit of 1, a failure at delivery count 1 is redelivered, and a
            // failure at delivery count 2 is rejected, because 2 > 1.
            if (deliveries > getMaxRedeliveryCount()) {
                I18N.error("error.retriesExceeded",
                           "Exceeded max re-delivery count of {0} for message={1}. Message will be rejected.",
                           e,
                           getMaxRedeliveryCount(),
                           message);
                sendToRejectHandler(message, MessageRejectHandler.RejectReason.MAX_REDELIVERIES);

                return FailureAction.reject();
            }

            // For example, send time 1000 with a limit of 5000 ms rejects any failure after time
            // 6000, such as one at 7000.
            if (publishTs > 0 && getMaxRedeliveryTime() > 0
                    && publishTs + getMaxRedeliveryTime() < System.currentTimeMillis()) {
                I18N.error("error.retryTimeExceeded",
                           "Exceeded max re-delivery time of {0} ms for message={1}. Message will be rejected.",
                           e,
                           getMaxRedeliveryTime(),
                           message);
                sendToRejectHandler(message, MessageRejectHandler.RejectReason.MAX_REDELIVERY_TME);

                return FailureAction.reject();
            }

            I18N.trace("Re-delivering failed message={0}", e, message);
            // Neither limit was hit, so the message is returned for another delivery.
            return FailureAction.redeliver();
        } finally {
            // Closes in reverse of the opening order, transaction first, then the internal
            // context, then stops any timer.
            DataTransaction.end();
            InternalUtils.end();
            if (measurement != null) {
                measurement.stop();
            }
        }

        // Reached only when the handler returned normally: no failure action.
        return null;
    }

    /**
     * Sends message to reject handler.
     *
     * @param message The message to send to the reject handler
     * @param reason The reject reason
     */
    private void sendToRejectHandler(IBusMessage message,
                                     MessageRejectHandler.RejectReason reason) {
        try {
            // With no reject handler registered, nothing happens.
            if (rejectHandler != null) {
                rejectHandler.onReject(message, new MessageRejectHandler.RejectDetails(reason));
            }
        } catch (Exception e) {
            // Errors from the reject handler are logged and swallowed, so handleMessage still
            // returns its reject action.
            I18N.error("error.rejectHandler",
                       "Error occurred in rejectHandler={0} for message={1}",
                       e,
                       rejectHandler,
                       message);
        }
    }
}
