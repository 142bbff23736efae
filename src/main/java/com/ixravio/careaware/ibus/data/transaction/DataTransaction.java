package com.ixravio.careaware.ibus.data.transaction;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.bind.annotation.DefaultBinding;
import com.ixravio.careaware.ibus.core.concurrent.ThreadLocalContext;
import com.ixravio.careaware.ibus.data.transaction.annotation.TransactionCommit;
import com.ixravio.careaware.ibus.data.transaction.annotation.TransactionEnd;
import com.ixravio.careaware.ibus.data.transaction.annotation.TransactionRollback;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility for handling transactions.
 */
public class DataTransaction {
    /**
     * Internationalization interface for this class
     */
    private static final I18N I18N = I18NFactory.createI18N(DataTransaction.class);

    /**
     * ThreadLocal used to store the active transaction for this thread
     */
    private static final ThreadLocal<DataTransaction> TRANSACTION = new ThreadLocal<DataTransaction>();

    /**
     * Value used as a key when enlisting resources not associated with an owner
     */
    private static final Object NO_OWNER_KEY = new Object();

    /**
     * Reference to the previous transaction level
     */
    private final DataTransaction parent;

    /**
     * Map of all transaction resources collected for this transaction
     */
    private final Map<Object, List<Object>> resources = new LinkedHashMap<Object, List<Object>>();

    /**
     * Loader used to execute callbacks from the transaction
     */
    private ObjectLoader loader;

    /**
     * Number of atomic transaction layers contained within this one
     */
    private int atomicLayers = 0;

    /**
     * Flag set after commit has been invoked
     */
    private boolean commitInvoked;

    /**
     * Flag set after commit has been invoked successfully
     */
    private boolean commitSuccess;

    /**
     * Flag set after rollback has been invoked
     */
    private boolean rollbackInvoked;

    /**
     * Flag set if this transaction is atomic
     */
    private boolean atomic;

    /**
     * Creates a new transaction
     *
     * @param parent Reference to the previous transaction level
     * @param loader Loader used to execute callbacks from the transaction
     * @param atomic True if this transaction will commit atomically, or false if it will commit
     *        with its parent transaction and not with the global transaction if it exists.
     */
    private DataTransaction(DataTransaction parent, ObjectLoader loader, boolean atomic) {
        // A null parent marks the outermost layer for this thread. end() removes the thread-local
        // entry when it finishes a layer with no parent.
        this.parent = parent;
        this.loader = loader;
        this.atomic = atomic;
    }

    /**
     * Checks if a transaction is currently active. A transaction is considered active if
     * {@link #begin(ObjectLoader)} has been called without a corresponding call to {@link #end()}.
     *
     * @return true if a transaction is currently active
     */
    public static boolean isTransacted() {
        // True for any layer, atomic or not.
        return TRANSACTION.get() != null;
    }

    /**
     * Checks if an atomic transaction is currently active. A transaction is considered active if
     * {@link #begin(ObjectLoader)} has been called without a corresponding call to {@link #end()}.
     *
     * @return true if an atomic transaction is currently active
     * @deprecated Use {@link #isAtomic()} instead
     */
    @Deprecated
    public static boolean isTransaction() {
        return isAtomic();
    }

    /**
     * Checks if an atomic transaction is currently active. A transaction is considered active if
     * {@link #begin(ObjectLoader)} has been called without a corresponding call to {@link #end()}.
     *
     * @return true if an atomic transaction is currently active
     */
    public static boolean isAtomic() {
        DataTransaction transaction = TRANSACTION.get();
        return transaction != null && transaction.atomic;
    }

    /**
     * Enlists the provided resources in an active transaction. If no transaction is currently
     * active, this call does nothing.
     *
     * @param resources Resources to enlist in an active transaction
     */
    public static void enlist(Object... resources) {
        enlistResources(NO_OWNER_KEY, resources);
    }

    /**
     * Enlists the provided resources in an active transaction. If no transaction is currently
     * active, this call does nothing.
     *
     * @param key Key used to associate enlisted resources with a particular owner
     * @param resources Resources to enlist in an active transaction
     */
    public static void enlistResources(Object key, Object... resources) {
        DataTransaction transaction = TRANSACTION.get();
        if (transaction != null) {
            // Without an active transaction the resources are silently dropped. Keys live in a
            // LinkedHashMap, so callbacks later visit them in the order each key was first
            // enlisted.
            IBusUtils.addToList(transaction.resources, key, resources);
        }
    }

    /**
     * Gets the first enlisted resource by key
     *
     * @param key Key used to look up the desired list of resources
     * @param <R> Type of resources in the desired resource list
     * @return First enlisted resource with a matching key, or null if none
     */
    @SuppressWarnings("unchecked")
    public static <R> R getResource(Object key) {
        List<R> resources = getResources(key);
        // Null is returned both when the key is absent and when the first enlisted entry is itself
        // null.
        return resources.size() > 0 ? resources.get(0) : null;
    }

    /**
     * Gets an enlisted list of resources by key
     *
     * @param key Key used to look up the desired list of resources
     * @param <R> Type of resources in the desired resource list
     * @return The desired resources or an empty list if no match could be found
     */
    @SuppressWarnings("unchecked")
    public static <R> List<R> getResources(Object key) {
        DataTransaction transaction = TRANSACTION.get();
        List<R> resouces = transaction != null ? (List<R>) transaction.resources.get(key) : null;
        // A copy is returned, so callers cannot change what the transaction will invoke.
        return resouces != null ? new ArrayList<R>(resouces) : Collections.<R>emptyList();
    }

    /**
     * Removes an enlisted list of resources by key
     *
     * @param key Key used to look up the desired list of resources
     * @param <R> Type of resources in the desired resource list
     * @return The desired resources or an empty list if no match could be found
     */
    @SuppressWarnings("unchecked")
    public static <R> List<R> delistResources(Object key) {
        DataTransaction transaction = TRANSACTION.get();
        List<R> resouces = transaction != null ? (List<R>) transaction.resources.remove(key) : null;
        // The removed list itself is returned, not a copy. Its resources get no further commit,
        // rollback or end callbacks.
        return resouces != null ? resouces : Collections.<R>emptyList();
    }

    /**
     * Creates a new transaction
     *
     * @param loader Loader to use for getting methods tagged for the transaction lifecycle
     */
    public static void begin(ObjectLoader loader) {
        begin(loader, true);
    }

    /**
     * Creates a new transaction
     *
     * @param loader Loader to use for getting methods tagged for the transaction lifecycle
     * @param atomic True if this transaction will commit atomically, or false if it will commit
     *        with its parent transaction and not with the global transaction if it exists.
     */
    public static void begin(ObjectLoader loader, boolean atomic) {
        // There are three cases: no transaction starts a new top-level layer, a non-atomic layer
        // under an atomic one only bumps a counter, and anything under a non-atomic layer pushes a
        // new linked layer.
        DataTransaction transaction = TRANSACTION.get();
        ObjectLoader currentLoader = loader;
        if (transaction == null) {
            I18N.trace("Beginning new transaction");

            if (currentLoader == null) {
                // A default loader is created only at the top level. Nested layers reuse the
                // current loader when none is given.
                currentLoader = ObjectLoader.DEFAULT.newLoader();
            }

            TRANSACTION.set(new DataTransaction(null, currentLoader, atomic));
        } else {
            I18N.trace("Creating new transaction layer");
            // Update existing active transaction
            if (transaction.atomic) {
                if (atomic) {
                    // Any atomic begin while an atomic transaction is current is rejected, even
                    // through intervening non-atomic begins. Those begins never replace the
                    // current atomic object.
                    throw new IllegalStateException("Atomic transactions cannot be nested");
                }
                // Update the last seen atomic layer
                transaction.atomicLayers++;

                // Update loader if one was provided
                if (currentLoader != null) {
                    // The loader is replaced on the shared atomic transaction. Ending this layer
                    // does not restore the previous loader.
                    transaction.loader = currentLoader;
                }
            } else {
                if (currentLoader == null) {
                    currentLoader = transaction.loader;
                }

                // Set the current transaction layer to a new transaction from here on
                TRANSACTION.set(new DataTransaction(transaction, currentLoader, atomic));
            }
        }
    }

    /**
     * Commits the currently active transaction. This method does nothing if no atomic transaction is
     * active.
     *
     * @throws TransactionFailureException An exception occurred during a commit invocation
     */
    public static void commit() throws TransactionFailureException {
        DataTransaction transaction = getIfAtomic();
        // Commit runs at most once, and only on the atomic transaction itself, never from inside a
        // counted nested layer.
        if (transaction == null || transaction.commitInvoked || transaction.atomicLayers > 0) {
            return;
        }

        I18N.trace("Committing transaction");

        // Set the flag that commit has been invoked
        transaction.commitInvoked = true;

        // Commit is fail-fast: the first failing resource stops commits on the ones after it.
        List<Throwable> caught = transaction.invokeOnResources(TransactionCommit.class, true);

        if (caught.size() > 0) {
            // commitSuccess stays false on this path, so a later rollback() or end() still rolls
            // back.
            throw new TransactionFailureException("Unable to commit transaction", caught);
        }

        // Set the success flag, this prevents any later rollback
        transaction.commitSuccess = true;
    }

    /**
     * Rolls back the currently active transaction. This method does nothing if no atomic transaction is
     * active.
     *
     * @throws TransactionFailureException An exception occurred during a rollback invocation
     */
    public static void rollback() throws TransactionFailureException {
        DataTransaction transaction = getIfAtomic();
        // Rollback is skipped once a commit has fully succeeded, and it runs at most once.
        if (transaction == null || transaction.rollbackInvoked || transaction.commitSuccess
                || transaction.atomicLayers > 0) {
            return;
        }

        I18N.trace("Rolling back transaction");

        // Set the flag that rollback has been invoked
        transaction.rollbackInvoked = true;

        // Rollback is not fail-fast: every resource is called even if earlier ones fail, and all
        // errors are collected.
        List<Throwable> caught = transaction.invokeOnResources(TransactionRollback.class, false);

        if (caught.size() > 0) {
            throw new TransactionFailureException("Unable to rollback transaction", caught);
        }
    }

    /**
     * Ends a transaction. This method behaves differently depending on the number of active
     * transactions in the current thread.
     * <ul>
     * <li>No active transactions : This method returns immediately to prevent any unnecessary
     * overhead</li>
     * <li>This is the last active transaction : This method invokes rollback if necessary and
     * signals the end of the top-level transaction by invoking @TransactionEnd methods</li>
     * <li>This is not the last active transaction : The most recent transaction is decremented. No
     * other methods get invoked</li>
     * </ul>
     *
     * @return Exception that occurred when ending this transaction or null if no error occurred
     */
    public static TransactionFailureException end() {
        DataTransaction transaction = TRANSACTION.get();
        if (transaction == null) {
            return null;
        }

        try {
            I18N.trace("Ending transaction");

            List<Throwable> caught = new ArrayList<Throwable>();
            // A counted nested layer skips every callback. The finally block only decrements the
            // counter.
            if (transaction.atomicLayers == 0) {
                // Check for rollback
                if (transaction.atomic
                        && !transaction.commitSuccess
                        && !transaction.rollbackInvoked) {
                    caught.addAll(transaction.invokeOnResources(TransactionRollback.class, false));
                }

                // TransactionEnd runs on every layer object that ends, non-atomic ones included,
                // and it runs even after a rollback failure.
                caught.addAll(transaction.invokeOnResources(TransactionEnd.class, false));
            }

            // Errors are returned rather than thrown, so callers typically calling end() from a
            // finally block do not mask their own exception.
            return caught.size() > 0 ? new TransactionFailureException("Unable to end transaction",
                    caught) : null;
        } finally {
            // Update reference to the current transaction
            if (transaction.atomicLayers > 0) {
                transaction.atomicLayers--;
            } else if (transaction.parent != null) {
                TRANSACTION.set(transaction.parent);
            } else {
                // remove() clears the entry entirely, so a reused pool thread starts with no
                // transaction.
                TRANSACTION.remove();
            }
        }
    }

    /**
     * Gets the current active transaction if it is an atomic transaction
     *
     * @return Current atomic transaction or null if none
     */
    private static DataTransaction getIfAtomic() {
        DataTransaction transaction = TRANSACTION.get();
        return transaction != null && transaction.atomic ? transaction : null;
    }

    /**
     * Invokes the provided annotation on all tracked transaction resources
     *
     * @param annotation Annotation of the methods being invoked
     * @param failFast Stop invoking methods after the first error occurs
     * @return List containing the errors that occurred
     */
    private List<Throwable> invokeOnResources(Class<? extends Annotation> annotation,
            boolean failFast) {
        List<Throwable> caught = new ArrayList<Throwable>();
        for (List<Object> list : resources.values()) {
            for (Object resource : list) {
                try {
                    I18N.trace("Invoking {0} on {1}", annotation, resource);
                    // Null entries are skipped but still traced.
                    if (resource != null) {
                        loader.invokeMethodsWith(resource, annotation);
                    }
                } catch (Throwable t) {
                    // Throwables of every kind, including Errors, are collected instead of
                    // propagating.
                    caught.add(t);
                    if (failFast) {
                        // Do not invoke further resources
                        return caught;
                    }
                }
            }
        }
        return caught;
    }

    /*
     * Binding util used to interface with the framework for thread local context propagation.
     */
    @DefaultBinding(ThreadLocalDataTransaction.class)
    public static class ThreadLocalDataTransaction implements ThreadLocalContext<Boolean> {
        private ThreadLocalDataTransaction() {}

        @Override
        public Boolean getContext() {
            // The context reported is always null. Passing null to setContext opens a fresh
            // non-atomic layer.
            return null;
        }

        @Override
        public Boolean setContext(Boolean value) {
            // A null value begins a non-atomic layer and returns TRUE. Passing that TRUE back ends
            // the layer. Boolean.FALSE and anything else does nothing.
            if (value == null) {
                begin(null, false);
                return true;
            }

            if (Boolean.TRUE.equals(value)) {
                TransactionFailureException failure = end();
                if (failure != null) {
                    I18N.trace("{0} while restoring context", failure, failure.getMessage());
                }
            }

            return null;
        }
    }
}
