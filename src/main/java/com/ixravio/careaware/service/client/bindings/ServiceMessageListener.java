package com.ixravio.careaware.service.client.bindings;

/**
 * The ServiceMessageListener marks the callback that will be invoked when a message is processed from a service.
 * {@link ServiceClientBindings} will automatically filter incoming messages based on the registered messages.
 *
 * @see ServiceClientBindings
 */
@Deprecated
public interface ServiceMessageListener {
    /**
     * Called to process an incoming message.  This method will be called be a callback mechanism.
     * This method should not call any time consuming tasks (such as reading from LPM) and should have as little functionality as possible
     * in it. Any errors thrown out of this method will be ignored and logged so they do not stop the processing of incoming messages.
     * YOU SHOULD NEVER DIRECTLY CALL THIS METHOD!
     *
     * 
     * @param _xmlDoc The incoming message.  This value will be a Java object representing the messages contents.
     */
    public void onMessage(Object _xmlDoc);
}
