package com.ixravio.careaware.ibus.connection.request;

import com.ixravio.careaware.ibus.connection.impl.IBusPayloadFactory;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Request factory.
 *
 */
public class IBusRequestFactory extends
        IBusPayloadFactory<IBusRequestFactory> {

    private static final I18N I18N = I18NFactory.createI18N(IBusRequestFactory.class);

    /**
     * Creates a new request factory for the given channel.
     * @param channel
     *            The target channel.
     * @return The new request factory.
     */
    public static IBusRequestFactory newFactory(String channel) {
        // The channel is used exactly as given, with no prefix added.
        return new IBusRequestFactory(channel);
    }

    /**
     * Creates a new client request factory. The channel will be prefixed with REQUEST.
     *
     * @param clientName
     *            The name of the client.
     * @return The new request factory.
     * @deprecated Use {@link #newFactory(String)} instead.
     */
    @Deprecated
    public static IBusRequestFactory newClientFactory(String clientName) {
        // Prefixes the client name, so "orders" becomes channel "REQUEST.orders".
        return new IBusRequestFactory("REQUEST." + clientName);
    }

    // The target channel for the messages created by this factory
    private final String channel;

    /** The timeout in milliseconds for the request **/
    private long timeoutMillis;

    /**
     * Constructor
     *
     * @param channel
     *            The target channel
     */
    private IBusRequestFactory(
            String channel) {
        this.channel = channel;
    }

    @Override
    public IBusRequestFactory copy() {
        // timeoutMillis is private to this class, so the copy takes it over explicitly after
        // copyTo fills in the inherited settings.
        return copyTo(new IBusRequestFactory(channel)).timeout(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * @return Returns the channel.
     */
    public String getChannel() {
        return channel;
    }

    /**
     * @return the default timeout in milliseconds
     */
    public long getTimeout() {
        // Zero until timeout(long, TimeUnit) has been called.
        return timeoutMillis;
    }

    /**
     * Sets the default request timeout if none is specified during {@link #newRequest(String, Object)}.
     * @param timeout The timeout of the request.
     * @param unit The unit of measurement.
     * @return The current factory for chaining.
     * @see #getTimeout()
     */
    public IBusRequestFactory timeout(long timeout, TimeUnit unit) {
        // Stored in milliseconds, so finer units are truncated: 1500 microseconds becomes 1 ms.
        // TimeUnit.toMillis saturates at Long.MAX_VALUE rather than overflowing.
        timeoutMillis = unit.toMillis(timeout);
        return this;
    }

    /**
     * Creates a new request object based on the parameters specified. The timeout will be the default timeout.<br>
     * This calls {@link #newBuilder(String, Object, long, TimeUnit)}.
     *
     * @param transactionName
     *            The transaction to be executed on the server side handler.
     * @param payload
     *            The payload. This will be serialized with the factory's serializer.
     * @return The new request object
     */
    public IBusRequest newRequest(
            String transactionName,
            Object payload) {

        // The default is read when this is called, so a later timeout(...) call does not change
        // requests already built.
        return newBuilder(transactionName, payload, timeoutMillis, TimeUnit.MILLISECONDS).build();
    }

    /**
     * Creates a new request object based on the parameters specified, using the given timeout.<br>
     * This calls {@link #newBuilder(String, Object, long, TimeUnit)}.
     *
     * @param transactionName
     *            The transaction to be executed on the server side handler.
     * @param payload
     *            The payload. This will be serialized with the factory's serializer.
     * @param timeout
     *            The timeout of the request.
     * @param timeUnit
     *            The timeout unit.
     * @return The new request object
     */
    public IBusRequest newRequest(
            String transactionName,
            Object payload,
            long timeout,
            TimeUnit timeUnit) {

        return newBuilder(transactionName, payload, timeout, timeUnit).build();
    }

    /**
     * Creates a new file request object based on the parameters specified. The timeout will be the
     * default timeout.
     *
     * @param transactionName
     *            The transaction to be executed on the server side handler.
     * @param inFile
     *            An input file to be processed based on the transaction.
     * @param payload
     *            The payload. This will be serialized with the factory's serializer.
     * @return The new request object
     */
    public IBusRequest newFileRequest(
            String transactionName,
            File inFile,
            Object payload) {
        // The file is attached after the timeout and payload are set on the builder, and before
        // build.
        return newBuilder(transactionName, payload, timeoutMillis, TimeUnit.MILLISECONDS).incomingFile(inFile).build();
    }

    /**
     * Creates a new file request object, using the given timeout.
     *
     * @param transactionName
     *            The transaction to be executed on the server side handler.
     * @param inFile
     *            An input file to be processed based on the transaction.
     * @param payload
     *            The payload. This will be serialized with the factory's serializer.
     * @param timeout
     *            The timeout of the request.
     * @param timeUnit
     *            The timeout unit.
     * @return The new request object
     */
    public IBusRequest newFileRequest(
            String transactionName,
            File inFile,
            Object payload,
            long timeout,
            TimeUnit timeUnit) {

        return newBuilder(transactionName, payload, timeout, timeUnit).incomingFile(inFile).build();
    }

    /**
     * Creates a new request builder based on the parameters specified.<br>
     * The timeout will be the default timeout.
     *
     * @param transactionName
     *            The transaction to be executed on the server side handler.
     * @param payload
     *            The payload. This will be serialized with the factory's serializer.
     * @return The new request builder.
     */
    public IBusRequest.Builder newBuilder(
            String transactionName,
            Object payload) {
        // Passes the default in milliseconds, matching the unit it is stored in.
        return newBuilder(transactionName, payload, timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Creates a new request builder based on the parameters specified, using the given timeout.<br>
     * The timeout may be overridden by a positive value in the system property
     * {@code ibus.connection.request.timeout.millis.<channel>.<transactionName>}.
     *
     * @param transactionName
     *            The transaction to be executed on the server side handler.
     * @param payload
     *            The payload. This will be serialized with the factory's serializer.
     * @param timeout
     *            The timeout of the request.
     * @param timeUnit
     *            The timeout unit.
     * @return The new request builder.
     */
    public IBusRequest.Builder newBuilder(
            String transactionName,
            Object payload,
            long timeout,
            TimeUnit timeUnit) {

        // The caller's timeout is set first so that a system property override below can replace
        // it.
        final IBusRequest.Builder b =
                new IBusRequest.Builder(channel, transactionName).timeout(
                        timeout,
                        timeUnit);

        // A system property may override the timeout for this channel and transaction
        final Long timeoutOverride = Long.getLong("ibus.connection.request.timeout.millis." + channel + "." + transactionName);
        // Long.getLong yields null when the property is absent or not a valid long. Zero and
        // negative values are ignored too, so in those cases the caller's timeout stays. The
        // property is read on every call, so a change applies to the next builder. For example,
        // ibus.connection.request.timeout.millis.orders.get=5000 gives 5000 ms for transaction
        // "get" on channel "orders".
        if ((timeoutOverride != null) && (timeoutOverride > 0)) {
            I18N.trace(
                    "Overriding timeout for channel={0}, transaction={1}. Setting to {2} ms",
                    new Object[]{channel, transactionName, timeoutOverride});
            // The override is always taken as milliseconds, whatever unit the caller passed.
            b.timeout(timeoutOverride, TimeUnit.MILLISECONDS);
        }

        // The payload is serialized only after both timeout steps, and the builder returned is the
        // one update returns.
        return update(b, serializer, payload);
    }
}
