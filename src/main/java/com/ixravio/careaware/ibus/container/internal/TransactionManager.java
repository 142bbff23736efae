/*
 * Publishes an IBusService's handler methods as request/reply transactions. register maps
 * transaction names to methods, taken from Invocable annotations or else from the handlers a
 * Service declares, and subscribes a TransactionHandler on the service's topic channel. It also
 * adds a client subscription when the service class carries HandleClient. All subscriptions share
 * one request manager, created on the first registration and dropped together by deregister. For
 * each request, TransactionHandler finds the method by transaction name, builds arguments from the
 * parameter types and invokes it, then returns a reply or rethrows, depending on the outcome and
 * the request.
 */
package com.ixravio.careaware.ibus.container.internal;

import com.ixravio.careaware.core.CareAwareException;
import com.ixravio.careaware.core.messages.EmptyPayload;
import com.ixravio.careaware.core.messages.ServiceReplyMessage;
import com.ixravio.careaware.core.messages.ServiceTransactionStatus;
import com.ixravio.careaware.ibus.connection.IBusConnection;
import com.ixravio.careaware.ibus.connection.exception.FailureAction;
import com.ixravio.careaware.ibus.connection.exception.IBusHandlerException;
import com.ixravio.careaware.ibus.connection.reply.IBusReply;
import com.ixravio.careaware.ibus.connection.reply.IBusReplyFactory;
import com.ixravio.careaware.ibus.connection.request.HandleClient;
import com.ixravio.careaware.ibus.connection.request.IBusClientFactory;
import com.ixravio.careaware.ibus.connection.request.IBusRequest;
import com.ixravio.careaware.ibus.connection.request.RequestHandler;
import com.ixravio.careaware.ibus.connection.request.RequestSubscription;
import com.ixravio.careaware.ibus.connection.request.RequestSubscriptionManager;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.annotation.Invocable;
import com.ixravio.careaware.ibus.core.annotation.NewRelicTrace;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.bind.annotation.DefaultBinding;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectValue;
import com.ixravio.careaware.ibus.core.concurrent.TransactionContext;
import com.ixravio.careaware.ibus.service.IBusService;
import com.ixravio.careaware.ibus.service.ServiceConstants;
import com.ixravio.careaware.ibus.service.annotation.inject.ServiceType;
import com.ixravio.careaware.service.CareAwareServiceException;
import com.ixravio.careaware.service.Service;
import com.ixravio.careaware.service.ServiceHandlerInfo;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;
import com.ixravio.icommand.ContextData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@DefaultBinding(TransactionManager.class)
public class TransactionManager {

    private static final I18N I18N = I18NFactory.createI18N(TransactionManager.class);

    private static final String CAREAWARE_SERVICE = "CAREAWARE_SERVICE.";
    /**
     * Default transaction names join this prefix, the topic, a dot and the method name, e.g. topic
     * "orders" and method "find" give "CAREAWARE_SERVICE_METHOD_REQUEST.orders.find".
     */
    private static final String CAREAWARE_SERVICE_METHOD_REQUEST = "CAREAWARE_SERVICE_METHOD_REQUEST.";
    private static final EmptyPayload EMPTY_PAYLOAD = new EmptyPayload();
    /**
     * Translated once at class load and used as the detail of every initial success status.
     */
    private static final String SUCCESS = I18N.translate("status.success", "Success");


    @InjectValue
    private ObjectLoader loader;

    @InjectValue
    private IBusConnection connection;

    @ServiceType
    private String serviceType;

    private RequestSubscriptionManager requestManager;

    @SuppressWarnings("unchecked")
    public void register(
            final IBusService service,
            final ContextData config
    ) throws Exception {

        // Topic is the injected service type unless configuration names a custom one; it sets both
        // the channel and the default transaction names.
        final String serviceTopic = config.get(ServiceConstants.CUSTOM_SERVICE_TOPIC, serviceType);
        final Map<String, Method> methods = discoverCareAwareTransactions(service, serviceTopic);
        // A service with no discovered methods gets no transaction subscription, but may still get
        // a client one below.
        if (methods.size() > 0) {
            register(new RequestSubscription.Builder(new TransactionHandler(service, methods))
                    .channels(CAREAWARE_SERVICE + serviceTopic)
                    .build());
        }

        if (this.loader.discoverAnnotation(service.getClass(), HandleClient.class) != null) {
            register(IBusClientFactory.newSubscription(this.loader, service));
        }
    }

    /**
     * Synchronized so concurrent registrations create only one manager; system property
     * ibus.container.request.durable chooses a durable or non-durable shared subscription on the
     * first call only.
     */
    private synchronized void register(final RequestSubscription subscription) throws Exception {
        if (this.requestManager == null) {
            this.requestManager = this.connection.newRequestManager(this.serviceType, "requestReply");
            if (Boolean.getBoolean("ibus.container.request.durable")) {
                this.requestManager.sharedDurable("IBUS_SERVICE");
            } else {
                this.requestManager.sharedNonDurable("IBUS_SERVICE");
            }
        }

        this.requestManager.register(subscription);
    }

    /**
     * Does nothing before the first registration; the manager is kept, so a later register reuses
     * it.
     */
    public synchronized void deregister() {
        if (this.requestManager != null) {
            this.requestManager.deregisterAllSilent();
        }
    }

    private static Map<String, Method> discoverCareAwareTransactions(final IBusService service, final String serviceTopic) throws Exception {

        final Map<String, Method> methods = new HashMap<>();

        // Each Invocable method adds every name listed in its annotation, or the default name when
        // it lists none.
        for (final Method method : ObjectLoader.DEFAULT.discoverMethodsWith(service.getClass(), Invocable.class)) {
            final Invocable annotation = method.getAnnotation(Invocable.class);

            final List<String> methodNames = IBusUtils.asList(annotation.value());
            if (methodNames.isEmpty()) {
                methodNames.add(CAREAWARE_SERVICE_METHOD_REQUEST + serviceTopic + "." + method.getName());
            }

            for (final String name : methodNames) {
                addMethod(methods, name, method);
            }
        }

        // Runs only when no Invocable method was found; each handler needs a public method taking
        // its request class and ServiceTransactionStatus, otherwise it is skipped with a trace.
        if (methods.size() == 0 && service instanceof Service) {
            for (final ServiceHandlerInfo info : ((Service) service).getHandlers()) {
                final String name = CAREAWARE_SERVICE_METHOD_REQUEST + serviceTopic + "." + info.getMethodName();
                try {
                    addMethod(methods, name, service.getClass().getMethod(info.getMethodName(), info.getRequestClass(), ServiceTransactionStatus.class));
                } catch (final Exception e) {
                    // In case it only defined the method with a single parameter
                    I18N.trace("Unable to lookup defined method {0}", info.getMethodName());
                }

            }
        }

        return methods;
    }

    private static void addMethod(final Map<String, Method> methods, final String name, final Method method) {
        final int paramLength = method.getParameterTypes().length;
        // Allowed: no parameters, one non-status parameter, or a non-status parameter followed by
        // ServiceTransactionStatus; e.g. (Req) and (Req, ServiceTransactionStatus) pass, while
        // (ServiceTransactionStatus), (Req, String) and any three-parameter method throw and abort
        // register.
        if (paramLength > 2 ||
                (paramLength > 0 && method.getParameterTypes()[0] == ServiceTransactionStatus.class) ||
                (paramLength == 2 && method.getParameterTypes()[1] != ServiceTransactionStatus.class)) {
            throw new IllegalArgumentException("Unsupported method signature " + method);
        }

        // The first method seen for a name wins, and later duplicates are dropped silently.
        if (methods.get(name) == null) {
            methods.put(name, method);
        }
    }

    /**
     * Inner class so transaction naming can read the outer service type.
     */
    class TransactionHandler implements RequestHandler {

        private final IBusService service;
        private final Map<String, Method> methods;

        TransactionHandler(final IBusService service, final Map<String, Method> methods) {
            this.service = service;
            this.methods = methods;
        }

        @NewRelicTrace(metricName = "Java/IBusService/onRequest")
        @Override
        public IBusReply onRequest(IBusRequest request) throws Exception {

            setCurrentTransactionName(request);
            final Method method = this.methods.get(request.getTransactionName());
            if (method == null) {
                String message = I18N.translate("error.noTransHandler", "No transaction handler found for transaction {0}", request.getTransactionName());
                // An unknown transaction name uses error code 0 and does not force an error reply.
                return throwOrReturnErrorReply(request, new NoSuchMethodException(message), 0, false);
            }
            // Starts as success; the method can change it through its ServiceTransactionStatus
            // parameter, and a nonzero status is checked after the call.
            ServiceTransactionStatus status = new ServiceTransactionStatus((short) 0, SUCCESS, 0);
            Object replyPayload;

            try {
                final List<Object> params = new ArrayList<>();
                for (final Class<?> klass : method.getParameterTypes()) {
                    if (klass == IBusRequest.class) {
                        params.add(request);
                    } else if (klass == EmptyPayload.class) {
                        params.add(EMPTY_PAYLOAD);
                    } else if (klass == ServiceTransactionStatus.class) {
                        params.add(status);
                    } else {
                        // Tells deserialization which class to build; it is set only when absent,
                        // so a sender-supplied class wins, and request becomes a copy carrying the
                        // property.
                        if (request.getProperty("PARAM_PAYLOAD_CLASS") == null) {
                            request = new IBusRequest.Builder(request).property("PARAM_PAYLOAD_CLASS", klass.getName()).build();
                        }
                        params.add(request.deserializePayload());
                    }
                }

                replyPayload = method.invoke(this.service, params.toArray());
                // A void method replies with the empty payload; a non-void method returning null
                // falls through to the null-reply error below.
                if (replyPayload == null && method.getReturnType() == Void.TYPE) {
                    replyPayload = EMPTY_PAYLOAD;
                }
            } catch (Exception e) {
                long errorCode = 8L;
                // Unwraps reflection's wrapper so the handler's own exception decides the outcome.
                Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;

                if (t instanceof IBusHandlerException) {
                    // Forward actions go to the connection layer unchanged instead of becoming an
                    // error reply.
                    if (((IBusHandlerException) t).getFailureAction() instanceof FailureAction.ForwardAction) {
                        throw ((IBusHandlerException) t);
                    }
                }

                if (t instanceof CareAwareException) {
                    errorCode = ((CareAwareException) t).getErrorCode();
                }
                String message = I18N.translate("error.execTrans", "Error executing transaction {0}: {1}", request.getTransactionName(), t.getMessage());
                // Any code other than the default 8, e.g. a CareAwareException carrying 12, forces
                // an error reply even for requests that would otherwise rethrow.
                boolean forceLegacyStatus = errorCode != 8L;
                return throwOrReturnErrorReply(request, new InvocationTargetException(t, message), errorCode, forceLegacyStatus);
            }

            // A nonzero status wins over any returned payload and is sent back with an empty
            // payload.
            if (status.getStatus() != 0) {
                String message = I18N.translate("error.transStatus", "Service returned error transaction status: {0}", status.getDetail());
                return returnErrorReply(request, new CareAwareServiceException(message), status);
            } else if (replyPayload == null) {
                String message = I18N.translate("error.nullReply", "Reply object from transaction {0} is null.", request.getTransactionName());
                return throwOrReturnErrorReply(request, new CareAwareServiceException(message), 9L, false);
            } else if (replyPayload instanceof IBusReply) {
                // A returned IBusReply goes out as is, without the status.
                return ((IBusReply) replyPayload);
            } else {
                return IBusReplyFactory.newFactory().newReply(request, new ServiceReplyMessage(status, replyPayload));
            }
        }

        private IBusReply throwOrReturnErrorReply(IBusRequest request, Exception e, long errorCode, boolean forceLegacyStatus) throws Exception {
            // Replies with status 1, the exception message and the code cast to int when forced or
            // when the request lacks IBUS_CONNECTION_ID; otherwise the exception propagates.
            if (forceLegacyStatus || request.getProperty("IBUS_CONNECTION_ID") == null) {
                return returnErrorReply(request, e, new ServiceTransactionStatus((short) 1, e.getMessage(), (int) errorCode));
            } else {
                throw e;
            }
        }

        private IBusReply returnErrorReply(IBusRequest request, Exception e, ServiceTransactionStatus status) throws Exception {
            // Every error reply is logged here with the request.
            I18N.error("error.request", "Error processing request {0}", e, request);
            return IBusReplyFactory.newFactory().newReply(request, new ServiceReplyMessage(status, EMPTY_PAYLOAD));
        }

        private void setCurrentTransactionName(IBusRequest request) {
            String transName;
            // E.g. "CAREAWARE_SERVICE_METHOD_REQUEST.orders.find" becomes "REQUEST/orders/find";
            // another name, e.g. "lookup" with service type "svc", becomes "REQUEST/svc/lookup".
            if (request.getTransactionName().startsWith(CAREAWARE_SERVICE_METHOD_REQUEST)) {
                transName = request.getTransactionName().substring(CAREAWARE_SERVICE_METHOD_REQUEST.length()).replace('.', '/');
            } else {
                transName = TransactionManager.this.serviceType + "/" + request.getTransactionName();
            }
            TransactionContext.Advanced.setTransactionName(IBusRequest.class.getSimpleName(), "REQUEST" + "/" + transName);
        }
    }
}
