package com.ixravio.careaware.ibus.connection.exception;

/**
 * Exception thrown when the remote side reports a bad request.
 *
 */
public class IBusBadRequestException extends IBusRemoteInvocationException {
    /** {@value} */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new iBus bad request exception.
     */
    public IBusBadRequestException() {
    }

    /**
     * Instantiates a new iBus bad request exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public IBusBadRequestException(String message, Throwable cause) {
        // Every constructor ends in IBusConnectionException, so each instance notifies Observers
        // while it is being built. throwRemotely is true once construction finishes.
        super(message, cause);
    }

    /**
     * Instantiates a new iBus bad request exception.
     *
     * @param message the message
     */
    public IBusBadRequestException(String message) {
        super(message);
    }

    /**
     * Instantiates a new iBus bad request exception.
     *
     * @param cause the cause
     */
    public IBusBadRequestException(Throwable cause) {
        super(cause);
    }
}
