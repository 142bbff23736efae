/*
 * Dispatches one bus request to its RequestHandler inside a DataTransaction and always produces a
 * reply, except when the handler asks for forwarding or throws an Error. A request delivered more
 * than twice gets an error reply without reaching the handler. Handler failures are logged and
 * turned into error replies built by a shared factory. Every reply is copied, tied to the request
 * and stamped with IBUS_REQUEST_ID before it is prepared for the connection. The mode override
 * forces durable modes to non-durable when the connection's request config disallows durable
 * subscriptions.
 */
package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.connection.SubscriptionMode;
import com.ixravio.careaware.ibus.connection.exception.FailureAction;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.exception.IBusHandlerException;
import com.ixravio.careaware.ibus.connection.reply.IBusReply;
import com.ixravio.careaware.ibus.connection.reply.IBusReplyFactory;
import com.ixravio.careaware.ibus.connection.request.IBusRequest;
import com.ixravio.careaware.ibus.connection.request.RequestHandler;
import com.ixravio.careaware.ibus.connection.request.RequestSubscription;
import com.ixravio.careaware.ibus.connection.request.RequestSubscriptionManager;
import com.ixravio.careaware.ibus.core.annotation.NewRelicTrace;
import com.ixravio.careaware.ibus.data.transaction.DataTransaction;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.lang.reflect.InvocationTargetException;

/**
 * The {@link AbstractRequestSubscriptionManager} coordinates the {@link RequestHandler}s.
 *
 * @param <P> The type of delivery pooling strategy used to maintain {@link DeliveryLoader}s.
 */
@SuppressWarnings("checkstyle:methodcount")
public abstract class AbstractRequestSubscriptionManager<P extends AbstractDeliveryPool>
        extends
        AbstractSubscriptionManager<RequestSubscription, RequestHandler, P, AbstractRequestSubscriptionManager<P>>
        implements RequestSubscriptionManager {
    private static final I18N I18N = I18NFactory.createI18N(AbstractRequestSubscriptionManager.class);
    /**
     * One shared factory builds every error reply this class produces.
     */
    private static final IBusReplyFactory ERROR_REPLY_FACTORY = IBusReplyFactory.newFactory();
    /**
     * Unlike message timing, reply timing is on unless the property equals "false" in any letter
     * case; an unset property enables it.
     */
    private static final boolean ENABLE_RTMS_TIMER =
            !"FALSE".equalsIgnoreCase(System.getProperty("ibus.connection.measurement.reply"));

    public AbstractRequestSubscriptionManager(P deliveryPool) {
        super(deliveryPool);
    }

    @Override
    public AbstractRequestSubscriptionManager<P> mode(SubscriptionMode mode) {
        // When durable subscriptions are disallowed, the mode is downgraded rather than refused.
        // Shared modes keep their subscription name.
        if (mode.isDurable()
                && !deliveryPool.getConnection().getConfig().request().isAllowDurableSubscriptions()) {
            I18N.trace("Forcing request mode={0} non-durable.", mode);
            if (mode.isShared()) {
                mode = SubscriptionMode.sharedNonDurable(mode.getSubscriptionName());
            } else {
                mode = SubscriptionMode.nonSharedNonDurable();
            }
        }
        return super.mode(mode);
    }

    @Override
    public boolean register(RequestSubscription subscription) throws IBusConnectionException {
        return register(subscription.getHandler(), subscription);
    }

    @Override
    public boolean replaceAll(RequestSubscription subscription) throws IBusConnectionException {
        return replaceAll(subscription.getHandler(), subscription);
    }

    @Override
    public boolean deregister(RequestSubscription subscription) throws IBusConnectionException {
        return deregister(subscription.getHandler(), subscription);
    }

    @Override
    protected RequestSubscription.Builder newBuilder(RequestHandler handler) {
        return new RequestSubscription.Builder(handler);
    }

    /**
     * Handles a request to forward to the handler.
     *
     * @param handler The request handler to call
     * @param request The request
     *
     * @return The reply from the handler
     *
     * @throws IBusHandlerException If this message should be forwarded to another destination for handling.
     */
    @NewRelicTrace(metricName = "Java/RequestSubscriptionManager/handleRequest")
    public IBusReply handleRequest(RequestHandler handler,
                                   IBusRequest request) throws IBusHandlerException {
        // Paired with InternalUtils.end in the finally block, which also runs when a forward
        // request is rethrown.
        InternalUtils.begin(request, deliveryPool.getConnection(), handler);

        // Start request/reply timer
        IBusMeasurement measurement = null;
        // The metric name joins the channel and the request's transaction name.
        if (IBusMeasurement.isEnabled() && ENABLE_RTMS_TIMER) {
            measurement = IBusMeasurement.start(loader,
                                                "iBus.reply." + request.getChannel() + "#"
                                                        + request.getTransactionName());
        }

        DataTransaction.begin(loader, false);
        IBusReply reply;
        IBusReply.Builder builder;

        try {
            // The default of 1 treats a missing property as a first delivery.
            int deliveries =
                    request.getProperty("IBUS_DELIVERY_COUNT", 1);
            final String channel = request.getChannel();
            final String transaction = request.getTransactionName();
            // Deliveries 1 and 2 reach the handler. At 3 the handler is skipped, and the log
            // reports 2 redeliveries, which is deliveries minus 1.
            if (deliveries > 2) {
                I18N.error("error.redelivered",
                           "The request={0} has been re-delivered {1} times. Message is being discarded.",
                           request,
                           Integer.valueOf(deliveries - 1));
                reply = ERROR_REPLY_FACTORY.newErrorReply(request,
                                                          I18N.translate("error.redeliveredReply",
                                                                         "The transaction was aborted due to message re-delivery."));
            } else {
                try {
                    I18N.trace("Dispatching received request={0} to handler={1}",
                               request,
                               handler);
                    reply = handler.onRequest(request);
                    I18N.trace("Done dispatching request={0} to handler={1}",
                               request,
                               handler);
                } catch (IBusHandlerException e) {
                    // A forward request leaves the method as a thrown exception for the caller to
                    // route, so no reply is built here.
                    if (e.getFailureAction() instanceof FailureAction.ForwardAction) {
                        FailureAction.ForwardAction action = (FailureAction.ForwardAction) e.getFailureAction();
                        I18N.trace("Got instructions to forward request={0}:{1} to {2}:{3}",
                                   channel,
                                   transaction,
                                   action.getChannel(),
                                   action.getTransaction());
                        throw e;
                    } else {
                        I18N.error("error.reqHandler",
                                   "An error occurred in the onRequest handler={0} for request={1}",
                                   e,
                                   handler,
                                   request);
                        // Any other handler exception becomes an error reply built from the
                        // exception, so the requester still gets an answer.
                        reply = ERROR_REPLY_FACTORY.newErrorReply(request, e);
                    }
                } catch (Error e) {
                    // JVM Errors are logged and rethrown; no reply is produced for them.
                    I18N.error("error.reqHandler",
                               "An error occurred in the onRequest handler={0} for request={1}",
                               e,
                               handler,
                               request);
                    throw e;
                } catch (Throwable e) {
                    // When the handler was invoked reflectively, the wrapped cause is logged and
                    // returned in place of the InvocationTargetException.
                    Throwable t = e;
                    if (t instanceof InvocationTargetException && t.getCause() != null) {
                        t = t.getCause();
                    }
                    I18N.error("error.reqHandler",
                               "An error occurred in the onRequest handler={0} for request={1}",
                               t,
                               handler,
                               request);

                    reply = ERROR_REPLY_FACTORY.newErrorReply(request, t);
                }
            }

            // Every reply, including error replies, is copied, bound to the request and tagged
            // with the request's id under IBUS_REQUEST_ID.
            builder = reply.copy().request(request).property("IBUS_REQUEST_ID",
                                                             request.getId());
            builder = InternalUtils.prepare(builder, deliveryPool.getConnection());

            return builder.build();
        } finally {
            // Same teardown order as the message path: the transaction ends first, then the
            // internal context, then the timer stops.
            DataTransaction.end();
            InternalUtils.end();
            if (measurement != null) {
                measurement.stop();
            }
        }
    }
}
