/*
 * Tracks the outcome of publishing one IBusMessage: callers can poll for completion, block with or
 * without a time limit, and attach success, failure and finally callbacks, each of which returns a
 * FutureAck so calls can be chained.
 */
package com.ixravio.careaware.ibus.connection.message;

import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public interface FutureAck
{
    // getters

    public IBusMessage getMessage();

    // status checks

    public boolean isComplete();
    public boolean isCompletedExceptionally();

    // wait until completed

    public void await() throws IBusConnectionException, InterruptedException;
    /**
     * Unlike the untimed form, this can also end with TimeoutException.
     */
    public void await(long timeout, TimeUnit unit) throws IBusConnectionException, TimeoutException, InterruptedException;

    // configuration

    public FutureAck thenCall(PublishSuccessHandler success);
    public FutureAck exceptionally(PublishFailureHandler failure);
    public FutureAck thenFinally(Runnable finaly);
}
