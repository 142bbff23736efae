package com.ixravio.careaware.ibus.connection.request;

import com.ixravio.careaware.ibus.connection.exception.IBusHandlerException;
import com.ixravio.careaware.ibus.connection.reply.IBusReply;

/**
 * Handles asynchronous request transactions. <br>
 * Implementations of this interface should be thread safe.
 *
 */
public interface RequestHandler {

    /**
     * Handles a request and returns a reply.
     *
     * @param request
     *            The request.
     * @return The reply.
     * @throws IBusHandlerException
     *             If the exception is an iBus application exception.
     * @throws Exception
     *             If there is any other error while handling the request.
     */
    IBusReply onRequest(
            IBusRequest request)
            throws IBusHandlerException, Exception;
}
