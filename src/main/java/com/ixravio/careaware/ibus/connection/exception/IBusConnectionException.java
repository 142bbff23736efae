package com.ixravio.careaware.ibus.connection.exception;

import com.ixravio.careaware.ibus.core.observable.Observers;

/**
 * This is a general exception that can occur at a variety of layers with the iBus connection including remote exceptions.
 *
 */
public class IBusConnectionException extends Exception {
    /** {@value} */
    private static final long serialVersionUID = 1L;

    /**
     * Only written by updateRemoteCause; getRemoteCause reads the live cause first.
     */
    @Deprecated
    private String remoteCause;

    /**
     * Instantiates a new iBus connection exception.
     */
    public IBusConnectionException() {
        super();
        // Observers are notified from inside this constructor, before any subclass constructor
        // body or field initializer has run. An observer therefore sees an IBusHandlerException
        // with a null failure action and an IBusRemoteInvocationException with throwRemotely still
        // false.
        Observers.notify(this);
    }

    /**
     * Instantiates a new iBus connection exception.
     *
     * @param message the message
     */
    public IBusConnectionException(String message) {
        super(message);
        Observers.notify(this);
    }

    /**
     * Instantiates a new iBus connection exception.
     *
     * @param cause the cause
     */
    public IBusConnectionException(Throwable cause) {
        super(cause);
        // super(cause) does not go through initCause, so the remote cause has to be refreshed here
        // as well.
        updateRemoteCause();
        Observers.notify(this);
    }

    /**
     * Instantiates a new iBus connection exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public IBusConnectionException(String message, Throwable cause) {
        super(message, cause);
        updateRemoteCause();
        Observers.notify(this);
    }

    /**
     * Gets the remote cause (ie - exception on the remote side).
     *
     * @return the remote cause or {@code null} if the exception did not originate from the remote side
     * @deprecated
     */
    @Deprecated
    public String getRemoteCause() {
        // Falls back to the stored value when the cause is not a RemoteCauseException.
        return this.getCause() instanceof RemoteCauseException ?
                ((RemoteCauseException)this.getCause()).getRemoteStack()
                : this.remoteCause;
    }

    @Override
    public synchronized Throwable initCause(Throwable cause) {
        // Throwable.initCause throws IllegalStateException if a cause was already set, including
        // one passed to a constructor. In that case the refresh below does not run.
        super.initCause(cause);
        updateRemoteCause();
        return this;
    }

    /**
     * Updates the remote cause.
     */
    private void updateRemoteCause() {
        this.remoteCause = this.getCause() instanceof RemoteCauseException ?
                ((RemoteCauseException)this.getCause()).getRemoteStack()
                : null;
    }
}
