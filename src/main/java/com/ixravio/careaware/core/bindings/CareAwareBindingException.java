package com.ixravio.careaware.core.bindings;

import com.ixravio.careaware.core.CareAwareException;

/**
 * Failure of a service client binding; error code 16 means a timeout.
 */
public class CareAwareBindingException extends CareAwareException {
    private static final long serialVersionUID = 1L;

    public CareAwareBindingException(String message, long errorCode) {
        super(message, errorCode);
    }

    public CareAwareBindingException(String message, Throwable cause, long errorCode) {
        super(message, cause, errorCode);
    }
}
