/*
 * Turns client calls on one named service into request/reply transactions and channel
 * subscriptions over the bus connection of an environment. init must run first, because env and
 * serviceName feed every transaction name, channel and connection lookup. Outgoing payloads use a
 * custom serializer registered for the chosen encoding, or else name the encoding. Incoming
 * replies and messages use a custom deserializer for their own encoding, or else the bus default.
 * Subscriptions are tracked per listener, so deregistration or shutdown can tear down every
 * manager that listener gained.
 */
package com.ixravio.careaware.core.bindings.impl.mdbus;

import com.ixravio.careaware.core.bindings.CareAwareBindingException;
import com.ixravio.careaware.core.messages.ServiceReplyMessage;
import com.ixravio.careaware.core.messages.ServiceTransactionStatus;
import com.ixravio.careaware.ibus.connection.ConnectionManager;
import com.ixravio.careaware.ibus.connection.IBusConnection;
import com.ixravio.careaware.ibus.connection.exception.IBusTimeoutException;
import com.ixravio.careaware.ibus.connection.impl.IBusPayload;
import com.ixravio.careaware.ibus.connection.message.IBusMessage;
import com.ixravio.careaware.ibus.connection.message.MessageSubscription;
import com.ixravio.careaware.ibus.connection.message.MessageSubscriptionManager;
import com.ixravio.careaware.ibus.connection.reply.IBusReply;
import com.ixravio.careaware.ibus.connection.request.IBusRequestFactory;
import com.ixravio.careaware.ibus.connection.SubscriptionMode;
import com.ixravio.careaware.ibus.data.serialize.DataSerializer;
import com.ixravio.careaware.service.client.bindings.ServiceClientBindings;
import com.ixravio.careaware.service.client.bindings.ServiceListener;
import com.ixravio.careaware.service.client.bindings.ServiceMessageListener;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Default {@link ServiceClientBindings}: sends service transactions over the iBus connection of the environment.
 * A call of method {@code m} on service {@code S} is the transaction {@code CAREAWARE_SERVICE_METHOD_REQUEST.S.m}
 * on channel {@code CAREAWARE_SERVICE.S}, as the container's TransactionManager answers it.
 * <p>The arguments follow the proxy's calls: {@code init(env, serviceName)},
 * {@code executeRequestReplyMessage(payload, method, encoding, loader)} and
 * {@code registerServiceMessageListener(listener, channel, subscriptionName, durable)}; timeouts are in ms.
 */
public class MDBusServiceClientBindings implements ServiceClientBindings {
    private static final I18N I18N = I18NFactory.createI18N(MDBusServiceClientBindings.class);

    /** Error code of a request that got no reply in time. */
    private static final long ERROR_TIMEOUT = 16L;
    /** Error code of any other failed request. */
    private static final long ERROR_REQUEST = 8L;

    private static final String CAREAWARE_SERVICE = "CAREAWARE_SERVICE.";
    private static final String CAREAWARE_SERVICE_METHOD_REQUEST = "CAREAWARE_SERVICE_METHOD_REQUEST.";
    private static final String DEFAULT_ENCODING = "ENCODING_XML";

    private volatile String env;
    private volatile String serviceName;
    private volatile long timeout;
    /**
     * Keyed by "service.method", the key executeRequestReplyMessage builds; a timeout stored under
     * any other form of key is not used by requests.
     */
    private final Map<String, Long> methodTimeouts = new ConcurrentHashMap<>();
    /**
     * Keyed by encoding name; an encoding with no entry falls back to the bus's own handling of
     * that encoding.
     */
    private final Map<String, DataSerializer> serializers = new ConcurrentHashMap<>();
    private final Map<String, DataSerializer> deserializers = new ConcurrentHashMap<>();
    /**
     * A listener maps to one subscription manager per registerServiceMessageListener call, so one
     * listener may hold several subscriptions.
     */
    private final Map<ServiceMessageListener, List<MessageSubscriptionManager>> listeners = new ConcurrentHashMap<>();

    @Override
    public void init(String _env, String _serviceName) {
        env = _env;
        serviceName = _serviceName;
    }

    @Override
    public void shutdown() {
        // Removing entries while iterating the ConcurrentHashMap key set is allowed; its weakly
        // consistent iterator does not throw ConcurrentModificationException.
        for (ServiceMessageListener listener : listeners.keySet()) {
            deRegisterServiceMessageListener(listener);
        }
    }

    @Override
    @Deprecated
    public ServiceReplyMessage executeRequestReplyMessage(Object _data, String _method) throws CareAwareBindingException {
        return executeRequestReplyMessage(_data, _method, null, null);
    }

    @Override
    public ServiceReplyMessage executeRequestReplyMessage(Object _data, String _method, String _encoding,
                                                          ClassLoader _clientCL) throws CareAwareBindingException {
        final String encoding = _encoding == null || _encoding.isEmpty() ? DEFAULT_ENCODING : _encoding;
        // For service "Orders" and method "place", the transaction is
        // CAREAWARE_SERVICE_METHOD_REQUEST.Orders.place on channel CAREAWARE_SERVICE.Orders, and
        // the timeout key is Orders.place.
        final String transaction = CAREAWARE_SERVICE_METHOD_REQUEST + serviceName + "." + _method;
        final Thread thread = Thread.currentThread();
        // The caller's loader is saved before anything can throw, so the finally block restores it
        // even when no client loader was set.
        final ClassLoader oldLoader = thread.getContextClassLoader();
        try {
            if (_clientCL != null) {
                // Set for the whole call so code run on this thread during serialization and
                // deserialization sees the client's loader.
                thread.setContextClassLoader(_clientCL);
            }
            IBusRequestFactory factory = IBusRequestFactory.newFactory(CAREAWARE_SERVICE + serviceName);
            DataSerializer serializer = serializers.get(encoding);
            factory = serializer != null ? factory.serializer(serializer) : factory.encoding(encoding);
            // With no per-method entry and setTimeout never called, the timeout passed here is the
            // field's initial 0.
            final IBusReply reply = connection().invoke(factory.newRequest(transaction, _data,
                    getTransactionMethodTimeout(serviceName + "." + _method), TimeUnit.MILLISECONDS));

            // The reply's own encoding picks the deserializer, not the request's, so a custom
            // deserializer applies only when the reply comes back in that encoding.
            final ServiceReplyMessage message = reply.deserializePayload(deserializer(reply));
            // an error status (e.g. a CareAwareException's code) fails the call with that code
            final ServiceTransactionStatus status = message.getStatus();
            // A missing status counts as success; a failing one raises its detail as message and
            // its int error code widened to long.
            if (status != null && status.getStatus() != 0) {
                throw new CareAwareBindingException(status.getDetail(), status.getErrorCode());
            }
            return message;
        } catch (CareAwareBindingException e) {
            // Rethrown unchanged so the status failure above is not rewrapped by the generic
            // handler below with code 8.
            throw e;
        } catch (IBusTimeoutException e) {
            throw new CareAwareBindingException(I18N.translate("error.timeout", "No reply to transaction {0} in time",
                    transaction), e, ERROR_TIMEOUT);
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that catching InterruptedException cleared, so
                // callers further up can still see the interruption.
                thread.interrupt();
            }
            throw new CareAwareBindingException(I18N.translate("error.request", "Transaction {0} failed: {1}",
                    transaction, e.getMessage()), e, ERROR_REQUEST);
        } finally {
            thread.setContextClassLoader(oldLoader);
        }
    }

    @Override
    public void registerServiceMessageListener(ServiceMessageListener _listener, String _channel, String _subName,
                                               boolean _durable) throws CareAwareBindingException {
        try {
            final MessageSubscriptionManager manager = connection().newMessageManager()
                    .mode(_durable ? SubscriptionMode.nonSharedDurable(_subName) : SubscriptionMode.nonSharedNonDurable());
            // Each message is decoded with the deserializer for that message's encoding; a
            // ServiceListener also gets the channel and properties, any other listener only the
            // payload.
            manager.register(new MessageSubscription.Builder((IBusMessage message) -> {
                final Object payload = message.deserializePayload(deserializer(message));
                if (_listener instanceof ServiceListener) {
                    ((ServiceListener) _listener).onMessage(payload, message.getChannel(), message.getProperties());
                } else {
                    _listener.onMessage(payload);
                }
            }).channels(_channel).build());
            // compute runs atomically per key, so concurrent registrations of the same listener
            // both land in one list instead of one overwriting the other.
            listeners.compute(_listener, (l, list) -> {
                final List<MessageSubscriptionManager> managers = list != null ? list : new ArrayList<>();
                managers.add(manager);
                return managers;
            });
        } catch (Exception e) {
            throw new CareAwareBindingException(I18N.translate("error.subscribe", "Unable to subscribe to {0}: {1}",
                    _channel, e.getMessage()), e, ERROR_REQUEST);
        }
    }

    @Override
    public void deRegisterServiceMessageListener(ServiceMessageListener _listener) {
        // Removing first makes a second deregistration of the same listener find nothing and do
        // nothing.
        final List<MessageSubscriptionManager> managers = listeners.remove(_listener);
        if (managers != null) {
            for (MessageSubscriptionManager manager : managers) {
                manager.deregisterAllSilent();
            }
        }
    }

    @Override
    @Deprecated
    public void setTimeout(long _timeout) {
        timeout = _timeout;
    }

    @Override
    @Deprecated
    public long getTimeout() {
        return timeout;
    }

    @Override
    public void setTransactionMethodTimeout(String _serviceTransMethodName, long _timeoutMS) {
        methodTimeouts.put(_serviceTransMethodName, _timeoutMS);
    }

    /**
     * @return the timeout set for the method, else the default timeout; 0 leaves the bus's default
     */
    @Override
    public long getTransactionMethodTimeout(String _serviceTransMethodName) {
        return methodTimeouts.getOrDefault(_serviceTransMethodName, timeout);
    }

    @Override
    @Deprecated
    public void loadCustomSerializer(Class _custConverterClass) throws CareAwareBindingException {
        loadCustomSerializer(_custConverterClass, DEFAULT_ENCODING);
    }

    @Override
    @Deprecated
    public void loadCustomDeserializer(Class _custConverterClass) throws CareAwareBindingException {
        loadCustomDeserializer(_custConverterClass, DEFAULT_ENCODING);
    }

    /**
     * Requests sent with the encoding are written by an instance of the given {@link DataSerializer} class.
     */
    @Override
    public void loadCustomSerializer(Class _serializerClass, String _encoding) throws CareAwareBindingException {
        serializers.put(_encoding, newSerializer(_serializerClass));
    }

    /**
     * Replies and messages in the encoding are read by an instance of the given {@link DataSerializer} class.
     */
    @Override
    public void loadCustomDeserializer(Class _deserializerClass, String _encoding) throws CareAwareBindingException {
        deserializers.put(_encoding, newSerializer(_deserializerClass));
    }

    private static DataSerializer newSerializer(Class<?> klass) throws CareAwareBindingException {
        try {
            // The class must declare a no-argument constructor reachable here and implement
            // DataSerializer; a missing or failing constructor or a failed cast becomes a binding
            // exception with code 8.
            return (DataSerializer) klass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new CareAwareBindingException(I18N.translate("error.serializer", "Unable to create serializer {0}",
                    klass), e, ERROR_REQUEST);
        }
    }

    /** @return the custom deserializer loaded for the payload's encoding, or null for the encoding's default */
    private DataSerializer deserializer(IBusPayload payload) {
        // The null check is needed because ConcurrentHashMap.get throws NullPointerException on a
        // null key.
        return payload.getEncoding() == null ? null : deserializers.get(payload.getEncoding());
    }

    /**
     * @return the connection of the environment, connecting when there is none yet
     */
    private IBusConnection connection() throws Exception {
        // Looked up on every call rather than cached, so each request and subscription uses the
        // connection held for env at that moment.
        return ConnectionManager.connect(env);
    }
}
