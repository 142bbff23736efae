package com.ixravio.careaware.ibus.core.bind.exception;

/**
 * An object could not be created or initialised.
 */
public class FailedInstantiationException extends Exception {
    private static final long serialVersionUID = 1L;

    public FailedInstantiationException(String message) {
        super(message);
    }

    public FailedInstantiationException(String message, Throwable cause) {
        super(message, cause);
    }
}
