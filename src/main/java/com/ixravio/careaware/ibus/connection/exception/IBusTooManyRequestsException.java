package com.ixravio.careaware.ibus.connection.exception;

/**
 * Exception thrown if the iBus is too busy to accept additional requests currently (TooManyRequests - 429)
 *
 */
public class IBusTooManyRequestsException extends IBusRemoteInvocationException {
    /** {@value} */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new iBus too many requests exception.
     */
    public IBusTooManyRequestsException() {
    }

    /**
     * Instantiates a new iBus too many requests exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public IBusTooManyRequestsException(String message, Throwable cause) {
        // Construction notifies Observers through IBusConnectionException. Remote message and
        // stack come only from a RemoteCauseException cause.
        super(message, cause);
    }

    /**
     * Instantiates a new iBus too many requests exception.
     *
     * @param message the message
     */
    public IBusTooManyRequestsException(String message) {
        super(message);
    }

    /**
     * Instantiates a new iBus too many requests exception.
     *
     * @param cause the cause
     */
    public IBusTooManyRequestsException(Throwable cause) {
        super(cause);
    }
}
