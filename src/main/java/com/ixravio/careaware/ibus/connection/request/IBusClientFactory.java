package com.ixravio.careaware.ibus.connection.request;

import com.ixravio.careaware.ibus.connection.impl.IBusPayloadFactory;
import com.ixravio.careaware.ibus.connection.reply.IBusReply;
import com.ixravio.careaware.ibus.connection.reply.IBusReplyFactory;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.annotation.NewRelicTrace;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.concurrent.TransactionContext;
import com.ixravio.careaware.ibus.core.expression.AbstractQualifier;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The IBusClientFactory provides a number of static factory method to support creating client requests and subscriptions using the
 * "client" pattern, as opposed to the explicit pattern. Client interfaces are created by request/response owners and identify the
 * transactions they contain. Implementations of these transactions know how to describe themselves and create request and reply objects, as
 * well as methods to translate to and from the client interface and transaction.
 */
public class IBusClientFactory extends IBusPayloadFactory<IBusClientFactory> {
    /** The request channel prefix. */
    public static final String REQUEST_CHANNEL_PREFIX = "REQUEST";
    /** The targeted request channel prefix. */
    public static final String TARGETED_REQUEST_CHANNEL_PREFIX = REQUEST_CHANNEL_PREFIX + ".TARGETED";
    /** I18N. */
    private static final I18N I18N = I18NFactory.createI18N(IBusClientFactory.class);

    /** Tells developers where to look to implement an interface. */
    static final String DEVELOPER_GUIDE = "https://wiki.example/display/ibus/iBus+Client+Interface+Developer+Guide";

    /** Map of primitives to their wrapper types. */
    private static final Map<Type, Type> PRIMITIVES =
            new HashMap<Type, Type>();
    static {
        // Keys are primitive class objects such as int.class. getField looks a field's type up
        // here so that a requested wrapper type also matches a primitive field.
        PRIMITIVES.put(Boolean.TYPE, Boolean.class);
        PRIMITIVES.put(Byte.TYPE, Byte.class);
        PRIMITIVES.put(Short.TYPE, Short.class);
        PRIMITIVES.put(Character.TYPE, Character.class);
        PRIMITIVES.put(Integer.TYPE, Integer.class);
        PRIMITIVES.put(Long.TYPE, Long.class);
        PRIMITIVES.put(Float.TYPE, Float.class);
        PRIMITIVES.put(Double.TYPE, Double.class);
    }

    private final String clientName;
    /**
     * Zero until timeout() is called. Zero reaches IBusRequest.Builder.timeout, which clears the
     * property, so the request falls back to its 60000 ms default.
     */
    private long timeoutMillis;
    private final boolean targeted;
    /**
     * Null means untargeted. newBuilder requires this to be set exactly when the client interface
     * is Targeted.
     */
    private String target;

    /**
     * Creates a new IBusClient through reflection using the Request/Reply pattern.
     * 
     * @param klass The client subclass, must either be an interface that ends in &quot;Client&quot; or a class extending an interface that ends
     *            in &quot;Client&quot;
     * @return A new IBusClient
     */
    public static IBusClientFactory newFactory(final Class<?> klass) {
        return new IBusClientFactory(klass);
    }

    /**
     * @return The client name
     */
    public static String getClientName(final Class<?> klass) {
        // Builds a throwaway factory only to run the constructor's name derivation, so an invalid
        // class throws IllegalArgumentException here too.
        return new IBusClientFactory(klass).getClientName();
    }

    /**
     * @return The transaction name
     *
     * @throws IllegalArgumentException if the class does not implement ClientTransaction
     */
    public static String getTransactionName(final Class<?> klass) {
        String name = klass.getSimpleName();
        if (ClientTransaction.class.isAssignableFrom(klass) && name.endsWith("Transaction")) {
            // Example: OrderLookupTransaction gives orderLookup. The suffix is dropped and the
            // first letter lowercased.
            name = name.substring(0, name.length() - "Transaction".length());
            return Character.toLowerCase(name.charAt(0)) + name.substring(1);
        }
        throw new IllegalArgumentException(
                klass + " must implement ClientTransaction and must end with \"" + "Transaction" + "\". See "
                        + DEVELOPER_GUIDE);
    }

    /**
     * Creates a {@link RequestSubscription} that uses reflection to find your handlers and dynamically subscribes to both targeted and not
     * targeted transactions
     *
     * @param loader the {@link ObjectLoader}
     * @param transactionHandler The object to forward transactions to.
     * @return A subscription that will dynamically add the required channels
     * 
     * @throws IllegalArgumentException if your class isn't a valid transaction handler
     * @throws RuntimeException if you are not able to properly create a subscription from your transaction handler
     */
    public static RequestSubscription newSubscription(final ObjectLoader loader, final Object transactionHandler) throws Exception {
        return newSubscriptionInternal(loader, transactionHandler, null);
    }

    /**
     * Creates a {@link RequestSubscription} that uses reflection to find your handlers and dynamically subscribes to both targeted and not
     * targeted transactions. Targeted transactions will be directed to the supplied targets.
     *
     * @param loader the {@link ObjectLoader}
     * @param transactionHandler The object to forward transactions to.
     * @param targets The targets to direct targeted transactions to
     * @return A subscription that will dynamically add the required channels
     * 
     * @throws IllegalArgumentException if your class doesn't implement a client or doesn't provide a targets
     * @throws RuntimeException if you are not able to properly create a subscription from your transaction handler
     */
    public static RequestSubscription newSubscription(final ObjectLoader loader,
            final Object transactionHandler,
            final Collection<String> targets) throws Exception {
        // An empty collection is rejected so that this overload always yields targeted channels.
        // The one-argument overload passes null instead.
        if (IBusUtils.isEmpty(targets)) {
            throw new IllegalArgumentException("Targets cannot be null or empty");
        }
        return newSubscriptionInternal(loader, transactionHandler, targets);
    }

    /**
     * Creates a {@link RequestSubscription} that uses reflection to find your handlers and dynamically subscribes to both targeted and not
     * targeted transactions. Targeted transactions will be directed to the supplied targets.
     *
     * @param loader the {@link ObjectLoader}
     * @param transactionHandler The object to forward transactions to.
     * @param targets The optional targets to direct targeted transactions to
     * @return A subscription that will dynamically add the required channels
     * 
     * @throws IllegalArgumentException if your class isn't a valid transaction handler
     * @throws RuntimeException if you are not able to properly create a subscription from your transaction handler
     */
    private static RequestSubscription newSubscriptionInternal(final ObjectLoader loader,
            final Object transactionHandler,
            final Collection<String> targets) throws Exception {
        HandleClient clientAnnotation = loader.discoverAnnotation(transactionHandler.getClass(), HandleClient.class);
        // A handler that lists no clients would subscribe to nothing, so it is rejected.
        if (clientAnnotation == null || clientAnnotation.value().length == 0) {
            throw new IllegalArgumentException(
                    "Specify which clients you handle using the @HandleClient annotation. See " + DEVELOPER_GUIDE);
        }
        // create the lookup so we know if all the transactions we subscribe to are implemented
        Map<Class<?>, Class<?>> transactionToClient = new HashMap<Class<?>, Class<?>>();
        for (Class<?> clientInterface : clientAnnotation.value()) {
            getClientName(clientInterface); // throws IllegalArgumentException if invalid
            for (Method method : clientInterface.getMethods()) {
                // Every client method returning a ClientTransaction type registers that
                // transaction. The map then serves as a checklist that handler methods tick off
                // below.
                if (ClientTransaction.class.isAssignableFrom(method.getReturnType())) {
                    transactionToClient.put(method.getReturnType(), clientInterface);
                }
            }
        }

        // create the transaction handler...pulls methods from a supplied object
        TransactionRequestHandler adapter = new TransactionRequestHandler(loader, transactionHandler);
        RequestSubscription.Builder builder = new RequestSubscription.Builder(adapter);

        final List<Method> handlerMethods = loader.discoverMethodsWith(transactionHandler.getClass(), HandleTransaction.class);
        boolean hasTargetedMethod = false;
        for (Method method : handlerMethods) {
            HandleTransaction transactionAnnotation = method.getAnnotation(HandleTransaction.class);

            // validate that the transaction subscribed to has a declared client interface
            Class<?> transactionClass = transactionAnnotation.value();
            // This uses remove, not get. A handled transaction leaves the map, so anything still
            // in it at the end is unimplemented. A second handler for the same transaction class
            // also fails here, as undeclared.
            Class<?> clientInterface = transactionToClient.remove(transactionClass);
            if (clientInterface == null) {
                throw new IllegalArgumentException("Transaction " + method + " does not belong to any client declared in the @"
                        + HandleClient.class.getSimpleName() + " annotation. See " + DEVELOPER_GUIDE);
            }
            String clientName = getClientName(clientInterface);
            String transactionName = getTransactionName(transactionClass);

            // determine if it is a targeted transaction
            Targeted targetedAnnotation = loader.discoverAnnotation(clientInterface, Targeted.class);
            // Untargeted: one exact dispatch key per transaction plus a wildcard for the whole
            // client. Example: key REQUEST.Order.lookup under subscription REQUEST.Order.#.
            if (targetedAnnotation == null) {
                adapter.methods.put(REQUEST_CHANNEL_PREFIX + "." + clientName + "." + transactionName,
                        new TransactionMethod(method, transactionClass));
                builder.addChannels(REQUEST_CHANNEL_PREFIX + "." + clientName + ".#");
            } else {
                // Targeted: one dispatch key and one wildcard per target. Example:
                // REQUEST.TARGETED.Order.east.lookup under REQUEST.TARGETED.Order.east.#. A
                // targeted client reached through the one-argument overload fails just below.
                hasTargetedMethod = true;
                if (targets == null) {
                    throw new IllegalArgumentException("No target specified for Targeted client " + clientName);
                }
                for (String target : targets) {
                    // Targets are checked only once a targeted transaction is reached. If no
                    // handler is targeted, this loop never runs and the check after the loop
                    // reports the mismatch instead.
                    if (IBusUtils.isBlank(target)) {
                        throw new IllegalArgumentException("Target cannot be null or empty");
                    }
                    adapter.methods
                            .put(TARGETED_REQUEST_CHANNEL_PREFIX + "." + clientName + "." + target + "." + transactionName,
                                    new TransactionMethod(method, transactionClass));
                    builder.addChannels(TARGETED_REQUEST_CHANNEL_PREFIX + "." + clientName + "." + target + ".#");
                }

            }
        }
        // Supplied targets must be used by at least one targeted client.
        if (targets != null && !hasTargetedMethod) {
            throw new IllegalArgumentException("Targets were specified but no targeted clients were found");
        }
        // Every transaction declared by the listed clients needs a handler method.
        if (!transactionToClient.isEmpty()) {
            throw new IllegalArgumentException(
                    "Unimplemented transactions " + transactionToClient.keySet() + " found for clients " + transactionToClient.values() +
                            ". All client transaction must be implemeted. See " + DEVELOPER_GUIDE);
        }
        return builder.build();
    }

    /**
     * Client transactions used to dispatch messages to the correct methods.
     */
    private static class TransactionMethod {
        /** The method. */
        private final Method method;
        /** The reply class. */
        private final Class<?> replyClass;

        /**
         * A new transaction method.
         */
        private TransactionMethod(final Method method, final Class<?> transactionClass) throws ClassNotFoundException {
            this.method = method;
            // The reply type must be a nested class named Reply inside the transaction class.
            // Otherwise ClassNotFoundException escapes from newSubscription.
            this.replyClass = transactionClass.getClassLoader().loadClass(transactionClass.getName() + "$Reply");
        }
    }

    /**
     * Request handler implementing the ability to easily invoke transactions. Maps request channels to handler methods annotated with
     * {@link HandleTransaction}, whose arguments are injected from the request and its payload fields.
     */
    private static class TransactionRequestHandler implements RequestHandler {
        /** The default factory. */
        private static final IBusReplyFactory FACTORY = IBusReplyFactory.newFactory();

        /** Map of the transactions supported. */
        private final Map<String, TransactionMethod> methods = new HashMap<String, TransactionMethod>();

        /** The loader creating the handler. */
        private final ObjectLoader loader;
        /** The instance that handles the requests. */
        private final Object handler;

        /**
         * A new loader and instance pair.
         */
        public TransactionRequestHandler(final ObjectLoader loader, final Object handler) {
            this.loader = loader;
            this.handler = handler;
        }

        @NewRelicTrace(metricName = "Java/IBusClientFactory/onRequest")
        @Override
        public IBusReply onRequest(final IBusRequest request) throws Exception {
            // Dots become slashes in the trace name. Example: REQUEST.Order.lookup is reported as
            // REQUEST/Order/lookup.
            TransactionContext.Advanced.setTransactionName("IBusRequest", request.getChannel().replace('.', '/'));
            // Dispatch needs an exact channel match. The subscription is a wildcard, so a channel
            // under it with no registered key is rejected here.
            TransactionMethod method = methods.get(request.getChannel());
            if (method == null) {
                throw new UnsupportedOperationException(
                        I18N.translate("error.unknownRequest", "Unknown request={0}", new Object[]{request}));
            }
            // Bindings for this request go on a new loader each call rather than on the shared
            // one.
            ObjectLoader requestLoader = loader.newLoader();
            Object requestPayload = request.deserializePayload();

            requestLoader.bind(IBusRequest.class, request);
            requestLoader.bind(requestPayload.getClass(), requestPayload);

            // copy the payload so it may be injected
            for (Field field : requestPayload.getClass().getDeclaredFields()) {
                // Only fields declared on the payload's own class are injected; inherited ones are
                // not. Private fields need setAccessible before get.
                field.setAccessible(true);
                Object value = field.get(requestPayload);
                // A null field typed exactly as List, Collection, Set or Map is replaced by an
                // immutable empty one. A handler parameter of that type then receives an empty
                // value instead of null. Subtypes such as ArrayList are not covered.
                if (value == null) {
                    if (List.class == field.getType() || Collection.class == field.getType()) {
                        value = Collections.emptyList();
                    } else if (Set.class == field.getType()) {
                        value = Collections.emptySet();
                    } else if (Map.class == field.getType()) {
                        value = Collections.emptyMap();
                    }
                }
                // Other null fields are not bound at all.
                if (value != null) {
                    // Each field is bound by type alone and by type plus field name, so a handler
                    // parameter can be matched either way.
                    requestLoader.bindToName(field.getGenericType(), null, value);
                    requestLoader.bindToName(field.getGenericType(), field.getName(), value);
                }
            }

            // The handler's parameters are resolved from requestLoader's bindings.
            Object result = requestLoader.invokeMethod(handler, method.method);
            // if the request returned an IBusReply, just return
            if (result instanceof IBusReply) {
                return (IBusReply) result;
            }
            // if the request didn't return a reply...
            if (result != null && result.getClass() != method.replyClass) {
                // if it didn't return the correct reply instance, bind the result
                ObjectLoader replyLoader = loader.newLoader();
                // The result is bound by its runtime class and by the handler's declared return
                // type, so the Reply class can take it under either.
                replyLoader.bind(result);
                replyLoader.bindToName(method.method.getGenericReturnType(), null, result);
                // then use the replyClass to create one
                Object reply = replyLoader.newInstance(method.replyClass);
                // return the new reply
                return FACTORY.newReply(request, reply);
            }
            // if the request returned the correct reply instance, return it
            return FACTORY.newReply(request, result);
        }
    }

    /**
     * Constructs a new IBusClient, parsing the supplied class to determine the client name, if it is targeted.
     * 
     * @param klass The client subclass, must either be an interface that ends in &quot;Client&quot; or a class extending an interface that ends
     *            in &quot;Client&quot;
     */
    private IBusClientFactory(final Class<?> klass) {
        // Example: OrderClient gives client name Order. A class implementing OrderClient gives the
        // same name.
        Class<?> clientInterface = getClientInterface(klass);
        if (clientInterface == null) {
            throw new IllegalArgumentException(klass + " is missing an interface with a name that ends with \"" + "Client" +
                    "\". See " + DEVELOPER_GUIDE);
        }
        // strip out the "client" suffix
        String simpleName = clientInterface.getSimpleName();
        clientName = simpleName.substring(0, simpleName.length() - "Client".length());
        // Targeted is fixed per client interface and decides which channel form newBuilder builds.
        targeted = ObjectLoader.DEFAULT.discoverAnnotation(clientInterface, Targeted.class) != null;
    }

    /**
     * Constructs a new IBusClient with the supplied client name and targeted flag.
     * 
     * @param clientName The client name
     * @param targeted If this client is targeted
     */
    IBusClientFactory(final String clientName, final boolean targeted) {
        this.clientName = clientName;
        this.targeted = targeted;
    }

    /**
     * @return A copy of this IBusClientFactory.
     */
    @Override
    public IBusClientFactory copy() {
        // The package constructor skips the interface lookup. copyTo then carries over the timeout
        // and the target.
        return copyTo(new IBusClientFactory(clientName, targeted));
    }

    @Override
    protected IBusClientFactory copyTo(final IBusClientFactory factory) {
        // target() validates again. A value that passed once passes again, and null is allowed.
        return super.copyTo(factory).timeout(timeoutMillis, TimeUnit.MILLISECONDS).target(target);
    }

    /**
     * @return The client name, never <code>null</code>
     */
    public String getClientName() {
        return clientName;
    }

    /**
     * @return The default timeout in milliseconds
     */
    public long getTimeout() {
        return this.timeoutMillis;
    }

    /**
     * @return The target this client's requests are sent to, or <code>null</code>
     */
    public String getTarget() {
        return this.target;
    }

    /**
     * <p>
     * Sets the timeout. This timeout sets the overall time IBus will wait for all responses for
     * this request. This is useful for setting the amount of time to wait in scenarios where multiple responders will receive and respond to the
     * same request.
     * </p>
     * 
     * @param timeout The timeout
     * @param unit The time unit
     * @return This request factory
     */
    public IBusClientFactory timeout(final long timeout, final TimeUnit unit) {
        // Stored in milliseconds, and sub-millisecond values truncate. Example: 500 microseconds
        // becomes 0, which leaves the request on its 60000 ms default. TimeUnit saturates at
        // Long.MAX_VALUE instead of overflowing.
        this.timeoutMillis = unit.toMillis(timeout);
        return this;
    }

    /**
     * Sets the target ID.
     *
     * @param target The target ID.
     * @return This request factory.
     *
     * @throws IllegalArgumentException if the target ID is empty
     */
    public IBusClientFactory target(final String target) {
        // Null clears the target and whitespace-only is rejected. Surrounding spaces on a real
        // value are kept and end up in the channel.
        if (target != null && target.trim().isEmpty()) {
            throw new IllegalArgumentException("Target ID cannot be empty");
        }
        this.target = target;
        return this;
    }

    /**
     * Returns a new request for the supplied transaction and request.
     * 
     * @param transaction The transaction executed for this request
     * @param payload The request payload
     * @return A request
     */
    public IBusRequest newRequest(final ClientTransaction<?> transaction, final Object payload) {
        return newBuilder(transaction, payload, timeoutMillis, TimeUnit.MILLISECONDS).build();
    }

    /**
     * Returns a new request builder for the supplied transaction and request so that a user can continue to modify the request.
     * 
     * @param transaction The transaction executed for this request
     * @param payload The request payload
     * @return The request builder
     */
    public IBusRequest.Builder newBuilder(final ClientTransaction<?> transaction, final Object payload) {
        return newBuilder(transaction, payload, timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Creates a new request with the supplied timeout unit and duration.
     * 
     * @param transaction The transaction executed for this request
     * @param payload The request payload
     * @param timeout The timeout
     * @param unit The timeout unit
     * @return A request
     */
    public IBusRequest newRequest(final ClientTransaction<?> transaction, final Object payload, final long timeout, final TimeUnit unit) {
        return newBuilder(transaction, payload, timeout, unit).build();
    }

    /**
     * A utility method to create a new request with a file, which is a file transfer request.
     *
     * @param transaction The transaction executed for this request
     * @param incomingFile The file to transfer
     * @param payload The request
     * @return A request
     */
    public IBusRequest newFileRequest(final ClientTransaction<?> transaction, final File incomingFile, final Object payload) {
        return newBuilder(transaction, payload, timeoutMillis, TimeUnit.MILLISECONDS).incomingFile(incomingFile).build();
    }

    /**
     * A utility method to create a new request with a file and duration, which is a file transfer request.
     *
     * @param transaction The transaction executed for this request
     * @param incomingFile The file to transfer
     * @param payload The request
     * @return A request
     */
    public IBusRequest newFileRequest(final ClientTransaction<?> transaction,
            final File incomingFile,
            final Object payload,
            final long timeout,
            final TimeUnit unit) {
        return newBuilder(transaction, payload, timeout, unit).incomingFile(incomingFile).build();
    }

    /**
     * Creates a new request with the supplied timeout unit and duration.
     * 
     * @param clientTransaction The transaction
     * @param payload The payload
     * @param timeout The timeout duration
     * @param unit The timeout unit
     * @return A request builder
     */
    private IBusRequest.Builder newBuilder(final ClientTransaction<?> clientTransaction,
            final Object payload,
            final long timeout,
            final TimeUnit unit) {
        String name = clientTransaction.getName();
        String channel;
        // The target must be set exactly when the client is Targeted. Either mismatch throws
        // IllegalStateException here at request creation, not in target().
        if (target == null) {
            if (targeted) throw new IllegalStateException("The target cannot be null for this client");
            // Example: REQUEST.Order.lookup. This matches the dispatch key that
            // newSubscriptionInternal registers.
            channel = REQUEST_CHANNEL_PREFIX + "." + clientName + "." + name;
        } else {
            if (!targeted) throw new IllegalStateException("The target cannot be set for this client");
            // Example: REQUEST.TARGETED.Order.east.lookup. This matches the per-target dispatch
            // key on the subscribing side.
            channel = TARGETED_REQUEST_CHANNEL_PREFIX + "." + clientName + "." + target + "." + name;
        }
        IBusRequest.Builder builder = new IBusRequest.Builder(channel, clientTransaction).timeout(timeout, unit);

        // check to see if timeout is set for channel or transaction
        Long overridden = Long.getLong("ibus.connection.request.timeout.millis" + "." + channel + "." + name);
        // only override timeout if it is valid, otherwise use default
        if (overridden != null && overridden > 0) {
            I18N.trace("Overriding timeout for channel={0}, transaction={1}. Setting to {2} ms", channel, name, overridden);
            builder.timeout(overridden, TimeUnit.MILLISECONDS);
        }
        return update(builder, serializer, payload);
    }

    /**
     * Uses reflection to create the Request.
     * <ul>
     * <li>This method uses reflection to find the first declared constructor of the specified klass.</li>
     * <li>The payloads are bound by the types of the third through Nth arguments of the constructor.</li>
     * <li>If you have multiple arguments of the same type, then you must override the getRequestPayload() method in your transaction
     * yourself</li>
     * </ul>
     * 
     * @param klass The transaction class, which must have Request as an inner class
     * @param payloads The payloads that should be provided to the Request
     * @return The request instance
     * @throws IllegalArgumentException if inner exception is thrown
     * @throws UnsupportedOperationException if you have multiple arguments of the same type
     */
    static Object newRequest(final Class<?> klass, final List<Object> payloads) {
        try {
            ObjectLoader loader = ObjectLoader.DEFAULT.newLoader();
            // The first declared constructor is used. Payload i binds to its parameter i+2, so the
            // first two parameters are never filled from payloads.
            Constructor<?> constructor = klass.getDeclaredConstructors()[0];
            Type[] parameters = constructor.getGenericParameterTypes();
            for (int i = 0; i < payloads.size(); i++) {
                Object payload = payloads.get(i);
                // Null payloads are not bound.
                if (payload != null) {
                    Object old = loader.bindToName(parameters[i + 2], null, payload);
                    // bindToName returns the previous binding, so a non-null value means two
                    // payloads share one type.
                    if (old != null) {
                        throw new UnsupportedOperationException("Duplicate type " + parameters[i + 2] + " defined for request " + klass
                                .getName() + ". You will need to override the getRequestPayload() method in your transaction.");
                    }
                }
            }
            ClassLoader classLoader = klass.getClassLoader();
            // The request type must be a nested class named Request inside the transaction class.
            Class<?> requestClass = classLoader.loadClass(klass.getName() + "$Request");
            return loader.newInstance(requestClass);
        } catch (UnsupportedOperationException e) {
            // Rethrown unchanged so the duplicate-type message stays intact. Any other failure,
            // including more payloads than constructor parameters, becomes
            // IllegalArgumentException.
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Make sure you have created the appropriate Request and the Reply classes", e);
        }
    }

    /**
     * Returns the field out of the payload.
     * 
     * @param payloadType The type
     * @param payload The payload
     * @return The value
     * @throws UnsupportedOperationException if there is more than one or no field of this type
     */
    @SuppressWarnings("unchecked")
    static <P> P getField(final Type payloadType, final Object payload) {
        try {
            Field match = null;
            for (Field field : payload.getClass().getDeclaredFields()) {
                Type type = field.getGenericType();
                // Matches the exact generic type, or a primitive field whose wrapper is the
                // requested type; for example, Integer.class matches an int field. A parameterized
                // type such as List<String> must equal the field's generic type.
                if (payloadType.equals(type) || payloadType.equals(PRIMITIVES.get(type))) {
                    // All fields are scanned so that a second match fails instead of the first one
                    // being picked.
                    if (match != null) {
                        throw new UnsupportedOperationException("More than one field is of type " + payloadType +
                                ", so you need override the deserializeReply() method.");
                    }
                    match = field;
                }
            }
            if (match == null) {
                throw new UnsupportedOperationException("The reply class is missing a field of type " + payloadType + ".");
            }
            match.setAccessible(true);
            // A primitive field comes back boxed from Field.get.
            return (P) match.get(payload);
        } catch (UnsupportedOperationException e) {
            // Kept unchanged so the ambiguity and missing-field messages survive. Reflective
            // failures are wrapped.
            throw e;
        } catch (Exception e) {
            throw new UnsupportedOperationException("Unable to resolve fields", e);
        }
    }

    /**
     * Copies the object using a shallow clone if possible.
     * 
     * @param object The object to copy
     * @return A shallow copy of this object
     */
    static Object copyForSerialization(final Object object) {
        Object copy;
        // Only containers are copied and their elements are shared. Later adds or removes on the
        // caller's collection or map do not reach the copy, but changes inside elements do. A List
        // or other Collection becomes an ArrayList, and a Map keeps its iteration order in a
        // LinkedHashMap.
        if (object instanceof AbstractQualifier) {
            copy = ((AbstractQualifier) object).copy();
        } else if (object instanceof List || object instanceof Collection) {
            copy = new ArrayList<Object>((Collection<?>) object);
        } else if (object instanceof Set) {
            copy = new LinkedHashSet<Object>((Set<?>) object);
        } else if (object instanceof Map) {
            copy = new LinkedHashMap<Object, Object>((Map<?, ?>) object);
        } else {
            // no copy needed
            copy = object;
        }
        return copy;
    }

    /**
     * Prints the object.
     * 
     * @param object The object to print
     * @return A string representation of the object
     */
    static String print(final Object object) {
        if (object == null) return "null";
        StringBuilder b = new StringBuilder();
        appendFields(b, object, object.getClass());
        // The class prefix is inserted after the fields so that the separator check in
        // appendFields sees an empty buffer for the first field. Example output: Order [id=7,
        // name=x].
        return b.insert(0, object.getClass().getSimpleName() + " [").append(']').toString();
    }

    /**
     * Appends fields to the supplied buffer.
     */
    private static void appendFields(final StringBuilder b, final Object object, final Class<?> klass) {
        // Recursion ends above Object, whose superclass is null. Superclass fields are appended
        // before subclass fields.
        if (klass == null) {
            return;
        }
        // append super class first
        appendFields(b, object, klass.getSuperclass());
        // then append each field
        for (Field field : klass.getDeclaredFields()) {
            // ignore synthetic fields
            if (field.isSynthetic()) continue;

            try {
                field.setAccessible(true);
                if (b.length() > 0) b.append(", ");
                Object value = field.get(object);
                b.append(field.getName()).append('=').append(value);
            } catch (IllegalAccessException e) {
                I18N.trace("Unable to parse field={0}", e, field);
            }
        }
    }

    /**
     * @return The client interface for this class
     */
    private static Class<?> getClientInterface(final Class<?> source) {
        // return null if not found
        if (source == null) return null;
        // return the class if a client
        if (source.isInterface() && source.getSimpleName().endsWith("Client")) return source;
        // return client super class
        Class<?> clientInterface = getClientInterface(source.getSuperclass());
        // Search order is the superclass chain first, then each interface depth-first in
        // declaration order. The first interface named with the Client suffix wins.
        if (clientInterface != null) return clientInterface;
        // recursive check super interfaces
        for (Class<?> superInterface : source.getInterfaces()) {
            clientInterface = getClientInterface(superInterface);
            if (clientInterface != null) return clientInterface;
        }
        return null;
    }

}
