/*
 * Builds immutable messages that pair the payload and properties held by IBusPayload with one or
 * more channels. A Builder collects channels into a copied set, and build() passes the builder to
 * the protected constructor, which rejects an empty channel set and copies it into a list. copy()
 * goes the other way, seeding a new Builder from an existing message so a variant can be built
 * without touching the original.
 */
package com.ixravio.careaware.ibus.connection.message;

import com.ixravio.careaware.ibus.connection.impl.IBusPayload;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * An immutable message instance that will be delivered over the iBus connection.
 * 
 */
public class IBusMessage extends IBusPayload
{
    private static final I18N I18N = I18NFactory.createI18N(IBusMessage.class);

    private final List<String> channels;

    /* Constructors */

    protected IBusMessage(Builder b)
    {
        super(b);

        // validate channels
        if (IBusUtils.isEmpty(b.channels)) {
            throw new IllegalArgumentException(I18N.translate("error.invalidChannels", "At least one channel must be provided"));
        }
        // Copying here means later changes to the builder's set cannot alter this message.
        this.channels = new ArrayList<String>(b.channels);
    }

    /* Getters */

    public String getChannel()
    {
        // The constructor guarantees at least one channel, so index 0 always exists.
        return channels.get(0);
    }

    public List<String> getChannels()
    {
        // Read-only view, so callers cannot change the message's channels.
        return Collections.unmodifiableList(channels);
    }

    public int getDeliveryCount()
    {
        return getProperty("IBUS_DELIVERY_COUNT", 0);
    }

    public long getSendTimestamp()
    {
        return getProperty("IBUS_SEND_TS", 0L);
    }

    /* Overrides */

    @Override
    public String toString()
    {
        return "IBusMessage[channels=" + channels + ", props=" + getPrintableProps() + "]";
    }

    @Override
    public int hashCode()
    {
        return IBusUtils.hashCode(super.hashCode(), channels);
    }

    @Override
    public boolean equals(Object object)
    {
        return super.equals(object) && IBusUtils.equal(channels, ((IBusMessage) object).channels);
    }

    /* Copy */

    public Builder copy()
    {
        return new IBusMessage.Builder(IBusMessage.this);
    }

    /* Builder */

    public static class Builder extends IBusPayload.Builder<Builder>
    {
        /**
         * Held as a set, so a channel given twice is kept once.
         */
        private final Set<String> channels;

        protected Builder(Collection<String> channels)
        {
            this.channels = IBusUtils.copySet(channels);
        }

        public Builder(IBusMessage copy)
        {
            super(copy);
            this.channels = IBusUtils.copySet(copy.getChannels());
        }

        public IBusMessage build()
        {
            return new IBusMessage(this);
        }
    }

}
