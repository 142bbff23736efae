/*
 * Stores outgoing messages in a PersistedMessageStore and re-publishes them from one background
 * thread through the subclass's forwardMessages. persistMessage writes a message and bumps a
 * shared counter. The scheduled forwarder removes batches inside a DataTransaction, forwards them,
 * and keeps looping while batches come back non-empty or new messages have arrived. A failed
 * forward sets the downtime flag, which is cleared only when a later run finds the store empty;
 * that run also schedules a store cleanup. isInDowntime reads the flag under a fair read-write
 * lock that the forwarder holds for writing while it drains the last partial batches, and close
 * stops the thread before releasing the store.
 */
package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.connection.ConnectionConfig;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.message.IBusMessage;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.annotation.Environment;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.data.transaction.DataTransaction;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.io.Closeable;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.PreDestroy;

/**
 * A persisted message store. The client forwardMessages() implementation should re-publish messages to the iBus.
 */
public abstract class ClientPersistence implements Closeable {
    private static final I18N I18N = I18NFactory.createI18N(ClientPersistence.class);

    private final String env;
    private final ObjectLoader loader;
    final PersistedMessageStore msgStore;
    private final ScheduledExecutorService executor;
    /**
     * Fair mode grants the lock in roughly arrival order, so the forwarder's write request is not
     * starved by a steady stream of isInDowntime readers.
     */
    private final ReentrantReadWriteLock isInDowntimeLock = new ReentrantReadWriteLock(true);
    private final AtomicBoolean isInDowntime = new AtomicBoolean();
    /**
     * Messages persisted since the forwarder last reset it; the forwarder zeroes it at the start
     * of each batch and reads it to size its run and to decide whether to loop again.
     */
    private final AtomicLong incomingMessageCount = new AtomicLong(0);

    public ClientPersistence(ObjectLoader parentLoader, String name) throws IBusConnectionException {
        try {
            env = parentLoader.getByAnnotation(Environment.class);

            // create a new loader for the persisted message store
            loader = parentLoader.newLoader();
            // The store is built by a child loader that has name bound as
            // persistedMessageStoreLocation, and close releases it through this same loader.
            loader.bindToName("persistedMessageStoreLocation", name);
            msgStore = loader.get(PersistedMessageStore.class);

            executor =
                Executors.newSingleThreadScheduledExecutor(
                    InternalUtils.nonContextualThreadFactory("ClientPersist Message Forwarder - " + name + ":" + env));
            // With the default 30 seconds, the first forward runs after 15 seconds (interval / 2)
            // and then every 30 seconds; an interval of 1 gives an initial delay of 0 through
            // integer division.
            long interval = ConnectionConfig.get(env).advanced().get("ibus.connection.persist.forward.seconds", 30L);
            // every {interval} seconds, re-publish messages that have been persisted in the event of a downtime
            executor.scheduleAtFixedRate(new PersistedMessageForwarder(), interval / 2, interval, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Any failure while building the loader, store or executor is wrapped, so construction
            // either yields a scheduled instance or throws.
            throw new IBusConnectionException(
                I18N.translate("error.createMsgStore", "Error creating persisted message store"), e);
        }
    }

    @Override
    @PreDestroy
    public void close() {
        // The executor is shut down before the store is released, and the forwarder's loop checks
        // isShutdown between batches.
        IBusUtils.shutdownExecutor(executor, 5l, TimeUnit.SECONDS);
        loader.release(msgStore);
    }

    public boolean isInDowntime() {
        boolean gotLock = false;
        try {
            // Waits at most 10 seconds for the read lock; on timeout or interrupt the flag is
            // still read without the lock, so callers always get an answer, and the interrupt
            // status is restored rather than swallowed.
            gotLock = isInDowntimeLock.readLock().tryLock(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            // Indicates we think we're having downtime
            return isInDowntime.get();
        } finally {
            if (gotLock) {
                isInDowntimeLock.readLock().unlock();
            }
        }
    }

    /**
     * Persists the message to disk
     */
    public void persistMessage(IBusMessage msg) throws IBusConnectionException {
        // Counted before the write, so a forwarder run in progress sees that new work arrived and
        // loops again even after an empty batch.
        incomingMessageCount.getAndIncrement();
        msgStore.persistMessage(msg);
        I18N.trace("Stored message to disk for channels={0}", msg.getChannels());
    }

    /**
     * Forwards the provided list of messages to the bus.
     */
    protected abstract void forwardMessages(List<IBusMessage> messages) throws Exception;

    private class PersistedMessageForwarder implements Runnable {

        @Override
        public void run() {
            try {
                int batchSize = ConnectionConfig.get(env).advanced().get("ibus.connection.persist.forward.batch", 500);
                int maxCount = ConnectionConfig.get(env).advanced().get("ibus.connection.persist.forward.max", 2000);
                // This is the backlog built since the last batch of the previous run; e.g. 1500
                // messages against the default max of 2000 is at least 1000, so this run may
                // forward up to 3000.
                long messagesGainedSinceLastRun = incomingMessageCount.get();

                if (messagesGainedSinceLastRun >= (maxCount / 2)) {
                    maxCount = 2 * (int) messagesGainedSinceLastRun;
                }
                I18N.trace("PersistedMessageForwarder is running with batchSize={0}, maxCount={1}", batchSize,
                    maxCount);

                int count = 0;
                try {
                    List<IBusMessage> messages = null;
                    do {
                        // Once a partial batch is seen, hold the write lock so downtime readers wait for the drain
                        if (!(messages == null || messages.size() >= batchSize)
                            && !isInDowntimeLock.writeLock().isHeldByCurrentThread()) {
                            // The first pass (messages null) and full batches skip this; after the
                            // first short batch the write lock is taken once and held until the
                            // outer finally, so isInDowntime calls wait while the store is drained
                            // or the run stops.
                            isInDowntimeLock.writeLock().lock();
                        }

                        DataTransaction.begin(loader);
                        try {
                            // Reset inside each batch so that only messages persisted after this
                            // point can keep the loop going once the store returns empty.
                            incomingMessageCount.set(0);
                            messages = msgStore.removeMessages(batchSize);
                            if (messages.isEmpty()) {
                                // Just completed a downtime since there are no more messages
                                if (isInDowntime.getAndSet(false)) {
                                    // Cleanup runs on the same single thread, so it starts no
                                    // sooner than 5 seconds later and never overlaps a forward
                                    // pass.
                                    executor.schedule(msgStore::cleanup, 5, TimeUnit.SECONDS);
                                }
                            } else {
                                try {
                                    forwardMessages(messages);
                                } catch (Exception e) {
                                    // Setting downtime and rethrowing skips the commit, so the
                                    // transaction is ended uncommitted, the loop stops, and the
                                    // outer catch logs the failure.
                                    isInDowntime.set(true);
                                    throw e;
                                }
                            }
                            DataTransaction.commit();
                            // Counted only after a commit, so count is the number of messages
                            // forwarded in this run.
                            count += messages.size();
                        } finally {
                            DataTransaction.end();
                        }

                        // The loop goes on while the executor is running, the last batch was
                        // non-empty or new messages arrived, and count is below maxCount; e.g.
                        // with batch 500 and max 2000 a large backlog takes four batches per run.
                        I18N.trace("PersistedMessageForwarder forwarded {0} messages", messages.size());
                    } while (!executor.isShutdown() && (!messages.isEmpty() || incomingMessageCount.get() > 0)
                        && count < maxCount);
                } finally {
                    // Releases the write lock on every exit, including a forward failure, so
                    // isInDowntime readers are not left waiting.
                    if (isInDowntimeLock.writeLock().isHeldByCurrentThread()) {
                        isInDowntimeLock.writeLock().unlock();
                    }
                }

                if (count > 0) {
                    I18N.log("log.forward", "Forwarded {0} persisted messages from store: {1}. {2} messages remaining",
                        count, env, msgStore.size());
                }
            } catch (Exception e) {
                // Logged rather than thrown, since an exception escaping run would stop all later
                // runs of scheduleAtFixedRate.
                I18N.log("error.forward", "Failed to re-publish persisted message.", e);
            }
        }
    }
}
