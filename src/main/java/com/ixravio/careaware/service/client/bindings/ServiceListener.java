package com.ixravio.careaware.service.client.bindings;

import java.util.Map;

/**
 * The ServiceListener is sub-interface for use by the CareAware services.  It adds support for setting status 
 * as a return value and the ability to access incoming messages through a standardized interface..
 *
 * @see ServiceClientBindings
 *
 */
public interface ServiceListener extends ServiceMessageListener {

    /**
     * Called to process an incoming message.  This method will be called be a callback mechanism.  This method should 
     * not call any time consuming tasks (such as reading from LPM) and should have as little functionality as possible 
     * in it.  Any errors thrown out of this method will be ignored and logged so they do not stop the processing of 
     * incoming messages.  YOU SHOULD NEVER DIRECTLY CALL THIS METHOD!
     * 
     * @param _obj    The incoming message object.
     * @param _source The source service name.
     * @param _sourceHeaders The headers from the source service.
     * 
     * @return A status code indicating the disposition of the message.  Any value less than one is considered a 
     * success. Any positive value is considered a failure, however the positive value may be checked by not yet 
     * implemented, so any error codes you wish processed should be negative.
     */
    int onMessage(Object _obj, String _source, Map _sourceHeaders);
}
