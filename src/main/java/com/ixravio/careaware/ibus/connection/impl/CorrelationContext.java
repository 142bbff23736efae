package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.core.concurrent.TransactionContext;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.UUID;

/**
 * Utility for working with bus correlation ids.
 * <p>
 * Correlation ids are kept in the {@link TransactionContext}.
 * </p>
 * 
 */
public class CorrelationContext {
    /** The property context key */
    public static final String CORRELATION_ID_HEADER = "Ixravio-Correlation-Id";
    
    private static final I18N I18N = I18NFactory.createI18N(CorrelationContext.class);
    
    /**
     * Get the current correlation id.
     * @return id or {@code null} if not set.
     */
    public static String getId() {
        // The id is read from the transaction context under the header name, so it follows
        // whatever context is current.
        return TransactionContext.get(CORRELATION_ID_HEADER);
    }
    
    /**
     * Generate a unique correlation id.
     * @return id
     */
    public static String generateId() {
        // Each call gives a fresh random UUID, 36 characters in text form, and never reads or
        // changes the context.
        String correlationId = UUID.randomUUID().toString();
        I18N.trace("Generated correlationId={0}", correlationId);
        return correlationId;
    }
    
    /**
     * Advanced functionality for managing correlation ids.
     */
    public static class Advanced {
        /**
         * Generate an id and set it to the current context.
         * @return the id.
         */
        public static String generateAndSet() {
            // The id is generated first, then stored, so the returned value is exactly what getId
            // will report.
            return setId(generateId());
        }
        
        /**
         * Set the correlation id to the current context.
         * @param correlationId the new correlation id.
         * @return the correlation id.
         */
        public static String setId(final String correlationId) {
            // The id is stored under the same key that getId reads.
            return TransactionContext.Advanced.setContext(CORRELATION_ID_HEADER, correlationId, true);
        }
    }
}
