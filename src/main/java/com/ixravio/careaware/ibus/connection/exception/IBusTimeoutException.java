package com.ixravio.careaware.ibus.connection.exception;

/**
 * A timeout occurred. The action MAY have succeeded despite the timeout so this exception should not be used as a sign
 * that the action did not complete.
 *
 */
public class IBusTimeoutException extends IBusConnectionException {
    private static final long serialVersionUID = -294858428635668929L;

    /**
     * Raising this does not mean the action failed; callers must not treat it as a rollback
     * signal.
     */
    public IBusTimeoutException() {
        super();
    }

    public IBusTimeoutException(String message) {
        super(message);
    }

    public IBusTimeoutException(Throwable cause) {
        super(cause);
    }

    public IBusTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
