package com.ixravio.careaware.ibus.connection.request;

/**
 * Handles failed asynchronous request transactions. 
 *
 */
public interface RequestFailureHandler {
    
    /**
     * Handles a failure response to a request.
     * @param request The request that failed
     * @param thrown
     *      The thrown exception.
     */
    void onFailure(IBusRequest request, Exception thrown);
}
