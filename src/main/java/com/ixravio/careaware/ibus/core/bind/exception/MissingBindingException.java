package com.ixravio.careaware.ibus.core.bind.exception;

/**
 * No binding resolves a requested value.
 */
public class MissingBindingException extends Exception {
    private static final long serialVersionUID = 1L;

    public MissingBindingException(String message) {
        super(message);
    }
}
