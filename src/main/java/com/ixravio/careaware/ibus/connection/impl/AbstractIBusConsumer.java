package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;

/**
 * The Class AbstractIBusConsumer. Base implementation for an iBus consumer that belongs to a
 * subscription manager.
 * 
 */
public abstract class AbstractIBusConsumer<S extends AbstractSubscription, M extends AbstractSubscriptionManager<S, ?, ?, ?>>
        implements IBusConsumer<S> {

    /**
     * The owning manager stays fixed for the consumer's whole life.
     */
    protected final M manager;
    /**
     * Not final, unlike manager. Subclasses may reassign it, and getSubscription returns whatever
     * is currently assigned.
     */
    protected S subscription;

    /**
     * Instantiates a new abstract iBus consumer
     * 
     * @param manager
     *            the manager
     * @param subscription
     *            the subscription
     */
    protected AbstractIBusConsumer(M manager, S subscription) {
        this.manager = manager;
        this.subscription = subscription;
    }

    @Override
    public S getSubscription() {
        return subscription;
    }

    protected abstract void register() throws IBusConnectionException;
}
