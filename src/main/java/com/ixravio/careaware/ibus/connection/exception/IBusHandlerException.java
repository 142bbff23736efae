package com.ixravio.careaware.ibus.connection.exception;

/**
 * Thrown by a message or request handler to indicate that something went wrong.
 *
 * If the original exception (ie - specified in the {@link #getCause()} method) was an {@link IBusConnectionException}
 * that was thrown as a side-effect of trying to interact with the iBus remotely then these exception should be
 * re-thrown directly.
 *
 */
public class IBusHandlerException extends IBusConnectionException {
    private static final long serialVersionUID = -294858428635668929L;
    /**
     * May be null, which is what FailureAction.defaultAction() returns.
     */
    private final FailureAction failureAction;

    public IBusHandlerException(FailureAction failureAction) {
        // Observers are notified inside super(), before failureAction is assigned.
        super();
        this.failureAction = failureAction;
    }

    public IBusHandlerException(String message, FailureAction failureAction) {
        super(message);
        this.failureAction = failureAction;
    }

    public IBusHandlerException(Throwable cause, FailureAction failureAction) {
        super(cause);
        this.failureAction = failureAction;
    }

    public IBusHandlerException(String message, Throwable cause, FailureAction failureAction) {
        super(message, cause);
        this.failureAction = failureAction;
    }

    public FailureAction getFailureAction() {
        return this.failureAction;
    }
}
