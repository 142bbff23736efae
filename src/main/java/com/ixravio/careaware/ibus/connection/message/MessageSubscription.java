/*
 * Binds a MessageHandler to the channels and filters kept by AbstractSubscription. The Builder
 * takes a handler directly, wraps a listener object and its class in a ReflectionMessageHandler
 * with optional extra filters, or starts from an existing subscription. build() hands the builder
 * to the protected constructor. Equality and hashing combine channels, filters and handler, so two
 * subscriptions match only when all three match.
 */
package com.ixravio.careaware.ibus.connection.message;

import com.ixravio.careaware.ibus.connection.impl.AbstractSubscription;
import com.ixravio.careaware.ibus.connection.impl.ReflectionMessageHandler;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.expression.AbstractQualifier;

public class MessageSubscription extends AbstractSubscription
{
    /**
     * Marked transient, so the handler is not written out if a subscription is serialized, and a
     * deserialized copy comes back with a null handler.
     */
    private final transient MessageHandler handler;

    /* Constructor */

    protected MessageSubscription(Builder builder)
    {
        super(builder);
        this.handler = builder.handler;
    }

    /* Getters */

    public MessageHandler getHandler()
    {
        return handler;
    }

    /* Overrides */

    @Override
    public String toString()
    {
        return "MessageSubscription[handler=" + handler + ", channels=" + channels + ", filters=" + filters + "]";
    }

    @Override
    public int hashCode()
    {
        return IBusUtils.hashCode(channels, filters, handler);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        // Requires the exact same class, so a subclass instance is never equal to a plain
        // MessageSubscription.
        if (obj == null || (getClass() != obj.getClass()))
        {
            return false;
        }

        MessageSubscription o = (MessageSubscription) obj;
        return IBusUtils.equal(channels, o.channels)
                && IBusUtils.equal(filters, o.filters)
                && IBusUtils.equal(handler, o.handler);
    }

    /* Builder */

    public static class Builder extends AbstractSubscription.Builder<Builder>
    {
        private MessageHandler handler;

        public Builder(MessageHandler handler)
        {
            handler(handler);
        }

        public <L> Builder(L listener, Class<L> klass)
        {
            // A null here means no additional filters are applied.
            this(new ReflectionMessageHandler(listener, klass, null));
        }

        public <L> Builder(L listener, Class<L> klass, AbstractQualifier<?> addtlFilters)
        {
            this(new ReflectionMessageHandler(listener, klass, addtlFilters));
        }

        public Builder(MessageSubscription copy)
        {
            super(copy);
            // The copy shares the same handler object rather than a duplicate of it.
            handler(copy.getHandler());
        }

        public Builder handler(MessageHandler handler)
        {
            this.handler = handler;
            return this;
        }

        @Override
        public MessageSubscription build()
        {
            return new MessageSubscription(this);
        }
    }
}
