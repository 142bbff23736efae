/*
 * DataTransaction is checked here through resources whose annotated commit, rollback and end
 * methods append "name.method" to a shared list, so each test can assert the exact order of these
 * calls. A test begins a layer with the default ObjectLoader, enlists resources, may commit, and
 * then ends the layer. After each test, no layer may remain open.
 */
package com.ixravio.careaware.ibus.data.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.tenant.TenantContext;
import com.ixravio.careaware.ibus.data.transaction.annotation.TransactionCommit;
import com.ixravio.careaware.ibus.data.transaction.annotation.TransactionEnd;
import com.ixravio.careaware.ibus.data.transaction.annotation.TransactionRollback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DataTransactionTest {
    /**
     * JUnit creates a new test instance for each test method by default, so this list starts empty
     * in every test.
     */
    private final List<String> calls = new ArrayList<String>();
    private final ObjectLoader loader = ObjectLoader.DEFAULT;

    /**
     * The class is inner and not static so that its methods can append to the calls list of the
     * running test.
     */
    public class Resource {
        private final String name;
        private final boolean failCommit;

        Resource(String name, boolean failCommit) {
            this.name = name;
            this.failCommit = failCommit;
        }

        @TransactionCommit
        public void commit() {
            calls.add(name + ".commit");
            // The commit is recorded before the throw, so a failed commit still shows up in the
            // list ahead of the rollbacks.
            if (failCommit) {
                throw new IllegalStateException(name);
            }
        }

        @TransactionRollback
        public void rollback() {
            calls.add(name + ".rollback");
        }

        @TransactionEnd
        public void end() {
            calls.add(name + ".end");
        }
    }

    @AfterEach
    void noTransactionLeft() {
        // A test that leaves a layer open fails here, even when its own assertions passed.
        assertFalse(DataTransaction.isTransacted());
    }

    @Test
    void commitThenEndSkipsRollback() throws Exception {
        DataTransaction.begin(loader);
        DataTransaction.enlist(new Resource("a", false), new Resource("b", false));
        DataTransaction.commit();
        assertNull(DataTransaction.end());
        // The commit succeeded, so end runs no rollback. Commits and then ends run in enlistment
        // order, a before b.
        assertEquals(List.of("a.commit", "b.commit", "a.end", "b.end"), calls);
    }

    @Test
    void failedCommitStopsAndEndRollsBack() {
        DataTransaction.begin(loader);
        DataTransaction.enlist(new Resource("a", true), new Resource("b", false));
        // The IllegalStateException thrown by a's commit reaches the caller as a
        // TransactionFailureException. The commit of b never runs, because the list has no
        // "b.commit".
        assertThrows(TransactionFailureException.class, DataTransaction::commit);
        assertNull(DataTransaction.end());
        // Both resources are rolled back, a included even though its commit failed. The rollbacks
        // come ahead of both ends.
        assertEquals(List.of("a.commit", "a.rollback", "b.rollback", "a.end", "b.end"), calls);
    }

    @Test
    void nestedLayers() throws Exception {
        // A non-atomic layer inside an atomic one is only counted: its commit and end do nothing.
        DataTransaction.begin(loader, true);
        DataTransaction.enlist(new Resource("outer", false));
        DataTransaction.begin(loader, false);
        DataTransaction.enlist(new Resource("inner", false));
        // This commit falls on the counted inner layer and does nothing, so the outer layer stays
        // uncommitted.
        DataTransaction.commit();
        assertNull(DataTransaction.end());
        assertEquals(List.of(), calls);
        // Ending the uncommitted outer layer rolls back both resources, because the inner one was
        // enlisted into the outer layer.
        assertNull(DataTransaction.end());
        assertEquals(List.of("outer.rollback", "inner.rollback", "outer.end", "inner.end"), calls);
        calls.clear();

        // An atomic layer inside a non-atomic one is a layer of its own.
        DataTransaction.begin(loader, false);
        DataTransaction.enlist(new Resource("outer", false));
        DataTransaction.begin(loader, true);
        DataTransaction.enlist(new Resource("inner", false));
        // Only the inner atomic layer is committed, so only "inner.commit" appears.
        DataTransaction.commit();
        assertNull(DataTransaction.end());
        // The outer non-atomic layer ends with no commit and no rollback, so only "outer.end" is
        // recorded.
        assertNull(DataTransaction.end());
        assertEquals(List.of("inner.commit", "inner.end", "outer.end"), calls);
    }

    @Test
    void contextualTaskRunsInALayerOfItsOwn() throws Exception {
        // The wrapped executor runs each task with the submitter's tenant key and inside a layer
        // of its own.
        ExecutorService pool = IBusUtils.withContext(Executors.newSingleThreadExecutor());
        TenantContext.Advanced.setKey("t1");
        try {
            pool.submit(() -> {
                assertEquals("t1", TenantContext.getKey());
                assertTrue(DataTransaction.isTransacted());
                DataTransaction.enlist(new Resource("worker", false));
            }).get();
        } finally {
            // The key is reset so that later tests on this thread don't see "t1".
            TenantContext.Advanced.setKey(null);
            pool.shutdown();
        }
        // The layer ends after the task, on the worker.
        assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals(List.of("worker.end"), calls);
    }
}
