package com.ixravio.careaware.ibus.connection.message;

import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;

/**
 * <b>Background information:</b>
 * This class is part of a set of wrapper classes for the standard functional interfaces such as
 * {@link java.util.function.Consumer} and {@link java.util.function.BiConsumer}. This set of wrappers
 * was created to support use cases where exceptions can be thrown.
 *
 * <p><b>Usage information</b>:
 * Classes named {@code *Handler} are used for pass-through or callback handlers that generally
 * involve exception handling. In contrast, standard functional interfaces can be used for internal
 * data and state change events.
 *
 * <p><b>Implementation notes</b>:
 * The set of {@code *Handler} interfaces implementation are exception-safe and themselves generally do not throw
 * hard exceptions in favor of soft (checked) exceptions.
 */
public interface PublishFailureHandler {

    /**
     * Method invoked when pending publish has failed.
     *
     * @param message
     * @param exception
     */
    public void onFailure(IBusMessage message, IBusConnectionException exception);

}
