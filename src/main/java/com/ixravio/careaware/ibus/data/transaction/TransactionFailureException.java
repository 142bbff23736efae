package com.ixravio.careaware.ibus.data.transaction;

import java.util.List;

/**
 * Failure of transaction callbacks: the first error is the cause, the others are suppressed.
 */
public class TransactionFailureException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * @param message the message
     * @param caught the errors raised by the callbacks
     */
    public TransactionFailureException(String message, List<Throwable> caught) {
        super(message, caught.isEmpty() ? null : caught.get(0));
        for (int i = 1; i < caught.size(); i++) {
            addSuppressed(caught.get(i));
        }
    }
}
