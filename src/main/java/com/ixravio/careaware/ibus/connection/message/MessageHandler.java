package com.ixravio.careaware.ibus.connection.message;

import com.ixravio.careaware.ibus.connection.exception.IBusHandlerException;

/**
 * A typical {@link MessageHandler} will implement {@link MessageHandler#onMessage(IBusMessage)}
 * to process incoming messages.  Handler methods must be thread-safe.
 * 
 * Handlers should throw exceptions if incoming messages cannot be processed.  The underlying
 * iBus transport will automatically redeliver the message for subsequent handling.
 * 
 * Handlers are registered to receive messages using {@link IBusConnection#getMessageSubscriptionManager()}.
 * 
 */
public interface MessageHandler
{
    /**
     * Method invoked when an incoming message is delivered to this handler.
     * 
     * Developers should ensure that this method is thread-safe.
     * 
     * @param message
     * @throws IBusHandlerException
     * @throws Exception
     */
    public void onMessage(IBusMessage message) throws IBusHandlerException, Exception;
}
