package com.ixravio.careaware.ibus.container;

import com.ixravio.careaware.ibus.connection.ConsolidateMode;
import com.ixravio.careaware.ibus.connection.IBusConnection;
import com.ixravio.careaware.ibus.connection.message.IBusMessage;
import com.ixravio.careaware.ibus.connection.message.IBusMessageFactory;
import com.ixravio.careaware.ibus.connection.message.MessageSubscription;
import com.ixravio.careaware.ibus.connection.message.MessageSubscriptionManager;
import com.ixravio.careaware.ibus.connection.request.IBusRequest;
import com.ixravio.careaware.ibus.connection.request.IBusRequestFactory;
import com.ixravio.careaware.ibus.container.state.ContainerState;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.bind.annotation.DefaultBinding;
import com.ixravio.careaware.ibus.core.bind.annotation.SharedInstance;
import com.ixravio.careaware.ibus.data.serialize.annotation.Encoding;
import com.ixravio.careaware.ibus.data.serialize.impl.RawStringSerializer;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

/**
 * Toolkit for interacting with iBus containers.
 */
@SharedInstance("environment")
@DefaultBinding(ContainerToolkit.class)
public class ContainerToolkit {

    /** Property key for requesting a refresh of state based on selected services. */
    public static final String REQUEST_STATE_SERVICE_TYPES = "REQUEST_STATE_SERVICE_TYPES";

    /** Channel root for container state messages. */
    private static final String CONTAINER_STATE_EVENT = "IBUS_CONTAINER.STATE_EVENT.";

    /** Channel for requesting a refresh of state from all containers. */
    private static final String REQUEST_STATE = "IBUS_CONTAINER.REQUEST_STATE";

    /** Channel root for requesting actions. */
    private static final String REQUEST_ACTION = "IBUS_CONTAINER.REQUEST_ACTION.";

    /** Channel root for 'get' requests. */
    private static final String REQUEST_REPLY_GET = "IBUS_CONTAINER.GET.";

    /** Local reference to {@link I18N} for translations. */
    private static final I18N I18N = I18NFactory.createI18N(ContainerToolkit.class);

    private final IBusConnection conn;
    private final IBusMessageFactory msgFactory;

    // track listeners and their associated IDs/managers
    private final ConcurrentMap<ContainerStateListener, String> listenerIDs = new ConcurrentHashMap<>();
    /**
     * Each listener gets its own subscription manager, so deregistering one listener never drops
     * another listener's subscriptions.
     */
    private final ConcurrentMap<ContainerStateListener, MessageSubscriptionManager> listenerMgrs = new ConcurrentHashMap<>();

    /**
     * Constructs the toolkit.
     * 
     * @param conn
     *            the iBus connection
     * @param msgFactory
     *            the iBus message factory
     * @throws Exception
     *             if an error occurs
     */
    private ContainerToolkit(IBusConnection conn,
            @Encoding("ENCODING_XML") IBusMessageFactory msgFactory) throws Exception {
        this.conn = conn;
        this.msgFactory = msgFactory;
    }

    /**
     * Sets the {@link IBusMessageFactory} TTL (in minutes).
     */
    @PostConstruct
    void init() {
        // Messages from this toolkit expire after a TTL in minutes. The TTL comes from the
        // ibus.container.toolkit.msgttl system property and falls back to 2 when that property is
        // absent or not a valid long.
        msgFactory.timeToLive(Long.getLong("ibus.container.toolkit.msgttl", 2L), TimeUnit.MINUTES);
    }

    /**
     * Returns the environment name as specified for the iBus connection.
     * <p>
     * This function is just a proxy for {@link IBusConnection#getEnvironment()}.
     * 
     * @return the iBus environment name
     */
    public String getEnvironment() {
        return this.conn.getEnvironment();
    }

    /**
     * Registers a listener with all states from all containers.
     * <p>
     * This is the same as calling {@link #registerStateListener(ContainerStateListener, String)} with
     * <code>"ALL.#"</code> for the container name.
     * 
     * @param listener
     *            the listener to register
     * @return true if registered successfully; false if already registered
     * @throws Exception
     *             if an error occurs during registration
     */
    public boolean registerStateListener(ContainerStateListener listener) throws Exception {
        // "ALL.#" is appended to the state event channel root, so it subscribes to the state
        // events of every container.
        return this.registerStateListener(listener, "ALL.#");
    }

    /**
     * Registers a listener with states from containers with the given name.
     * <p>
     * In order to receive initial state updates, be sure to send a {@value #REQUEST_STATE} message after calling this
     * method. To filter the types of services to receive, include the {@value #REQUEST_STATE_SERVICE_TYPES} property.
     * <p>
     * <b>Note:</b> The name may contain <code>#</code> and <code>?</code> wildcards to match different container
     * states.
     * 
     * @param listener
     *            the listener to register
     * @param containerName
     *            the container name to listen for
     * @return true if registered successfully; false if already registered
     * @throws Exception
     *             if an error occurs during registration
     */
    public boolean registerStateListener(ContainerStateListener listener, String containerName) throws Exception {
        // generate an ID for the listener
        String id = this.listenerIDs.computeIfAbsent(listener, l -> UUID.randomUUID().toString());

        // we will receive messages for our unique ID and then those from the container name
        MessageSubscriptionManager mgr = this.listenerMgrs.get(listener);
        // Two threads may register the same listener at once and each create a manager.
        // putIfAbsent keeps whichever manager was stored first, and the losing thread switches to
        // it.
        if (mgr == null) {
            mgr = this.conn.newMessageManager().consolidateMode(ConsolidateMode.on());
            MessageSubscriptionManager existing = this.listenerMgrs.putIfAbsent(listener, mgr);
            if (existing != null) {
                mgr = existing;
            }
        }
        MessageSubscription.Builder builder = new MessageSubscription.Builder(listener, ContainerStateListener.class);
        // The per-listener ID channel carries replies meant for this listener alone. requestStates
        // sends this same ID with its request, so the listener has to be registered before
        // requesting states.
        builder.addChannels(CONTAINER_STATE_EVENT + id);
        // Registering again with another container name adds one more subscription to the same
        // manager and reuses the same ID.
        builder.addChannels(CONTAINER_STATE_EVENT + containerName);
        return mgr.register(builder.build());
    }

    /**
     * Unregisters a listener from receiving further updates.
     * 
     * @param listener
     *            the listener to remove
     * @return true if unregistered; false if not previously registered
     * @throws Exception
     *             if an error occurs during deregistration
     */
    public boolean deregisterStateListener(ContainerStateListener listener) throws Exception {
        // The ID is dropped as well. A later registration of the same listener gets a fresh UUID,
        // and old replies to the previous ID are no longer received.
        this.listenerIDs.remove(listener);
        MessageSubscriptionManager mgr = this.listenerMgrs.remove(listener);
        return mgr != null && mgr.deregisterAll();
    }

    /**
     * Sends a message for all containers to provide a state update for the given listener.
     * 
     * @param listener
     *            the listener to request a state update
     * @throws Exception
     *             if an error occurs during message publish
     * @throws IllegalStateException
     *             if the listener has not been registered
     */
    public void requestStates(ContainerStateListener listener) throws Exception {
        // A null service type collection means no filter, so every service is asked for its state.
        this.requestStates(listener, null);
    }

    /**
     * Sends a message for all containers to provide a state update for the given listener.
     * <p>
     * If service types are also provided, this method will only request status from that subset of services.
     * 
     * @param listener
     *            the listener to request a state update
     * @param serviceTypes
     *            the set of service types to request status from
     * @throws Exception
     *             if an error occurs during message publish
     * @throws IllegalStateException
     *             if the listener has not been registered
     */
    public void requestStates(ContainerStateListener listener, Collection<String> serviceTypes) throws Exception {
        // The ID exists only between registerStateListener and deregisterStateListener. Outside
        // that window the request cannot be routed back to the listener, so it fails fast.
        String id = this.listenerIDs.get(listener);
        if (id == null) {
            throw new IllegalStateException(I18N.translate("error.noListener", "Listener is not registered."));
        }
        IBusMessage.Builder builder = this.msgFactory.newBuilder(REQUEST_STATE, id);
        // The property is set only when service types are given; without it all services answer.
        // Example: ["A", "B"] is sent as "A,B".
        if (!IBusUtils.isEmpty(serviceTypes)) {
            builder.property(REQUEST_STATE_SERVICE_TYPES, IBusUtils.toString(serviceTypes, ","));
        }
        this.conn.publish(builder.build());
    }

    /**
     * Requests the given action be performed on the given container.
     * 
     * @param serviceInstanceID
     *            the name of the container
     * @param action
     *            the action to take
     * @throws Exception
     *             if an error occurs during message publish
     */
    public void requestAction(String serviceInstanceID, ServiceAction action) throws Exception {
        // Actions go to the base container channel, so "svc@T1" publishes on
        // "IBUS_CONTAINER.REQUEST_ACTION.svc".
        serviceInstanceID = ContainerUtils.getBaseContainerName(serviceInstanceID);
        this.conn.publish(this.msgFactory.newMessage(REQUEST_ACTION + serviceInstanceID, action));
    }

    /**
     * Retrieves the current state from a container.
     * <p>
     * <b>Note:</b> the container name is base tenant ID; not including "@TENANT".
     * 
     * @param containerName
     *            the name of the container to retrieve state from
     * @return the container state
     * @throws Exception
     *             if an error occurs during invocation
     */
    public ContainerState getState(String containerName) throws Exception {
        String baseContainerName = ContainerUtils.getBaseContainerName(containerName);
        // The channel uses the base name, but the full name, tenant suffix included, is sent as
        // the payload so the container can tell which instance is meant. The timeout is 15000 ms,
        // that is 15 seconds.
        return execute(REQUEST_REPLY_GET + baseContainerName, containerName, "getState", 15000);
    }

    /**
     * Retrieves a list of files that are available to download (zip for download) from the container.
     * 
     * @param containerName
     *            the name of the container to retrieve log file information from
     * @return the information for the list of files that can be retrieved from the container
     * @throws Exception
     *             if an error occurs during invocation
     */
    public List<FileDownloadInfo> getLogFiles(String containerName) throws Exception {
        String baseContainerName = ContainerUtils.getBaseContainerName(containerName);
        return execute(REQUEST_REPLY_GET + baseContainerName, containerName, "getLogFileInfo", 15000);
    }

    /**
     * Downloads the zip file requested.
     * 
     * @param containerName
     *            the name of the container to retrieve the zip file from
     * @param saveLocation
     *            the location to save the zip file consisting of all the filesToDownload
     * @param filesToDownload
     *            the list of files to zip for download
     * @throws Exception
     *             if an error occurs during invocation
     */
    public void downloadLogsZip(String containerName, String saveLocation, List<FileDownloadInfo> filesToDownload)
            throws Exception {
        String baseContainerName = ContainerUtils.getBaseContainerName(containerName);
        // Building the zip on the container can take longer than the other calls, so this waits 45
        // seconds.
        FileDownloadInfo createdFile = execute(REQUEST_REPLY_GET + baseContainerName, filesToDownload,
                "downloadLogsZip", 45000);
        // A null reply means no zip was created. In that case nothing is downloaded and no cleanup
        // is requested.
        if (createdFile != null) {
            // Construct the file to save the downloaded file
            StringBuilder fileName = new StringBuilder();
            if (!IBusUtils.isEmpty(saveLocation)) {
                fileName.append(saveLocation);
                // A separator is added only when the location lacks one, and both slash styles
                // count. Example: "logs" plus "a.zip" gives "logs/a.zip" on a Unix-like system.
                // With no location, the zip name alone is used as the save path.
                if (!saveLocation.endsWith("/") && !saveLocation.endsWith("\\")) {
                    fileName.append(File.separator);
                }
            }
            fileName.append(createdFile.getFileName());
            File saveFile = new File(fileName.toString());
            IBusRequest request = IBusRequestFactory
                    .newFactory("BUS_FILE_TRANSFER_REQUEST.LOG_DOWNLOAD_CHANNEL." + baseContainerName)
                    .serializer(RawStringSerializer.INSTANCE)
                    .newFileRequest("Legacy", saveFile, fileName.toString());
            // Cleanup runs in finally, so the container removes its zip even when the transfer
            // throws.
            try {
                this.conn.invoke(request);
            } finally {
                try {
                    // Ask the container to remove the zip file it created
                    execute(REQUEST_REPLY_GET + baseContainerName, createdFile, "cleanUpLogsZip", 15000);
                } catch (Exception e) {
                    // A cleanup failure is only logged. This way it cannot replace an exception
                    // from the transfer, and a successful download still returns normally.
                    I18N.error("error.fileClean", "An error occurred while cleaning up a file transfer", e);
                }
            }
        }
    }

    /**
     * Retrieves the set of supported actions from a container.
     * <p>
     * <b>Note:</b> the container name is base tenant ID; not including "@TENANT".
     * 
     * @param serviceInstanceID
     *            the name of the container to retrieve actions from
     * @return the set of support actions
     * @throws Exception
     *             if an error occurs during invocation
     */
    public List<ServiceAction> getActions(String serviceInstanceID) throws Exception {
        String baseServiceInstanceID = ContainerUtils.getBaseContainerName(serviceInstanceID);
        return execute(REQUEST_REPLY_GET + baseServiceInstanceID, serviceInstanceID, "getActions", 15000);
    }

    /**
     * Executes a synchronous method call.
     * 
     * @param channel
     *            the channel to invoke on
     * @param content
     *            the content to send
     * @param transaction
     *            the transaction name to execute
     * @param timeout
     *            the amount of time to wait for a response (in milliseconds)
     * @return the return value from the execution
     * @throws Exception
     *             if an error occurs during invocation
     */
    @SuppressWarnings("unchecked")
    private <C> C execute(String channel, Object content, String transaction, int timeout) throws Exception {
        IBusRequestFactory factory = IBusRequestFactory.newFactory(channel).encoding("ENCODING_XML");
        // When the content is null, the transaction name is sent as the payload instead. The
        // timeout is in milliseconds.
        IBusRequest request = factory.newRequest(transaction, content != null ? content : transaction, timeout,
                TimeUnit.MILLISECONDS);
        // The cast is unchecked. A reply of an unexpected type only fails with ClassCastException
        // where the caller uses the result.
        return (C) this.conn.invoke(request).deserializePayload();
    }
}
