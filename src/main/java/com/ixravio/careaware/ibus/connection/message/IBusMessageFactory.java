package com.ixravio.careaware.ibus.connection.message;

import com.ixravio.careaware.ibus.connection.impl.IBusPayloadFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * Handles creating {@link IBusMessage} objects for publishing.  This class is primarily used
 * internally for creating builder instances.
 * In most cases, you should use {@link IBusConnection#newMessage()} or {@link IBusConnection#newMessage()}
 * instead of directly using this class.
 * 
 */
public class IBusMessageFactory extends IBusPayloadFactory<IBusMessageFactory>
{
    /* Builder */

    public static IBusMessageFactory newFactory()
    {
        return new IBusMessageFactory();
    }

    /**
     * The constructor is private, so instances come only from newFactory() or copy().
     */
    private IBusMessageFactory()
    {
        // do nothing
    }

    /* Copy */

    @Override
    public IBusMessageFactory copy()
    {
        // copyTo fills a fresh factory from this one, so later settings on either factory stay
        // separate.
        return copyTo(new IBusMessageFactory());
    }

    /* Builder Methods */

    /**
     * Configures a priority for any message
     * 
     * @param priority
     * @return
     */
    public IBusMessageFactory priority(int priority)
    {
        // The priority is stored as its decimal string, with no range check.
        return property("IBUS_PRIORITY", String.valueOf(priority));
    }

    /**
     * Configures a time-to-live (TTL) for any message.
     * 
     * @param duration
     * @param unit
     * @return
     */
    public IBusMessageFactory timeToLive(long duration, TimeUnit unit)
    {
        // The TTL is stored as milliseconds in a string. For example, timeToLive(5, SECONDS)
        // stores "5000".
        return property("IBUS_TTL", String.valueOf(unit.toMillis(duration)));
    }

    /**
     * Configures a delivery mode for any message.
     * <ul>
     * <li>1: non-persistent messages</li>
     * <li>2: persistent messages</li>
     * </ul>
     * 
     * @param mode
     * @return
     */
    public IBusMessageFactory deliveryMode(int mode)
    {
        // The mode is not checked, so any int is stored as given, not just 1 or 2.
        return property("IBUS_DELIVERY_MODE", String.valueOf(mode));
    }

    /**
     * Convenience method for a persistent delivery mode.  Equivalent to {@code deliveryMode(2)}.
     * 
     * @return
     */
    public IBusMessageFactory deliveryModePersistent()
    {
        return deliveryMode(2);
    }

    /* Builders */

    /**
     * Calls {@link IBusMessage.Builder#build()} on the result of {@link #newBuilder(String, Object)}.
     * 
     * @param payload
     * @return
     */
    public IBusMessage newMessage(String channel, Object payload)
    {
        return newBuilder(channel, payload).build();
    }

    public IBusMessage newMessage(Collection<String> channels, Object payload)
    {
        // An empty collection builds nothing and ends in the IllegalArgumentException from the
        // IBusMessage constructor.
        return newBuilder(channels, payload).build();
    }

    /**
     * @param payload
     * @return Builder instance for the provided arguments that can be used to construct a {@link IBusMessage} instance.
     */
    public IBusMessage.Builder newBuilder(String channel, Object payload)
    {
        // A single channel is wrapped in a one-element list so both overloads share one path.
        return newBuilder(Arrays.asList(channel), payload);
    }

    public IBusMessage.Builder newBuilder(Collection<String> channels, Object payload)
    {
        // The factory's own serializer is handed to update along with the payload for the new
        // builder.
        return update(new IBusMessage.Builder(channels), this.serializer, payload);
    }
}
