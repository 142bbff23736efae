package com.ixravio.careaware.ibus.connection.request;

import com.ixravio.careaware.ibus.connection.impl.AbstractSubscription;
import com.ixravio.careaware.ibus.core.IBusUtils;

/**
 * The definition of what is subscribed to including the handler, channels, and filters.
 *
 * @see RequestSubscriptionManager#register(RequestSubscription)
 */
public class RequestSubscription extends AbstractSubscription {

    /* Handler */
    protected final transient RequestHandler handler;

    /**
     * Constructor.
     * 
     * @param builder
     *            a Builder instance
     */
    protected RequestSubscription(Builder builder) {
        super(builder);
        // The handler is transient, so it is null after Java deserialization.
        this.handler = builder.handler;
    }

    /** @return the handler */
    public RequestHandler getHandler() {
        return handler;
    }

    @Override
    public String toString() {
        return "RequestSubscription[handler=" + handler + ", channels=" + channels +
                ", filters=" + filters + "]";
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, which keeps equal subscriptions hashing alike. The
        // handler takes part through its own equals and hashCode.
        return IBusUtils.hashCode(new Object[]{channels, filters, handler});
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires an exact class match, so a subclass instance is never equal to a plain
        // RequestSubscription. This keeps equals symmetric.
        if ((obj == null) ||
                (!getClass().equals(obj.getClass()))) {
            return false;
        }

        final RequestSubscription o = (RequestSubscription) obj;
        // @formatter:off
        return IBusUtils.equal(channels, o.channels) &&
               IBusUtils.equal(filters, o.filters) &&
               IBusUtils.equal(handler, o.handler);
        // @formatter:on
    }

    /** A builder to build request subscriptions. */
    public static class Builder extends AbstractSubscription.Builder<Builder> {

        /**
         * The handler which will handle the requests.
         */
        private RequestHandler handler;

        /**
         * Constructor.
         * @param handler
         *      The handler.
         */
        public Builder(RequestHandler handler) {
            handler(handler);
        }

        /**
         * Constructor.
         * @param copy
         *      The request subscription to use as a template.
         */
        public Builder(RequestSubscription copy) {
            super(copy);
            // The copy shares the template's handler instance.
            handler(copy.getHandler());
        }

        /**
         * @param handler
         *            The handler to handle the subscription.
         * @return The current builder for chaining.
         */
        public Builder handler(RequestHandler handler) {
            this.handler = handler;
            return this;
        }

        @Override
        public RequestSubscription build() {
            return new RequestSubscription(this);
        }
    }
}
