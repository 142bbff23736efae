package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;

/**
 * Interface for class that wraps some queue based iBus subscription, ie: a message or request subscription. Used to have consistent
 * validation strategies for both message and request subscribers across connections.
 *
 * @param <S>
 *          the subscription type: message or request
 */
public interface IBusConsumer<S extends AbstractSubscription> {

  /**
   * The current subscription or null
   */
  S getSubscription();

  /**
   * Closes the existing subscription and replaces it with the new subscription.
   */
  boolean update(S subscription) throws IBusConnectionException;

  /**
   * Stops this subscription but does not delete the already created queues in iBus.
   */
  void remove(boolean bye) throws IBusConnectionException;

  /**
   * @return the name of the associated queue for this consumer, may be null.
   */
  default String getQueueName() {
    // Consumers without a named queue keep this default, so callers must handle null.
    return null;
  }

}
