package com.ixravio.careaware.ibus.connection.exception;

import com.ixravio.careaware.ibus.core.IBusUtils;

/**
 * Represents a stack trace for an exception that occurred in a remote process.
 *
 */
public class RemoteCauseException extends Exception {
    /** {@value} */
    private static final long serialVersionUID = 1L;

    private final String remoteMessage;
    private final String remoteStack;

    /**
     * Instantiates a new remote cause exception.
     *
     * @param message the remote message
     * @param stack the remote stack trace
     */
    public RemoteCauseException(String message, String stack) {
        // Exception(String) leaves the cause uninitialized. Setting it to null here fixes it, so
        // any later initCause call throws IllegalStateException.
        super(format(message, stack));
        super.initCause(null);
        // A local stack would point at this constructor, not the remote failure. The remote stack
        // is carried in the message instead.
        this.setStackTrace(new StackTraceElement[0]);
        this.remoteMessage = message;
        this.remoteStack = stack;
    }

    /**
     * @return the remote exception message
     */
    public String getRemoteMessage() {
        return this.remoteMessage;
    }

    /**
     * @return the remote stack trace
     */
    public String getRemoteStack() {
        return this.remoteStack;
    }

    /**
     * Formats the message and stacktrace into a single message.
     *
     * @param message the string message (or {@code null})
     * @param stack the stack trace (or {@code null})
     * @return the formatted message
     */
    private static final String format(String message, String stack) {
        // A null message becomes "", and the block is added only when the stack is non-empty. For
        // message "boom" and stack "  at X  " the result is "boom", then the header line, then
        // "[Remotely Caused by]: at X" and "[End of remote cause]", each separated by CRLF.
        return (message != null ? message : "") + (IBusUtils.isEmpty(stack) ? "" : String.format(
                        "\r\n\t... The following is the stack trace from a remote process" +
                        "\r\n[Remotely Caused by]: %s\r\n[End of remote cause]",
                        stack.trim()));
    }
}
