/*
 * Holds the outcome of one request, which is either an IBusReply passed to complete or an
 * IBusConnectionException from completeExceptionally or the scheduled timeout, with the first to
 * arrive winning. Callers can block in await or awaitReply until an absolute deadline fixed at
 * construction, or register reply, failure and finally callbacks that run once on the reply
 * executor inside a DataTransaction. peekReply turns the stored outcome into a reply or an
 * exception, and both waiters and callback dispatch go through it, so whatever throwRemoteFailure
 * raises is seen the same way by both. PayloadHandler callbacks are adapted to ReplyHandler so
 * they share the reply handler queue.
 */
package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.exception.IBusRemoteInvocationException;
import com.ixravio.careaware.ibus.connection.exception.IBusTimeoutException;
import com.ixravio.careaware.ibus.connection.reply.FutureReply;
import com.ixravio.careaware.ibus.connection.reply.IBusReply;
import com.ixravio.careaware.ibus.connection.reply.PayloadHandler;
import com.ixravio.careaware.ibus.connection.reply.ReplyHandler;
import com.ixravio.careaware.ibus.connection.request.IBusRequest;
import com.ixravio.careaware.ibus.connection.request.RequestFailureHandler;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.tenant.TenantContext;
import com.ixravio.careaware.ibus.data.transaction.DataTransaction;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A async reply for a request at some point in the future
 */
public class CompletableFutureReply<P> implements FutureReply<P> {
    private static final I18N I18N = I18NFactory.createI18N(CompletableFutureReply.class);
    /**
     * Sentinel for no outcome yet, distinguishing an incomplete reply from any stored value.
     */
    private static final Object NULL = new Object();

    private final IBusRequest request;

    private final ObjectLoader loader;
    private final ExecutorService replyExecutor;
    private ScheduledFuture<?> timeoutFuture;
    private final Lock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();
    /**
     * Absolute deadline: awaitReply waits until this instant, so the total wait stays bounded by
     * the request timeout no matter when or how often it is called.
     */
    private final Date timeout;
    private final AtomicReference<Object> result = new AtomicReference<Object>(NULL);
    private final Queue<ReplyHandler> replyHandlers = new ConcurrentLinkedQueue<ReplyHandler>();
    private final Queue<RequestFailureHandler> failureHandlers = new ConcurrentLinkedQueue<RequestFailureHandler>();
    private final Queue<Runnable> finallyRunnables = new ConcurrentLinkedQueue<Runnable>();

    protected CompletableFutureReply(ExecutorService replyExecutor, ScheduledExecutorService timeoutExecutor,
        IBusRequest request, ObjectLoader loader) {
        this.request = request;
        this.loader = loader;
        this.replyExecutor = replyExecutor;
        // E.g. a request with a 5000 ms timeout created at time T gets a deadline of T+5000, and
        // awaitReply called at T+2000 blocks for at most about 3000 ms.
        this.timeout = new Date(System.currentTimeMillis() + request.getTimeout());

        try {
            // The timeout also fails the reply for callback users who never call awaitReply.
            this.timeoutFuture = timeoutExecutor.schedule(() -> {
                String message =
                    I18N.translate("error.timeout", "Timeout awaiting reply for transaction={0}:{1}",
                        request.getChannel(), request.getTransactionName());
                completeExceptionally(new IBusTimeoutException(message));
            }, request.getTimeout(), TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // If scheduling is rejected, timeoutFuture stays null and nothing completes the reply
            // on timeout, though awaitReply still stops at the deadline.
            I18N.trace("Failed to schedule timeout runnable.", e);
        }
    }

    @Override
    public IBusRequest getRequest() {
        return request;
    }

    @Override
    public boolean isComplete() {
        return result.get() != NULL;
    }

    @Override
    public boolean isCompletedExceptionally() {
        Object object = result.get();
        // Counts as exceptional both when a failure was stored and when the stored reply reports
        // isFailure.
        return object instanceof Throwable || (object instanceof IBusReply && ((IBusReply) object).isFailure());
    }

    public boolean complete(IBusReply reply) {
        if (result.compareAndSet(NULL, reply)) {
            // The remote failure is fetched only for this trace, so the lookup is skipped when
            // tracing is off.
            if (I18N.getTracer().isEnabled()) {
                IBusRemoteInvocationException ex = reply.getRemoteFailure();
                I18N.trace("Got async reply for transaction={0}:{1}:{2}", ex, request.getChannel(),
                    request.getTransactionName(), request.getId());
            }
            postComplete();
            return true;
        } else {
            return false;
        }
    }

    public boolean completeExceptionally(Throwable t) {
        IBusConnectionException ex =
            t instanceof IBusConnectionException ? (IBusConnectionException) t
                : new IBusConnectionException(
                    I18N.translate("error.failedReq", "Failed to invoke transaction={0}:{1}", request.getChannel(),
                        request.getTransactionName()), t);
        // Only the first of complete, completeExceptionally and the timeout wins; later calls
        // return false.
        if (result.compareAndSet(NULL, ex)) {
            postComplete();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public P await() throws IBusConnectionException, IBusTimeoutException, InterruptedException {
        // The payload is deserialized from the reply awaitReply returns, so failures and timeouts
        // throw before any payload is read.
        return awaitReply().deserializePayload();
    }

    @Override
    public IBusReply awaitReply() throws IBusConnectionException, IBusTimeoutException, InterruptedException {
        if (!isComplete()) {
            lock.lock();
            boolean elapsed = false;
            try {
                while (!isComplete()) {
                    if (elapsed) {
                        throw new IBusTimeoutException(I18N.translate("error.timeout",
                            "Timeout awaiting reply for transaction={0}:{1}", request.getChannel(),
                            request.getTransactionName()));
                    }
                    // awaitUntil returns false once the deadline has passed, and the next loop
                    // check then throws unless the reply completed meanwhile.
                    elapsed = !condition.awaitUntil(timeout);
                }
            } finally {
                lock.unlock();
            }
        }
        // Rethrows a stored failure, or whatever throwRemoteFailure raises for the reply.
        return peekReply();
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public CompletableFutureReply<P> thenCall(PayloadHandler<P> handler) {
        return thenHandle(handler);
    }

    @Override
    public CompletableFutureReply<P> thenHandle(PayloadHandler<P> handler) {
        // Each wrapped handler deserializes the payload itself, so several payload handlers on one
        // reply deserialize it once each.
        return thenHandleReply(new ReplyToPayloadHandler<P>(handler));
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public CompletableFutureReply<P> thenCall(ReplyHandler handler) {
        return thenHandleReply(handler);
    }

    @Override
    public CompletableFutureReply<P> thenHandleReply(ReplyHandler handler) {
        replyHandlers.add(handler);
        // Registering after completion delivers at once, so handlers added late are not lost.
        postRegister();
        return this;
    }

    @Override
    public CompletableFutureReply<P> exceptionally(RequestFailureHandler failureHandler) {
        failureHandlers.add(failureHandler);
        postRegister();
        return this;
    }

    @Override
    public CompletableFutureReply<P> thenFinally(Runnable runnable) {
        finallyRunnables.add(runnable);
        postRegister();
        return this;
    }

    /**
     * Attempts to peek at the reply
     *
     * @throws IBusConnectionException
     *             if the invocation failed
     */
    private IBusReply peekReply() throws IBusConnectionException {
        Object object = result.get();
        // Returns null while incomplete; notifyHandlers calls this only once an outcome is stored.
        if (object == NULL) {
            return null;
        } else if (object instanceof IBusConnectionException) {
            throw (IBusConnectionException) object;
        } else {
            IBusReply reply = (IBusReply) object;
            // Any exception from throwRemoteFailure propagates: from awaitReply it reaches the
            // waiter, and in notifyHandlers an IBusConnectionException sends dispatch to the
            // failure handlers.
            reply.throwRemoteFailure();
            return reply;
        }
    }

    /**
     * Cancel the timeout future and release all waiters
     */
    private void postComplete() {
        if (timeoutFuture != null) {
            timeoutFuture.cancel(false);
        }

        lock.lock();
        try {
            condition.signalAll();
        } finally {
            lock.unlock();
        }

        notifyHandlers();
    }

    /**
     * Check if we need to notify handlers based on registration
     */
    private void postRegister() {
        if (isComplete()) {
            notifyHandlers();
        }
    }

    /**
     * Notify reply lifecycle handlers
     */
    private void notifyHandlers() {
        // Invoke handlers on the reply executor
        String previous = TenantContext.Advanced.setKey(request.getTenantKey());
        try {
            // The request's tenant is current only while the task is submitted, and the previous
            // key is restored even if execute throws.
            replyExecutor.execute(() -> {
                DataTransaction.begin(loader, false);
                try {
                    // An IBusConnectionException here skips the reply handlers and runs only the
                    // failure handlers; each path drains only its own queue, so the other kind
                    // stays queued.
                    IBusReply reply = peekReply();
                    for (ReplyHandler handler : drain(replyHandlers)) {
                        try {
                            handler.onReply(reply);
                        } catch (Exception e) {
                            // onReply may throw checked exceptions, including a payload
                            // deserialization failure from ReplyToPayloadHandler, so each one is
                            // logged and the remaining handlers still run.
                            I18N.error("error.onReply", "Failed to execute onReply handler={0}", e, handler);
                        }
                    }
                } catch (IBusConnectionException e) {
                    for (RequestFailureHandler handler : drain(failureHandlers)) {
                        try {
                            handler.onFailure(request, e);
                        } catch (RuntimeException e2) {
                            I18N.error("error.onFailure", "Failed to execute onFailure handler={0}", e2, handler);
                        }
                    }
                } finally {
                    try {
                        // Finally runnables run on both paths after the handlers, and the inner
                        // finally ends the transaction even if draining or running them throws.
                        for (Runnable run : drain(finallyRunnables)) {
                            try {
                                run.run();
                            } catch (RuntimeException e) {
                                I18N.error("error.finallyRunnable", "Failed to execute final runnable={0}", e, run);
                            }
                        }
                    } finally {
                        DataTransaction.end();
                    }
                }
            });
        } finally {
            TenantContext.Advanced.setKey(previous);
        }
    }

    /**
     * Drains the collection and returns the list of drained objects
     */
    private static <C> List<C> drain(Queue<C> queue) {
        // The initial capacity is only a sizing hint; handlers added during the poll loop are
        // still drained.
        List<C> list = new ArrayList<C>(queue.size());
        C object;
        while ((object = queue.poll()) != null) {
            list.add(object);
        }
        return list;
    }

    /**
     * Payload handler wrapper
     */
    private static class ReplyToPayloadHandler<P> implements ReplyHandler {

        private final PayloadHandler<P> handler;

        public ReplyToPayloadHandler(PayloadHandler<P> handler) {
            this.handler = handler;
        }

        @Override
        public void onReply(IBusReply reply) throws Exception {
            // Deserialization happens at dispatch time, so a deserialization failure is caught and
            // logged by notifyHandlers like any other handler exception.
            P payload = reply.deserializePayload();
            handler.onReply(payload);
        }

        @Override
        public String toString() {
            // Used when notifyHandlers logs a failing handler, so the log names the wrapped
            // payload handler.
            return "ReplyToPayloadHandler[handler=" + handler + "]";
        }
    }
}
