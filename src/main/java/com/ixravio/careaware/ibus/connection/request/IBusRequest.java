package com.ixravio.careaware.ibus.connection.request;

import com.ixravio.careaware.ibus.connection.impl.IBusPayload;
import com.ixravio.careaware.ibus.connection.reply.IBusReply;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.io.File;
import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A request sent over iBus.
 */
public class IBusRequest extends IBusPayload {
    /**
     * The property used to specify the a preferred character encoding for channels matching the property key when sending a reply.
     * <p>
     * The property value <b>can</b> be:
     * <p>
     * <ul>
     * <li>single encoding name ex: <code>"UTF-8"</code></li>
     * <li>semi-colon separated left-to-right precedence ex: <code>"UTF-8;ISO-8859-1;US-ASCII"</code></li>
     * </ul>
     */
    public static final String PREFERRED_REPLY_ENCODING = "IBUS_REPLY_ENCODING";

    /**
     * The property holding the name of the transaction.
     */
    public static final String TRANSACTION_NAME = "TRANSACTION_NAME";

    /**
     * The timeout between replies, violation implies that all responses have been received.
     */
    public static final String TIMEOUT = "IBUS_TIMEOUT";

    /**
     * The initial response timeout. This timeout, if set, denotes how long we will wait after the first response before a timeout is triggered.
     */
    public static final String INITIAL_RESPONSE_TIMEOUT = "IBUS_INITIAL_RESPONSE_TIMEOUT";

    /**
     * The flag the client should use the payload as the file transfer metadata. The caller must specify this property with true to enable
     * file transfer.
     */
    public static final String ENABLE_FILE_TRANSFER = "IBUS_FILE_TRANSFER";

    /** I18N. */
    private static final I18N I18N = I18NFactory.createI18N(IBusRequest.class);

    /**
     * The channel this payload will be sent over.
     */
    private final String channel;

    /**
     * The name of the transaction being performed.
     */
    private final String transaction;

    /**
     * The timeout duration.
     */
    private final long timeout;

    /**
     * The transaction for the request.
     */
    private final transient ClientTransaction<?> clientTransaction;

    /**
     * The file to transfer
     */
    private final transient File incomingFile;

    /**
     * If remote payload failures should be suppressed - they will still be logged as errors. Defaults to <code>false</code>.
     */
    private final transient boolean suppressRemoteFailures;

    /**
     * Constructs a new {@link IBusRequest} from the supplied builder.
     * 
     * @param builder The builder
     *
     * @throws IllegalArgumentException if the request channel is missing
     */
    protected IBusRequest(final Builder builder) {
        // super must run first and fills the properties from the builder. The fields below are
        // read back from those properties.
        super(builder);
        // A null or empty channel is rejected; whitespace is not checked.
        if (builder.channel == null || builder.channel.length() == 0) {
            throw new IllegalArgumentException(I18N.translate("error.invalidChannel", "A channel must be provided"));
        }

        channel = builder.channel;
        transaction = getProperty(TRANSACTION_NAME, "");
        // A missing name reads as empty, and a missing timeout as 60000 ms, which is what
        // Builder.timeout leaves after a non-positive value. With that default, IBUS_TTL becomes
        // 65000.
        timeout = getProperty(TIMEOUT, 60000L);

        // the request TTL is set 5 seconds past the request timeout
        properties.put("IBUS_TTL", String.valueOf(BigInteger.valueOf(timeout).add(BigInteger.valueOf(5000)).longValue()));

        // These fields are transient, so Java serialization does not carry them. A deserialized
        // request has no transaction and no file, and suppressRemoteFailures is false.
        clientTransaction = builder.clientTransaction;

        incomingFile = builder.incomingFile;
        suppressRemoteFailures = builder.suppressRemoteFailures;
    }

    /**
     * The channel this payload will be sent over.
     * 
     * @return The channel
     */
    public String getChannel() {
        return channel;
    }

    /**
     * @return The transaction name
     */
    public String getTransactionName() {
        return transaction;
    }

    /**
     * The timeout between replies, violation implies that all responses have been received.
     * 
     * @return The timout
     */
    public long getTimeout() {
        return timeout;
    }

    /**
     * The file to send this request. If set, the file will be streamed to the responder.
     * 
     * @return The file to send or <code>null</code>
     */
    public File getIncomingFile() {
        return incomingFile;
    }

    /**
     * If this is a file transfer request, such that the client should transfer the payload.
     *
     * @return <code>true</code> if this is a file transfer request
     */
    public boolean isFileTransfer() {
        // Read from the property rather than incomingFile, so the flag survives where the
        // transient file does not.
        return getProperty(ENABLE_FILE_TRANSFER, false);
    }

    /**
     * @return <code>true</code> if if remote payload failures should be suppressed - they will still be logged as errors.
     */
    public boolean isSuppressRemoteFailures() {
        return suppressRemoteFailures;
    }

    /**
     * <p>
     * Deserializes the reply. This defaults to using the {@link ClientTransaction#deserializeReply(IBusReply)} or
     * {@link IBusReply#deserializePayload(Object)}.
     * </p>
     * 
     * @param reply The reply
     * @return The payload
     */
    @SuppressWarnings("unchecked")
    public <O> O deserializeReply(final IBusReply reply) {
        // Without a ClientTransaction, as after Java deserialization, the reply payload is
        // deserialized with null.
        if (clientTransaction != null) {
            return (O) clientTransaction.deserializeReply(reply);
        }
        return (O) reply.deserializePayload(null);
    }

    /**
     * @see com.ixravio.careaware.ibus.connection.impl.IBusPayload#getPrintableProps()
     */
    @Override
    protected Map<String, String> getPrintableProps() {
        Map<String, String> props = super.getPrintableProps();
        // toString prints both as their own fields, so they are dropped here to avoid showing them
        // twice.
        props.remove(TRANSACTION_NAME);
        props.remove(TIMEOUT);
        return props;
    }

    @Override
    public String toString() {
        return "IBusRequest[channel=" + channel + ", transaction=" + transaction + ", timeout=" + timeout + ", props=" + getPrintableProps()
                + "]";
    }

    @Override
    public int hashCode() {
        // The channel is the only field added to the base class's hash and equality. hashCode and
        // equals use the same parts, so they stay consistent.
        return IBusUtils.hashCode(super.hashCode(), channel);
    }

    @Override
    public boolean equals(final Object object) {
        return super.equals(object) && IBusUtils.equal(channel, ((IBusRequest) object).channel);
    }

    /**
     * @return A copy of this request
     */
    public Builder copy() {
        return new Builder(this);
    }

    /**
     * The Builder used to create the request.
     */
    public static class Builder extends IBusPayload.Builder<Builder> {
        /** The request channel. */
        private String channel;
        /** The transaction. */
        private ClientTransaction<?> clientTransaction;
        /** The incoming file. */
        private File incomingFile;
        /** If remote payload failures should be suppressed. */
        private boolean suppressRemoteFailures;

        /**
         * Constructs a new builder.
         *
         * @param channel The channel request will be sent to
         * @param transaction The type of request this is
         */
        protected Builder(final String channel, final String transaction) {
            channel(channel);
            transactionName(transaction);
        }

        /**
         * Constructs a new builder.
         *
         * @param channel The channel request will be sent to
         * @param clientTransaction The transaction
         */
        protected Builder(final String channel, final ClientTransaction<?> clientTransaction) {
            channel(channel);
            // clientTransaction must not be null. Its name is stored as the TRANSACTION_NAME
            // property.
            transactionName(clientTransaction.getName());
            this.clientTransaction = clientTransaction;
        }

        /**
         * Constructs a copy of the supplied request in a builder.
         *
         * @param copy The copy to parse
         */
        public Builder(final IBusRequest copy) {
            super(copy);
            channel(copy.channel);
            clientTransaction = copy.clientTransaction;
            incomingFile(copy.incomingFile);
            suppressRemoteFailures(copy.suppressRemoteFailures);
        }

        /**
         * Sets the channel.
         *
         * @param channel The channel the request should be sent to
         * @return This builder
         */
        public Builder channel(final String channel) {
            this.channel = channel;
            return this;
        }

        /**
         * Sets the transaction name.
         *
         * @param transaction The transaction name
         * @return This builder
         */
        public Builder transactionName(final String transaction) {
            return property(TRANSACTION_NAME, transaction);
        }

        /**
         * The file to send this request. If set, the file will be streamed to the client during a file transfer.
         * 
         * @param incomingFile The file to send or <code>null</code>
         * @return The builder
         */
        public Builder incomingFile(final File incomingFile) {
            this.incomingFile = incomingFile;
            // A non-null file sets the flag property to true; null clears it, so the flag follows
            // the file.
            return property(ENABLE_FILE_TRANSFER, incomingFile != null ? "true" : null);
        }

        /**
         * Sets if the remote responder should not report the error. This will still log the response payload error as an error. Should use this
         * carefully to avoid logging noisy errors.
         * 
         * @param remoteSuppressFailures <code>true</code> if remote payload failures should be suppressed - they will still be logged as
         *            errors
         * @return The builder
         */
        public Builder suppressRemoteFailures(final boolean remoteSuppressFailures) {
            this.suppressRemoteFailures = remoteSuppressFailures;
            return this;
        }

        /**
         * <p>
         * Sets the timeout. This timeout sets the overall time IBus will wait for all responses
         * for this request. This is useful for setting the amount of time to wait in scenarios where multiple responders will receive and
         * respond to the same request. A timeout that is not positive clears the property.
         * </p>
         * 
         * @param timeout The timeout
         * @param unit The time unit
         * @return The builder
         */
        public Builder timeout(final long timeout, final TimeUnit unit) {
            // Stored as milliseconds in text; for example, 2 seconds gives 2000. Zero or negative
            // clears the property, so the request default of 60000 ms applies.
            return property(TIMEOUT, timeout > 0 ? String.valueOf(unit.toMillis(timeout)) : null);
        }

        /**
         * Creates the request instance.
         *
         * @return The request
         *
         * @throws IllegalArgumentException if there is a configuration error
         */
        public IBusRequest build() {
            return new IBusRequest(this);
        }
    }
}
