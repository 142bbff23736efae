/*
 * Tracks the acknowledgement of one published message, which completes once with either the
 * message id or an IBusConnectionException, through complete, completeExceptionally or an optional
 * scheduled timeout. Threads can block in await until completion, and success, failure and finally
 * callbacks registered before or after completion run once on the supplied executor inside a
 * DataTransaction. A single AtomicReference holds the outcome, while the lock and condition serve
 * only to wake waiters. Both completion and registration trigger delivery, and draining the
 * handler queues keeps each callback from being taken twice when the two race.
 */
package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.exception.IBusTimeoutException;
import com.ixravio.careaware.ibus.connection.message.FutureAck;
import com.ixravio.careaware.ibus.connection.message.IBusMessage;
import com.ixravio.careaware.ibus.connection.message.PublishFailureHandler;
import com.ixravio.careaware.ibus.connection.message.PublishSuccessHandler;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.tenant.TenantContext;
import com.ixravio.careaware.ibus.data.transaction.DataTransaction;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A publish message ack that completes at some point in the future
 */
public class CompletableFutureAck implements FutureAck {
    private static final I18N I18N = I18NFactory.createI18N(CompletableFutureAck.class);
    /**
     * Sentinel for not yet complete, so a null message id stored by complete still counts as
     * completed.
     */
    private static final Object NULL = new Object();

    private final IBusMessage message;
    private final String tenantId;

    private final ObjectLoader loader;
    private final ExecutorService executor;
    /**
     * Stays null when no timeout executor was given or scheduling was rejected; the ack then
     * completes only through an explicit call.
     */
    private ScheduledFuture<?> timeoutFuture;
    private final Lock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();
    private final AtomicReference<Object> result = new AtomicReference<Object>(NULL);
    private final Queue<PublishSuccessHandler> successHandlers = new ConcurrentLinkedQueue<PublishSuccessHandler>();
    private final Queue<PublishFailureHandler> failureHandlers = new ConcurrentLinkedQueue<PublishFailureHandler>();
    private final Queue<Runnable> finallyRunnables = new ConcurrentLinkedQueue<Runnable>();
    /**
     * Read when the timeout fires rather than at construction, so a handler set through
     * timeoutHandler after construction still takes over the timeout.
     */
    private AckTimeoutHandler timeoutHandler;

    public CompletableFutureAck(ExecutorService executor, IBusMessage message, ObjectLoader loader) {
        // Without a timeout executor no timeout is scheduled, so this ack waits indefinitely for
        // complete or completeExceptionally.
        this(executor, null, 0l, message, loader);
    }

    protected CompletableFutureAck(ExecutorService executor, ScheduledExecutorService timeoutExecutor, long timeoutMillis,
        IBusMessage message, ObjectLoader loader) {
        this.message = message;
        this.tenantId = message.getTenantKey();
        this.loader = loader;
        this.executor = executor;

        try {
            this.timeoutFuture = timeoutExecutor == null ? null : timeoutExecutor.schedule(() -> {
                IBusTimeoutException e =
                    new IBusTimeoutException(
                        I18N.translate("error.timeout", "Timeout awaiting ack for messageId={0} on channels={1}",
                            message.getId(), message.getChannels()));
                // With a handler installed the timeout does not complete the ack itself; the
                // handler decides whether to complete it, fail it or leave it pending.
                if (timeoutHandler == null) {
                    completeExceptionally(e);
                } else {
                    timeoutHandler.onTimeout(this, e);
                }
            }, timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // A rejected schedule, such as on a shut-down timeout executor, leaves timeoutFuture
            // null instead of failing construction.
            I18N.trace("Failed to schedule timeout runnable.", e);
        }
    }

    @Override
    public IBusMessage getMessage() {
        return message;
    }

    @Override
    public boolean isComplete() {
        return result.get() != NULL;
    }

    @Override
    public boolean isCompletedExceptionally() {
        return result.get() instanceof Throwable;
    }

    public boolean complete() {
        // Only the first of complete and completeExceptionally succeeds; later calls, including a
        // late timeout, return false and change nothing.
        if (result.compareAndSet(NULL, message.getId())) {
            I18N.trace("Received publish ack for messageId={0} on channels={1}", message.getId(),
                message.getChannels());
            postComplete();
            return true;
        } else {
            return false;
        }
    }

    public boolean completeExceptionally(Throwable t) {
        // Other throwables are wrapped so that, besides the sentinel, result holds only the id or
        // an IBusConnectionException, which is what await and notifyHandlers test for.
        IBusConnectionException ex =
            t instanceof IBusConnectionException ? (IBusConnectionException) t
                : new IBusConnectionException(
                    I18N.translate("error.nack", "Failed to publish messageId={0} on channels={1}", message.getId(),
                        message.getChannels()), t);
        if (result.compareAndSet(NULL, ex)) {
            // Logged as an error only when no failure handler is registered yet; a handler
            // registered later still runs, but the error has already been logged.
            if (failureHandlers.isEmpty()) {
                I18N.error("error.nack", "Failed to publish messageId={0} on channels={1}", t, message.getId(),
                    message.getChannels());
            } else {
                I18N.trace("Received publish nack for messageId={0}", t, message.getId());
            }
            postComplete();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void await() throws IBusConnectionException, InterruptedException {
        // Fast path skips the lock when already complete; the loop rechecks after each wake
        // because Condition.await can return spuriously.
        if (!isComplete()) {
            lock.lock();
            try {
                while (!isComplete()) {
                    condition.await();
                }
            } finally {
                lock.unlock();
            }
        }
        Object value = result.get();
        // A successful ack returns normally, while a failed one throws the same stored exception
        // to every caller.
        if (value instanceof IBusConnectionException) {
            throw (IBusConnectionException) value;
        }
    }

    @Override
    public void await(long time, TimeUnit unit) throws IBusConnectionException, TimeoutException, InterruptedException {
        if (!isComplete()) {
            lock.lock();
            boolean elapsed = false;
            try {
                while (!isComplete()) {
                    if (elapsed) {
                        throw new TimeoutException(
                            I18N.translate("error.timeout", "Timeout awaiting ack for messageId={0} on channels={1}",
                                message.getId(), message.getChannels()));
                    }
                    // Each wait allows the full time again, and TimeoutException is thrown only
                    // after a wait expires with the ack still incomplete; a spurious wake starts a
                    // new wait instead of failing.
                    elapsed = !condition.await(time, unit);
                }
            } finally {
                lock.unlock();
            }
        }
        Object value = result.get();
        if (value instanceof IBusConnectionException) {
            throw (IBusConnectionException) value;
        }
    }

    @Override
    public FutureAck thenCall(PublishSuccessHandler handler) {
        successHandlers.add(handler);
        // Handlers added after completion are delivered at once through postRegister, so callbacks
        // are not lost when the ack completed first.
        postRegister();
        return this;
    }

    @Override
    public FutureAck exceptionally(PublishFailureHandler failureHandler) {
        failureHandlers.add(failureHandler);
        postRegister();
        return this;
    }

    @Override
    public FutureAck thenFinally(Runnable runnable) {
        finallyRunnables.add(runnable);
        postRegister();
        return this;
    }

    public CompletableFutureAck timeoutHandler(AckTimeoutHandler timeoutHandler) {
        this.timeoutHandler = timeoutHandler;
        return this;
    }

    public AckTimeoutHandler getTimeoutHandler() {
        return timeoutHandler;
    }

    /**
     * Cancel the timeout future and release all waiters
     */
    private void postComplete() {
        if (timeoutFuture != null) {
            // false leaves a running timeout task uninterrupted; if it is already running, its
            // completion attempt just loses the compare-and-set.
            timeoutFuture.cancel(false);
        }

        // signalAll must be called while holding the lock that owns the condition.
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
     * Notify Pub Lifecycle handlers
     */
    private void notifyHandlers() {
        // Invoke handlers on the executor
        String previous = TenantContext.Advanced.setKey(tenantId);
        try {
            // The message's tenant is current only while the task is handed to the executor, and
            // the previous key is restored even if execute throws.
            executor.execute(() -> {
                DataTransaction.begin(loader, false);
                try {
                    // Both queues are drained whatever the outcome, so success handlers are
                    // discarded on failure and failure handlers on success, and a drained handler
                    // never runs twice.
                    List<PublishSuccessHandler> successList = drain(successHandlers);
                    List<PublishFailureHandler> failureList = drain(failureHandlers);

                    Object value = result.get();
                    if (value instanceof IBusConnectionException) {
                        for (PublishFailureHandler handler : failureList) {
                            try {
                                handler.onFailure(message, (IBusConnectionException) value);
                            } catch (RuntimeException e) {
                                I18N.error("error.onFailure", "Failed to execute onFailure handler={0)", e, handler);
                            }
                        }
                    } else {
                        for (PublishSuccessHandler handler : successList) {
                            try {
                                // On success the stored value is the message id set by complete,
                                // hence the cast to String.
                                handler.onSuccess((String) value);
                            } catch (RuntimeException e) {
                                I18N.error("error.onSuccess", "Failed to execute onSuccess handler={0)", e, handler);
                            }
                        }
                    }
                } finally {
                    // Finally runnables run after the success or failure handlers, even if those
                    // loops throw, and the transaction is ended last.
                    for (Runnable run : drain(finallyRunnables)) {
                        try {
                            run.run();
                        } catch (RuntimeException e) {
                            I18N.error("error.finallyRunnable", "Failed to execute final runnable={0)", e, run);
                        }
                    }
                    DataTransaction.end();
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
        // poll is atomic on ConcurrentLinkedQueue, so two concurrent drains split the elements and
        // no handler is returned twice.
        List<C> list = new ArrayList<C>(4);
        C object;
        while ((object = queue.poll()) != null) {
            list.add(object);
        }
        return list;
    }

    /**
     * Timeout handler
     */
    public static interface AckTimeoutHandler {

        /**
         * The call back when the timeout for waiting for an ack has expired
         */
        void onTimeout(CompletableFutureAck ack, IBusTimeoutException e);
    }
}
