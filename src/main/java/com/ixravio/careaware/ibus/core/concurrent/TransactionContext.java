package com.ixravio.careaware.ibus.core.concurrent;

import com.ixravio.careaware.ibus.core.bind.annotation.DefaultBinding;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-thread transaction name and key/value context of the work being done.
 */
public final class TransactionContext {
    static final I18N I18N = I18NFactory.createI18N(TransactionContext.class);

    private static final ThreadLocal<Map<String, String>> CONTEXT = new ThreadLocal<Map<String, String>>();

    /** Key under which the transaction name is kept. */
    public static final String TRANSACTION_NAME = "transaction";

    private TransactionContext() {
    }

    /**
     * @param key the context key
     * @return the value of the current thread, or null if not set
     */
    public static String get(String key) {
        Map<String, String> map = CONTEXT.get();
        return map == null ? null : map.get(key);
    }

    /**
     * @return a copy of the current thread's context, never null
     */
    public static Map<String, String> getAll() {
        Map<String, String> map = CONTEXT.get();
        return map == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(map);
    }

    /**
     * Functions that change the context.
     */
    public static final class Advanced {
        private Advanced() {
        }

        /**
         * Names the current transaction.
         *
         * @param category category, e.g. "IBusMessage"
         * @param name the name within the category
         */
        public static void setTransactionName(String category, String name) {
            setContext(TRANSACTION_NAME, category + "/" + name);
        }

        /**
         * Sets a value; a null value removes the key.
         *
         * @param key the context key
         * @param value the new value
         * @return the previous value
         */
        public static String setContext(String key, String value) {
            Map<String, String> map = CONTEXT.get();
            if (value == null) {
                return map == null ? null : map.remove(key);
            }
            if (map == null) {
                map = new LinkedHashMap<String, String>();
                CONTEXT.set(map);
            }
            return map.put(key, value);
        }

        /**
         * Sets a value.
         *
         * @param key the context key
         * @param value the new value
         * @param returnNew true to return the value now held, false to return the previous one
         * @return the new or the previous value
         */
        public static String setContext(String key, String value, boolean returnNew) {
            String previous = setContext(key, value);
            return returnNew ? value : previous;
        }

        /**
         * Starts a segment of the current transaction.
         *
         * @param category segment category
         * @param name segment name
         * @return the started segment; the caller ends it
         */
        public static TransactionSegment startSegment(String category, String name) {
            return new TransactionSegment(category, name);
        }

        /**
         * Replaces the whole context of the current thread.
         *
         * @param context the new context; null or empty clears it
         * @return the previous context, never null
         */
        public static Map<String, String> setAll(Map<String, String> context) {
            Map<String, String> previous = getAll();
            if (context == null || context.isEmpty()) {
                CONTEXT.remove();
            } else {
                CONTEXT.set(new LinkedHashMap<String, String>(context));
            }
            return previous;
        }
    }

    /**
     * Carries the transaction context to worker threads.
     */
    @DefaultBinding(ThreadLocalTransactionContext.class)
    public static class ThreadLocalTransactionContext implements ThreadLocalContext<Map<String, String>> {
        private ThreadLocalTransactionContext() {
        }

        @Override
        public Map<String, String> getContext() {
            return getAll();
        }

        @Override
        public Map<String, String> setContext(Map<String, String> value) {
            return Advanced.setAll(value);
        }
    }
}
