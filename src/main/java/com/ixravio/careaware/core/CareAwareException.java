/*
 * Declares a checked exception that carries a numeric error code alongside the usual message and
 * cause; every constructor delegates to the three-argument one, which is the only place the code
 * is stored.
 */
package com.ixravio.careaware.core;

/**
 * Base of the CareAware checked exceptions, carrying an error code (0 when none is given).
 */
public class CareAwareException extends Exception {
    private static final long serialVersionUID = 1L;

    private final long errorCode;

    public CareAwareException() {
        this(null, null, 0L);
    }

    public CareAwareException(String message) {
        this(message, null, 0L);
    }

    public CareAwareException(long errorCode) {
        this(null, null, errorCode);
    }

    public CareAwareException(String message, long errorCode) {
        this(message, null, errorCode);
    }

    public CareAwareException(Throwable cause) {
        // A null cause gives a null message; otherwise the message is the cause's toString, as
        // Throwable(Throwable) does.
        this(cause == null ? null : cause.toString(), cause, 0L);
    }

    public CareAwareException(String message, Throwable cause) {
        this(message, cause, 0L);
    }

    public CareAwareException(String message, Throwable cause, long errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public long getErrorCode() {
        return errorCode;
    }
}
