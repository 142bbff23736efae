/*
 * Exception for a failed service transaction; it carries only a message, passed to
 * CareAwareException.
 */
package com.ixravio.careaware.service;

import com.ixravio.careaware.core.CareAwareException;

/**
 * Failure of a service transaction.
 */
public class CareAwareServiceException extends CareAwareException {
    private static final long serialVersionUID = 1L;

    public CareAwareServiceException(String message) {
        super(message);
    }
}
