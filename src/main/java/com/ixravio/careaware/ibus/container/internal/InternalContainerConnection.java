/*
 * Connects a container and its services to the bus for management traffic. The first register call
 * creates one consolidated message manager and one consolidated request manager, which all later
 * subscriptions share. One shared ContainerRequestHandler answers state broadcasts, container get
 * requests and, unless disabled, log download requests; each service gets its own
 * ServiceRequestHandler for action messages and action queries. Deregister methods do nothing
 * until a register call has created the managers. When downtime mode is enabled, a listener
 * restarts the container once an uptime connection is established.
 */
package com.ixravio.careaware.ibus.container.internal;

import com.ixravio.careaware.datamodel.configuration.ConfigurationPath;
import com.ixravio.careaware.ibus.connection.ConnectionConfig;
import com.ixravio.careaware.ibus.connection.ConsolidateMode;
import com.ixravio.careaware.ibus.connection.IBusConnection;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.exception.IBusHandlerException;
import com.ixravio.careaware.ibus.connection.message.IBusMessage;
import com.ixravio.careaware.ibus.connection.message.IBusMessageFactory;
import com.ixravio.careaware.ibus.connection.message.MessageHandler;
import com.ixravio.careaware.ibus.connection.message.MessageSubscription;
import com.ixravio.careaware.ibus.connection.message.MessageSubscriptionManager;
import com.ixravio.careaware.ibus.connection.reply.IBusReply;
import com.ixravio.careaware.ibus.connection.reply.IBusReplyFactory;
import com.ixravio.careaware.ibus.connection.request.IBusRequest;
import com.ixravio.careaware.ibus.connection.request.RequestHandler;
import com.ixravio.careaware.ibus.connection.request.RequestSubscription;
import com.ixravio.careaware.ibus.connection.request.RequestSubscriptionManager;
import com.ixravio.careaware.ibus.connection.state.DowntimeConnectionStateListener;
import com.ixravio.careaware.ibus.container.ContainerUtils;
import com.ixravio.careaware.ibus.container.FileDownloadInfo;
import com.ixravio.careaware.ibus.container.IBusContainer;
import com.ixravio.careaware.ibus.container.ServiceAction;
import com.ixravio.careaware.ibus.container.state.ContainerState;
import com.ixravio.careaware.ibus.container.state.qualifier.ServiceGroupStateQualifier;
import com.ixravio.careaware.ibus.core.EnvironmentDetails;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.annotation.Environment;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.bind.annotation.DefaultBinding;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectValue;
import com.ixravio.careaware.ibus.core.bind.annotation.SharedInstance;
import com.ixravio.careaware.ibus.core.concurrent.TransactionContext;
import com.ixravio.careaware.ibus.core.tenant.TenantContext;
import com.ixravio.careaware.ibus.data.serialize.annotation.Encoding;
import com.ixravio.careaware.services.serviceproxy.configuration.ConfigurationChangeListener;
import com.ixravio.careaware.services.serviceproxy.configuration.ConfigurationServiceProxy;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.io.FilenameUtils;

/**
 * Helper that binds to the ibus connection and provides functionality for internal management
 * of containers and services.
 */
@SharedInstance("containerName")
@DefaultBinding(InternalContainerConnection.class)
public class InternalContainerConnection
{

    /**
     * Read per environment with a default of false. When true, registerContainer does not
     * subscribe the log download channel.
     */
    public static final String DISABLE_FILE_DOWNLOAD_PROP = "ibus.container.filedownload.disable";

    private static final I18N I18N = I18NFactory.createI18N(InternalContainerConnection.class);

    @InjectValue
    private ObjectLoader loader;

    @InjectValue
    private IBusConnection connection;

    @Encoding("ENCODING_XML")
    @InjectValue
    private IBusMessageFactory messageFactory;

    @InjectValue
    private IBusContainer container;
    
    @InjectValue
    private InternalFileAggregator aggregator;

    @InjectValue
    private ConfigurationServiceProxy configProxy;

    /**
     * A single instance is created with the connection, so every container-level subscription uses
     * the same handler object.
     */
    private final ContainerRequestHandler containerHandler = new ContainerRequestHandler();
    
    /**
     * Null until the first register call creates it in lazilyCreateManagers; the deregister
     * methods null-check both managers for this reason.
     */
    private MessageSubscriptionManager messageManager;
    private RequestSubscriptionManager requestManager;

    @PostConstruct
    private void init(@Environment String environment)
    {
        // The downtime listener is added only when downtime is enabled for this environment, so
        // the uptime restart never happens otherwise.
        ConnectionConfig.DowntimeConfig downtime = ConnectionConfig.get(environment).downtime();
        if (downtime.isEnabled())
        {
            downtime.addListener(new ContainerDowntimeHandler());
        }
        // Messages from this factory expire after the number of minutes given by the system
        // property. For example, a property value of 10 gives ten minutes, and the value is 5 when
        // the property is absent or not a number.
        messageFactory.timeToLive(Long.getLong("ibus.container.state.msgttl", 5), TimeUnit.MINUTES);
    }

    @PreDestroy
    private void destroy()
    {
        // Drops every subscription held by both managers when the instance is destroyed.
        deregisterContainer();
    }

    public IBusContainer getContainer()
    {
        return this.container;
    }

    public void registerContainer()
        throws IBusConnectionException
    {
        lazilyCreateManagers();
        String baseContainerName = ContainerUtils.getBaseContainerName(container.getName());
        // All containers share this state request channel; onMessage decides whether this
        // container actually answers.
        messageManager.register(new MessageSubscription.Builder(
            containerHandler).channels("IBUS_CONTAINER.REQUEST_STATE").build());
        RequestSubscription.Builder requestSubBuilder = new RequestSubscription.Builder(containerHandler).channels(
            "IBUS_CONTAINER.GET." + baseContainerName);
        // Because the property defaults to false, the log download channel is added unless the
        // property is explicitly set to true.
        if (!EnvironmentDetails.getProperty(connection.getEnvironment(), DISABLE_FILE_DOWNLOAD_PROP, false))
        {
            requestSubBuilder.addChannels("BUS_FILE_TRANSFER_REQUEST.LOG_DOWNLOAD_CHANNEL." + baseContainerName);
        }
        requestManager.register(requestSubBuilder.build());
    }

    public void deregisterContainer()
    {
        // Calling this before any register call is a no-op because both managers are still null.
        if (messageManager != null)
        {
            messageManager.deregisterAllSilent();
        }
        if (requestManager != null)
        {
            requestManager.deregisterAllSilent();
        }
    }

    public void registerService(InternalServiceThread serviceThread, String serviceInstanceName)
        throws IBusConnectionException
    {
        lazilyCreateManagers();
        // A new handler is built on every call. Its equals and hashCode depend only on the service
        // thread, which is what lets deregisterService match it later.
        ServiceRequestHandler handler = new ServiceRequestHandler(serviceThread);
        String baseServiceInstanceName = ContainerUtils.getBaseContainerName(serviceInstanceName);
        messageManager.register(new MessageSubscription.Builder(
            handler).channels("IBUS_CONTAINER.REQUEST_ACTION." + baseServiceInstanceName).build());
        requestManager.register(new RequestSubscription.Builder(handler).channels(
            "IBUS_CONTAINER.GET." + baseServiceInstanceName).build());
    }

    public void deregisterService(InternalServiceThread serviceThread, String serviceInstanceName)
    {
        // This fresh handler equals the registered one only through ServiceRequestHandler.equals
        // and hashCode on the service thread, so the same thread must be passed here as to
        // registerService.
        ServiceRequestHandler handler = new ServiceRequestHandler(serviceThread);
        if (messageManager != null)
        {
            messageManager.deregisterHandlerSilent(handler);
        }
        if (requestManager != null)
        {
            requestManager.deregisterHandlerSilent(handler);
        }
    }

    public boolean registerConfigListener(ConfigurationChangeListener listener, ConfigurationPath... paths)
        throws IBusConnectionException
    {
        lazilyCreateManagers();
        // Returns the manager's register result for the subscription built by the configuration
        // proxy from the listener and paths.
        return messageManager.register(
            this.configProxy.getConfigurationChangeSubscription(listener, IBusUtils.asList(paths)));
    }

    public void deregisterConfigListener(ConfigurationChangeListener listener, ConfigurationPath... paths)
        throws IBusConnectionException
    {
        if (messageManager != null)
        {
            // The subscription is rebuilt from the listener and paths, so callers should pass the
            // same values they used in registerConfigListener.
            messageManager.deregister(
                this.configProxy.getConfigurationChangeSubscription(listener, IBusUtils.asList(paths)));
        }
    }

    /**
     * Synchronized so that concurrent first registrations cannot each create a separate manager.
     * Both managers use the same name pair with consolidation on.
     */
    private synchronized void lazilyCreateManagers()
        throws IBusConnectionException
    {
        if (messageManager == null)
        {
            messageManager = connection.newMessageManager("iBusContainer", "Management").consolidateMode(
                ConsolidateMode.on());
        }
        if (requestManager == null)
        {
            requestManager = connection.newRequestManager("iBusContainer", "Management").consolidateMode(
                ConsolidateMode.on());
        }
    }

    public void publishState(ContainerState containerState, String responseTo)
    {
        try
        {
            // With responseTo null, scenario "S" and base container name "C", the message goes to
            // IBUS_CONTAINER.STATE_EVENT.ALL.S.C. A non-null responseTo replaces the whole suffix.
            String channelSuffix = (responseTo != null ? responseTo : "ALL."
                + containerState.getScenarioName() + "." + ContainerUtils.getBaseContainerName(
                    containerState.getContainerName()));
            I18N.trace("Publishing state to {0}", channelSuffix);
            connection.publish(
                messageFactory.newMessage("IBUS_CONTAINER.STATE_EVENT." + channelSuffix,
                    containerState));
        }
        catch (Exception e)
        {
            // Failures are logged and swallowed, so state publication never throws to onMessage or
            // any other caller.
            I18N.error("error.publishState", "Unable to publish state change.", e);
        }
    }

    /**
     * Convenience method for getting a tenant suffix for the current tenant context
     * 
     * @return the tenant suffix for the current tenant. Otherwise an empty string
     */
    public static String atTenant()
    {
        String tenantShortName = TenantContext.getShortName();
        // A short name "abc" yields "@abc"; a short name that IBusUtils.isBlank treats as blank
        // yields an empty string.
        return IBusUtils.isBlank(tenantShortName) ? "" : "@" + tenantShortName;
    }

    /**
     * Added as a downtime listener in init only when downtime is enabled for the environment.
     */
    @DefaultBinding(ContainerDowntimeHandler.class)
    class ContainerDowntimeHandler
        implements DowntimeConnectionStateListener
    {

        @Override
        public void onUptimeConnection()
        {
            try
            {
                I18N.log("log.stoppingDowntime",
                    "Uptime connetion has been established for {0}. Stopping downtime container.",
                    container.getName());
                // Stop runs before start. If start returns false, only the earlier log lines
                // appear, and no error is logged.
                container.stop();
                I18N.log("log.startingUptime", "Starting {0} in uptime mode.", container.getName());
                if (container.start())
                {
                    I18N.log("log.startedUptime", "Successfully restarted container {0} in uptime mode.",
                        container.getName());
                }
            }
            // CHECKSTYLE:OFF
            catch (Exception e)
            {
                // CHECKSTYLE:ON
                I18N.error("error.failedUptime",
                    "Error restarting {0} in uptime. CONTAINER MUST BE MANUALLY RESTARTED!!!", e,
                    container.getName());
            }
        }

    }

    class ContainerRequestHandler
        implements MessageHandler, RequestHandler
    {

        @Override
        public void onMessage(IBusMessage message)
        {
            // The transaction name and scenario context are set before any work, so logs and
            // traces from this message carry them.
            TransactionContext.Advanced.setTransactionName("IBusMessage", "PUBLISH/IBusContainer/State");
            TransactionContext.Advanced.setContext("scenarioName", container.getScenarioName());
            // The payload is the reply channel suffix. When it is null, publishState broadcasts on
            // the ALL channel instead.
            String responseTo = message.deserializePayload();
            String services = message.getProperty("REQUEST_STATE_SERVICE_TYPES");
            // Publishing happens when the property is empty or when at least one group matches the
            // qualifier built from the comma-split types. For example, "A,B" yields types A and B.
            ContainerState containerState = container.getState();
            // if a specific service type is requested, don't publish unless it requests it (by inclusion in
            // REQUEST_STATE_SERVICE_TYPES property).
            boolean publish = IBusUtils.isEmpty(services) || new ServiceGroupStateQualifier().serviceType(
                services.split(",")).anyApply(containerState.getGroups());
            if (publish)
            {
                publishState(containerState, responseTo);
            }
        }

        @Override
        public IBusReply onRequest(IBusRequest request)
            throws FileNotFoundException
        {
            TransactionContext.Advanced.setTransactionName("IBusRequest", "REQUEST/IBusContainer/State");
            TransactionContext.Advanced.setContext("scenarioName", container.getScenarioName());
            // Transaction names are checked in order. The log download channel branch is reached
            // only when none of the four names match.
            String method = request.getTransactionName();
            if ("getState".equals(method))
            {
                return IBusReplyFactory.newFactory().newReply(request, container.getState());
            }
            else if ("getLogFileInfo".equals(method))
            {
                return IBusReplyFactory.newFactory().newReply(request,
                    aggregator.listFileDownloadInfo(container.getName()));
            }
            else if ("downloadLogsZip".equals(method))
            {
                // The aggregator compares every requested entry with this container's listed files
                // and throws IllegalArgumentException if any entry is not among them.
                List<FileDownloadInfo> selectedLogs = request.deserializePayload();
                return (IBusReplyFactory.newFactory().newReply(request,
                    aggregator.downloadLogsZip(container.getName(), selectedLogs)));
            }
            else if ("cleanUpLogsZip".equals(method))
            {
                // The aggregator deletes only a .zip whose canonical path lies directly in the
                // temp directory. For anything else, or for null, it returns false.
                FileDownloadInfo fileToClean = request.deserializePayload();
                return (IBusReplyFactory.newFactory().newReply(request,
                    aggregator.deleteFile(fileToClean)));
            }
            else if (request.getChannel().startsWith("BUS_FILE_TRANSFER_REQUEST.LOG_DOWNLOAD_CHANNEL."))
            {
                String fileName = request.deserializePayload();
                // FilenameUtils.getName strips any directory part, so only a file directly in
                // java.io.tmpdir is served. For example, "../x/y.zip" becomes "y.zip".
                File outgoingFile = new File(System.getProperty("java.io.tmpdir", ""), FilenameUtils.getName(fileName));
                if (!outgoingFile.exists())
                {
                    throw new FileNotFoundException(I18N.translate("error.onFileRequested",
                        "The requested file does not exist"));
                }
                // The served file is also scheduled for deletion when the JVM exits.
                outgoingFile.deleteOnExit();
                return IBusReplyFactory.newFactory().newFileReply(request, outgoingFile, null);
            }
            else
            {
                // Any other transaction name on the container get channel ends here.
                throw new UnsupportedOperationException(I18N.translate("error.unknownMethod",
                    "Unknown method {0}", method));
            }
        }
    }

    /**
     * Static and stateless apart from the service thread, so two instances built for the same
     * thread are interchangeable.
     */
    static class ServiceRequestHandler
        implements MessageHandler, RequestHandler
    {

        private final InternalServiceThread service;

        ServiceRequestHandler(InternalServiceThread service)
        {
            this.service = service;
        }

        @Override
        public void onMessage(IBusMessage message)
            throws IBusHandlerException
        {
            TransactionContext.Advanced.setTransactionName("IBusMessage", "PUBLISH/IBusContainer/ServiceActions");
            // The service type is recorded in the transaction context before the action runs.
            TransactionContext.Advanced.setContext("serviceType", service.getServiceType());
            ServiceAction action = message.deserializePayload();
            // The payload must deserialize to a ServiceAction. The service thread then runs it on
            // this handler's thread.
            service.invokeAction(action);
        }

        @Override
        public IBusReply onRequest(IBusRequest request)
            throws IBusHandlerException
        {
            TransactionContext.Advanced.setTransactionName("IBusRequest", "REQUEST/IBusContainer/ServiceActions");
            TransactionContext.Advanced.setContext("serviceType", service.getServiceType());
            String method = request.getTransactionName();
            // getActions is the only request this handler supports; any other transaction name
            // throws UnsupportedOperationException.
            if ("getActions".equals(method))
            {
                return IBusReplyFactory.newFactory().newReply(request, service.getActions());
            }
            else
            {
                throw new UnsupportedOperationException(I18N.translate("error.unknownMethod",
                    "Unknown method {0}", method));
            }
        }

        @Override
        public int hashCode()
        {
            // The hash uses only the service thread, which keeps it consistent with equals.
            return IBusUtils.hashCode(service);
        }

        @Override
        public boolean equals(Object object)
        {
            if (this == object)
            {
                return true;
            }
            if (object == null || getClass() != object.getClass())
            {
                return false;
            }
            // Two handlers are equal exactly when their service threads are equal according to
            // IBusUtils.equal.
            return IBusUtils.equal(service, ((ServiceRequestHandler) object).service);
        }

    }
}
