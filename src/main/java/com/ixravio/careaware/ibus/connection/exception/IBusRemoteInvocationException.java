package com.ixravio.careaware.ibus.connection.exception;

/**
 * A generic iBus exception that can be thrown remotely.
 *
 */
public class IBusRemoteInvocationException extends IBusConnectionException {
    /** {@value} */
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so after deserialization this is false, not true. The initializer also runs only
     * after the superclass constructor has notified Observers.
     */
    private transient boolean throwRemotely = true;

    /**
     * Instantiates a new iBus remote invocation exception.
     */
    public IBusRemoteInvocationException() {
    }

    /**
     * Instantiates a new iBus remote invocation exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public IBusRemoteInvocationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Instantiates a new iBus remote invocation exception.
     *
     * @param message the message
     */
    public IBusRemoteInvocationException(String message) {
        super(message);
    }

    /**
     * Instantiates a new iBus remote invocation exception.
     *
     * @param cause the cause
     */
    public IBusRemoteInvocationException(Throwable cause) {
        super(cause);
    }

    /**
     * Gets the remote message (ie - exception message on the remote side).
     *
     * @return the remote message or {@code null} if the exception did not originate from the remote side
     */
    public String getRemoteMessage() {
        // Null whenever the cause is not a RemoteCauseException, including when there is no cause.
        return this.getCause() instanceof RemoteCauseException ?
                ((RemoteCauseException)this.getCause()).getRemoteMessage()
                : null;
    }

    /**
     * Gets the remote cause (ie - exception stack trace on the remote side).
     *
     * @return the remote cause or {@code null} if the exception did not originate from the remote side
     */
    public String getRemoteStack() {
        return this.getCause() instanceof RemoteCauseException ?
                ((RemoteCauseException)this.getCause()).getRemoteStack()
                : null;
    }

    /**
     * Sets whether or not this should be thrown remotely. Default is true.
     *
     * @param throwRemotely whether or not this should be thrown on the remote side
     * @return this iBus remote invocation exception
     */
    public IBusRemoteInvocationException throwRemotely(boolean throwRemotely) {
        // Returns this for chaining, but typed as the base class, so a subclass's own type is lost
        // in the chain.
        this.throwRemotely = throwRemotely;
        return this;
    }

    /**
     * @return whether or not this should be thrown remotely
     */
    public boolean isThrowRemotely() {
        return this.throwRemotely;
    }
}
