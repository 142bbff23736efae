package com.ixravio.careaware.ibus.connection.exception;

/**
 * Exception thrown when the remote side forbids the request.
 *
 */
public class IBusForbiddenException extends IBusRemoteInvocationException {
    /** {@value} */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new iBus forbidden exception.
     */
    public IBusForbiddenException() {
    }

    /**
     * Instantiates a new iBus forbidden exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public IBusForbiddenException(String message, Throwable cause) {
        // Construction notifies Observers through IBusConnectionException. Remote message and
        // stack are available only when the cause is a RemoteCauseException.
        super(message, cause);
    }

    /**
     * Instantiates a new iBus forbidden exception.
     *
     * @param message the message
     */
    public IBusForbiddenException(String message) {
        super(message);
    }

    /**
     * Instantiates a new iBus forbidden exception.
     *
     * @param cause the cause
     */
    public IBusForbiddenException(Throwable cause) {
        super(cause);
    }
}
