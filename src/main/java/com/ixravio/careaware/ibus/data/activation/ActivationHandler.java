package com.ixravio.careaware.ibus.data.activation;

/**
 * An interface for a class that handles activation.
 * <p>
 * Activation is when the infrastructure tells the handler that the infrastructure associated with
 * the handler should be initialized. These methods will be called by the {@link ActivationManager}
 * the handler is joined on. The onActivate and onDeactivate methods will each be invoked from an
 * internal managed thread.
 * <p>
 * Activation is dynamic and depends on how many other handlers are joined and operating under the
 * same {@link ActivationManager} as the given ActivationHandler. The ActivationHandler's
 * infrastructure will be active if it is one of a maximum number of active handlers.
 */
public interface ActivationHandler {
    /**
     * The implementing class should initialize any infrastructure required. This callback is
     * invoked asynchronously by the {@link ActivationManager} of which it is joined and is called
     * for each instance it is joined. Extra care should be taken when implementing this method if
     * the {@link ActivationHandler} is joined on multiple instances.
     */
    public void onActivate();

    /**
     * The implementing class should clean up any infrastructure used. This callback is invoked
     * asynchronously by the {@link ActivationManager} of which it is joined and is called for each
     * instance it is joined.
     */
    public void onDeactivate();
}
