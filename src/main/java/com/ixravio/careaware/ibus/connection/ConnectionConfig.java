package com.ixravio.careaware.ibus.connection;

import com.ixravio.careaware.ibus.connection.impl.ConnectionConfigLoader;
import com.ixravio.careaware.ibus.connection.state.DowntimeConnectionStateListener;
import com.ixravio.careaware.ibus.core.EnvironmentDetails;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.bind.SPILoader;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileSystemUtils;
import org.apache.commons.io.FileUtils;

/**
 * Connection configuration of an iBus environment. Values not set on a configuration are looked up on its parent
 * configurations (tenant, meta data, endpoint and base environment).
 */
public class ConnectionConfig {
    /**
     * The unique identifier for the client.
     * <p>
     * This value must be unique per environment when configured.
     */
    public static final String CLIENT_ID = "ibus.connection.client.id";
    /**
     * The maximum amount of time (in milliseconds) to wait when connecting.<br>
     * The default value is 60000 (60 seconds).
     */
    public static final String CONNECT_TIMEOUT_MILLIS = "ibus.connection.timeout.connect.millis";
    /**
     * The maximum amount of time (in milliseconds) to wait while data is being transferred through the publish,
     * request and resolve operations.<br>
     * The default value is 15000 (15 seconds).
     */
    public static final String SOCKET_TIMEOUT_MILLIS = "ibus.connection.timeout.socket.millis";
    /**
     * The depth of stacktrace lines to support when sending back an exception.
     */
    public static final String STACKTRACE_MAX_SIZE = "ibus.connection.stacktrace.size";
    /**
     * Indicates whether the client should generate correlation ids for outgoing messages when they are not set.
     */
    public static final String GENERATE_CORRELATION_ID = "ibus.connection.correlation-id.generate";
    /**
     * The specific {@link IBusConnection} implementation class to use when creating an iBus connection object.
     * <p>
     * A predefined endpoint name may be given instead; it is converted to the connection class of the configuration
     * loader that knows this endpoint.
     */
    public static final String ENDPOINT_IMPL_CLASS = "ibus.connection.endpoint.impl";
    /**
     * The iBus endpoint to use to communicate with iBus. May be a predefined endpoint value or the raw endpoint URL.
     * Several URLs are separated by commas.
     * <p>
     * If this value is set while no {@link #ENDPOINT_IMPL_CLASS} is set explicitly, the configuration loaders are run
     * again to resolve the implementation.
     */
    public static final String ENDPOINT_CONNECTION_URL = "ibus.connection.endpoint.url";
    /**
     * The user name credential to use when communicating with iBus.
     */
    public static final String ENDPOINT_USERNAME = "ibus.connection.endpoint.username";
    /**
     * The password credential to use when communicating with iBus.
     */
    public static final String ENDPOINT_PASSWORD = "ibus.connection.endpoint.password";
    /**
     * The approximate size of the request pool that is used to recycle data structures. <br>
     * The default value is 50. <br>
     */
    public static final String REQUEST_POOL_SIZE = "ibus.connection.request.pool.size";
    /**
     * The maximum amount of time (in seconds) to wait before a request can be cleaned up. <br>
     * This is the maximum amount of time a caller is given to make a response to a network request before the framework
     * has freedom to clean up the current request. Care should be taken to not set this value lower than the HA
     * worst-case timeout for a server response. <br>
     * The default value is 300 (5 minutes). <br>
     */
    public static final String REQUEST_POOL_EXPIRE_SECONDS = "ibus.connection.request.pool.expire.seconds";
    /**
     * The number of seconds to wait between cleanup invocations.
     * <p>
     * At every cleanup interval any connection which has been alive for an amount of time greater than
     * {@link #REQUEST_POOL_EXPIRE_SECONDS} will be closed and removed from the pool. <br>
     * The default value is 60 (1 minute). <br>
     */
    public static final String REQUEST_POOL_CLEANUP_INTERVAL_SECONDS = "ibus.connection.request.pool.cleanup.seconds";
    /**
     * The default blocking timeout (in milliseconds) for the request operation.
     */
    public static final String REQUEST_TIMEOUT_OVERRIDE_MILLIS = "ibus.connection.request.timeout.millis";
    /**
     * The number of threads to make available to the request timer pool.
     */
    public static final String REQUEST_TIMEOUT_TIMER_POOL_SIZE = "ibus.connection.request.timer.pool.size";
    /**
     * Indicates whether request subscriptions are allowed to be durable or not.
     * <p>
     * Durable subscription will cause a queue to be created on the server that can be durable and therefore live beyond
     * the end of this connection.
     */
    public static final String REQUEST_SUB_ALLOW_DURABLE = "ibus.connection.request.subscription.durable.allow";
    /**
     * The amount of time (in milliseconds) to wait for the initial broker ack after a message has been published.
     */
    public static final String PUBLISH_ACK_TIMEOUT = "ibus.connection.publish.ack.timeout.millis";
    /**
     * The default number of objects (one per subscription) pool for subscription handling requests. <br>
     * The default value is 1. <br>
     */
    public static final String SUBSCRIPTION_POOL_SIZE = "ibus.connection.subscribe.pool.size";
    /**
     * The number of times a polled message will be attempted for redelivery if the message handler returns a response
     * with a redelivery code. <br>
     */
    public static final String SUBSCRIPTION_REDELIVER_MAX_COUNT = "ibus.connection.subscribe.redeliver.max";
    /**
     * The maximum amount of time (in milliseconds) to attempt to redeliver a polled message if the message handler
     * returns a response with a redelivery code. <br>
     */
    public static final String SUBSCRIPTION_REDELIVER_MAX_MILLIS = "ibus.connection.subscribe.redeliver.millis";
    /**
     * The delay (in milliseconds) to wait between redeliveries. <br>
     */
    public static final String SUBSCRIPTION_REDELIVER_DELAY_MILLIS = "ibus.connection.subscribe.redeliver.delay.millis";
    /**
     * The default consolidate subscription mode all subscription messages delivered to a consolidated handler.
     * <p>
     * The default is "off".
     */
    public static final String SUBSCRIPTION_DEFAULT_CONSOLIDATE_MODE = "ibus.connection.subscribe.consolidate-mode.default";
    /**
     * The default name of the consolidate mode to use when {@link #SUBSCRIPTION_DEFAULT_CONSOLIDATE_MODE} is "on"
     * <p>
     * The default is none;
     */
    public static final String SUBSCRIPTION_DEFAULT_CONSOLIDATE_MODE_NAME = "ibus.connection.subscribe.consolidate-mode.default.name";

    // Client Data Persistence file type configuration

    /**
     * Whether iBus messages published to the bus should be automatically persisted to disk so they can be redelivered
     * later in the event that the bus cannot be reached.<br>
     * The default is false.
     */
    public static final String CLIENT_PERSISTENCE_ENABLE = "ibus.connection.persist.enable";
    /**
     * The directory to use when persisting undeliverable messages.<br>
     * The default is ".", relative to the user's execution environment.
     */
    public static final String CLIENT_PERSISTENCE_PATH = "ibus.connection.persist.path";
    /**
     * The maximum total size on disk to limit the persisted message file store to. <br>
     * <p>
     * Numbers up to 1 represent a fraction of the free drive space plus the space already used by the store. <br>
     * The default of 0.6 represents 60% of that space.
     */
    public static final String CLIENT_PERSISTENCE_SIZE = "ibus.connection.persist.size";
    /**
     * The amount of time in seconds to wait before the next attempt to forward newly persisted messages resident on the
     * filesystem to the iBus bridge for delivery.
     */
    public static final String CLIENT_PERSISTENCE_FORWARD_SECONDS = "ibus.connection.persist.forward.seconds";
    /**
     * The max number of messages to read from the file into an in-memory list during the initial forwarding of remaining
     * persisted messages.
     */
    public static final String CLIENT_PERSISTENCE_FORWARD_BATCH = "ibus.connection.persist.forward.batch";
    /**
     * The max number of subsequent seconds to force the forwarder to not perform other duties with the intention of
     * maximizing throughput.
     */
    public static final String CLIENT_PERSISTENCE_FORWARD_MAX = "ibus.connection.persist.forward.max";

    /**
     * Indicates whether downtime detection should be enabled.
     */
    public static final String DOWNTIME_ENABLE = "ibus.connection.downtime.enable";
    /**
     * The amount of time (in milliseconds) to allow before the downtime detector should attempt to reconnect to iBus.
     */
    public static final String DOWNTIME_RECONNECT_MILLIS = "ibus.connection.downtime.millis";

    /**
     * The default block size when transferring file data to the ibus server.
     */
    public static final String FILE_TRANSFER_BLOCK_SIZE = "ibus.connection.file.transfer.block.size";

    /**
     * Loaded once when the class is initialised. The list order decides precedence in the loader
     * passes and in class-name conversion.
     */
    @SuppressWarnings("unchecked")
    private static final List<ConnectionConfigLoader> CONFIG_LOADERS = SPILoader.using(ConnectionConfigLoader.class)
            .load();

    private static final Map<String, ConnectionConfig> CONFIGS = new LinkedHashMap<String, ConnectionConfig>();
    private static final I18N I18N = I18NFactory.createI18N(ConnectionConfig.class);

    /**
     * Gets the ConnectionConfig for the given environment name.
     *
     * @see EnvironmentDetails
     */
    public static ConnectionConfig get(final String environment) {
        if (IBusUtils.isEmpty(environment)) {
            throw new IllegalArgumentException(I18N.translate(".error.emptyEnv", "The environment should not be null or empty"));
        }
        return get(EnvironmentDetails.get(environment));
    }

    /**
     * Gets the ConnectionConfig for the given environment details.
     *
     * @see EnvironmentDetails
     */
    public static ConnectionConfig get(final EnvironmentDetails environmentDetails) {
        if (environmentDetails == null || IBusUtils.isEmpty(environmentDetails.toString())) {
            throw new IllegalArgumentException(I18N.translate(".error.emptyEnv", "The environment should not be null or empty"));
        }
        // The whole lookup and creation runs under the CONFIGS lock. Parents are created first
        // through the recursive, reentrant get call, so a child's constructor always receives an
        // already loaded parent. Entries are never removed, so each environment string maps to one
        // instance for the life of the class.
        synchronized (CONFIGS) {
            String env = environmentDetails.toString();
            ConnectionConfig config = CONFIGS.get(env);
            if (config == null) {
                ConnectionConfig parent = getParentConfig(environmentDetails);
                config = new ConnectionConfig(parent, environmentDetails);
                // Endpoint-specific keys come from the base environment file as
                // "<property>.<endpoint>", for example "ibus.connection.endpoint.url.<name>". They
                // are loaded before the loader passes so that resolve and load can see them.
                if (config.isEndpointConfig()) {
                    String name = environmentDetails.getPrimaryEndpoint();
                    config.loadEndpointProperty(ENDPOINT_IMPL_CLASS, name);
                    config.loadEndpointProperty(ENDPOINT_CONNECTION_URL, name);
                    config.loadEndpointProperty(ENDPOINT_USERNAME, name);
                    config.loadEndpointProperty(ENDPOINT_PASSWORD, name);
                    config.loadEndpointProperty("ibus.directory.impl", name);
                }
                // first pass is to resolve any specific values
                for (ConnectionConfigLoader cl : CONFIG_LOADERS) {
                    cl.resolve(config);
                }
                // second pass allows loaders to override and set specific values
                for (ConnectionConfigLoader cl : CONFIG_LOADERS) {
                    cl.load(config);
                }
                CONFIGS.put(env, config);
            }
            return config;
        }
    }

    private final ConnectionConfig parent;
    private final EnvironmentDetails details;
    /**
     * Starts as the immutable empty map and is replaced on the first setExplicitly call.
     */
    private volatile Map<String, String> map = Collections.emptyMap();
    private ConnectionConfigLoader configLoader;
    private final AdvancedConfig advanced;
    private transient EndpointConfig endpoint;
    private transient RequestConfig request;
    private transient ClientPersistenceConfig persistence;
    private transient DowntimeConfig downtime;

    private ConnectionConfig(ConnectionConfig parent, EnvironmentDetails environment) {
        this.advanced = new AdvancedConfig();
        this.parent = parent;
        this.details = environment;
    }

    @Override
    public String toString() {
        return "ConnectionConfig [env=" + details + "]";
    }

    public String getEnvironment() {
        return details.toString();
    }

    /**
     * Gets the environment details to which this configuration applies.
     */
    public EnvironmentDetails getEnvironmentDetails() {
        return details;
    }

    /**
     * Gets the base environment of this configuration.
     */
    public String getBaseEnvironment() {
        return details.getBaseEnvironment();
    }

    /**
     * Indicates whether this configuration is for the base environment.
     */
    public boolean isBaseConfig() {
        // A tenant name takes precedence, then meta data, then the primary endpoint. Exactly one
        // of the isBase/isEndpoint/isMetaData/isTenant checks holds for any environment.
        return details.getTenantShortName().isEmpty() && details.getMetaData().isEmpty() && details.getPrimaryEndpoint().isEmpty();
    }

    /**
     * Indicates whether this configuration is for an environment endpoint.
     */
    public boolean isEndpointConfig() {
        return details.getTenantShortName().isEmpty() && details.getMetaData().isEmpty() && !details.getPrimaryEndpoint().isEmpty();
    }

    /**
     * Indicates whether this configuration is for an environment meta data.
     */
    public boolean isMetaDataConfig() {
        return details.getTenantShortName().isEmpty() && !details.getMetaData().isEmpty();
    }

    /**
     * Indicates whether this configuration is for a tenant environment.
     */
    public boolean isTenantConfig() {
        return !details.getTenantShortName().isEmpty();
    }

    /**
     * Get the client identifier for this consumer, or the default value if none is configured.
     * <p>
     * This is used to uniquely identify this client in the iBus environment without having to identify the hosting
     * entity. See {@link #CLIENT_ID}.
     */
    public String getClientId(String defaultValue) {
        return advanced().get(CLIENT_ID, defaultValue);
    }

    public String setClientId(String clientId) {
        return advanced().setExplicitly(CLIENT_ID, clientId);
    }

    /**
     * Returns the connect timeout value in the specified time unit.
     */
    public long getConnectTimeout(TimeUnit unit) {
        return unit.convert(advanced().get(CONNECT_TIMEOUT_MILLIS, 60000L), TimeUnit.MILLISECONDS);
    }

    /**
     * Sets the connect timeout value and returns the old value in the given time unit.
     */
    public long setConnectTimeout(long timeout, TimeUnit unit) {
        // The previous value comes from the full lookup and may be inherited from a parent or a
        // loader. Conversion truncates, so 1500 ms read in SECONDS gives 1.
        long previous = getConnectTimeout(unit);
        // Stored in milliseconds regardless of the unit passed; 2 SECONDS is stored as "2000".
        advanced().setExplicitly(CONNECT_TIMEOUT_MILLIS, String.valueOf(unit.toMillis(timeout)));
        return previous;
    }

    /**
     * Returns the socket timeout value in the specified time unit.
     */
    public long getSocketTimeout(TimeUnit unit) {
        return unit.convert(advanced().get(SOCKET_TIMEOUT_MILLIS, 15000L), TimeUnit.MILLISECONDS);
    }

    /**
     * Sets the socket timeout value and returns the old value in the given time unit.
     */
    public long setSocketTimeout(long timeout, TimeUnit unit) {
        long previous = getSocketTimeout(unit);
        advanced().setExplicitly(SOCKET_TIMEOUT_MILLIS, String.valueOf(unit.toMillis(timeout)));
        return previous;
    }

    public EndpointConfig endpoint() {
        if (endpoint == null) {
            endpoint = new EndpointConfig();
        }
        return endpoint;
    }

    public SubscriptionConfig subscription(String dataGroup, String dataName) {
        // Null group or name is treated as "". Each call returns a new view with no state beyond
        // its key.
        return new SubscriptionConfig(dataGroup != null ? dataGroup : "", dataName != null ? dataName : "");
    }

    public RequestConfig request() {
        if (request == null) {
            request = new RequestConfig();
        }
        return request;
    }

    public ClientPersistenceConfig clientPersistence() {
        if (persistence == null) {
            persistence = new ClientPersistenceConfig();
        }
        return persistence;
    }

    public synchronized DowntimeConfig downtime() {
        if (downtime == null) {
            downtime = new DowntimeConfig();
        }
        return downtime;
    }

    public AdvancedConfig advanced() {
        return advanced;
    }

    public class EndpointConfig {
        private EndpointConfig() {
            super();
        }

        public String getImplementationClass() {
            return advanced().get(ENDPOINT_IMPL_CLASS, "");
        }

        public String setImplementationClass(String className) {
            return advanced().setExplicitly(ENDPOINT_IMPL_CLASS, className);
        }

        public String getUrl() {
            return advanced().get(ENDPOINT_CONNECTION_URL, "");
        }

        /**
         * Returns a {@link List} of urls based on the {@link #getUrl()} method. It will return an empty list if the url is null or empty.
         * @return A non-null {@link List} with a url in each position.
         */
        public List<String> getUrls() {
            List<String> urls = new ArrayList<String>();
            String url = getUrl();
            if (url != null && !url.isEmpty()) {
                // Parts are not trimmed, so "a, b" yields " b". Empty middle parts such as "a,,b"
                // are kept, while trailing empty parts are dropped.
                for (String u : url.split(",")) {
                    urls.add(u);
                }
            }
            return urls;
        }

        public String setUrl(String url) {
            String previous = advanced().setExplicitly(ENDPOINT_CONNECTION_URL, url);
            // The loaders are re-run only when a non-empty URL is set and this configuration has
            // no explicit implementation class. An inherited class does not prevent the re-run.
            // The returned value is this configuration's own previous URL, not an inherited one.
            if (!IBusUtils.isEmpty(url) && advanced().getExplicitly(ENDPOINT_IMPL_CLASS, "").isEmpty()) {
                // first pass is to resolve any specific values
                for (ConnectionConfigLoader cl : CONFIG_LOADERS) {
                    cl.resolve(ConnectionConfig.this);
                }
                // second pass allows loaders to override and set specific values
                for (ConnectionConfigLoader cl : CONFIG_LOADERS) {
                    cl.load(ConnectionConfig.this);
                }
            }
            return previous;
        }

        public String getUsername(String defaultValue) {
            return advanced().get(ENDPOINT_USERNAME, defaultValue);
        }

        public String setUsername(String username) {
            return advanced().setExplicitly(ENDPOINT_USERNAME, username);
        }

        public String getPassword(String defaultValue) {
            return advanced().get(ENDPOINT_PASSWORD, defaultValue);
        }

        public String setPassword(String password) {
            return advanced().setExplicitly(ENDPOINT_PASSWORD, password);
        }
    }

    public class SubscriptionConfig {
        private final String group;
        private final String name;
        private final String key;

        private SubscriptionConfig(String dataGroup, String dataName) {
            this.group = dataGroup;
            this.name = dataName;
            // With both parts empty the key is "", so the plain property is used. With only one
            // part empty, the separator dots remain; for example, name "x" alone gives "..x".
            this.key = group.isEmpty() && name.isEmpty() ? "" : ("." + group + "." + name);
        }

        public String getDataGroup() {
            return group;
        }

        public String getDataName() {
            return name;
        }

        public int getPoolSize() {
            return getKeyedValue(ConnectionConfig.this, SUBSCRIPTION_POOL_SIZE, 1);
        }

        public boolean isPoolSizeSet() {
            // A default of -1 means only a positive value found up the chain counts as set. Zero,
            // negative or unparseable values report false.
            return getKeyedValue(ConnectionConfig.this, SUBSCRIPTION_POOL_SIZE, -1) > 0;
        }

        public int setPoolSize(int size) {
            int previous = getPoolSize();
            advanced().setExplicitly(SUBSCRIPTION_POOL_SIZE + key, String.valueOf(size), true);
            return previous;
        }

        public ConsolidateMode getDefaultConsolidateMode() {
            // The keyed value is tried first, then the unkeyed default, then "off". Any value
            // other than "on", compared case-insensitively, yields off.
            String consolidateMode = advanced().get(SUBSCRIPTION_DEFAULT_CONSOLIDATE_MODE + key);
            if(IBusUtils.isBlank(consolidateMode)) {
                consolidateMode = advanced().get(SUBSCRIPTION_DEFAULT_CONSOLIDATE_MODE, "off");
            }
            if("on".equalsIgnoreCase(consolidateMode)) {
                // The name hint follows the same keyed-then-unkeyed order and may be null when
                // neither is set.
                String nameHint = advanced().get(SUBSCRIPTION_DEFAULT_CONSOLIDATE_MODE_NAME + key);
                if(IBusUtils.isBlank(nameHint)) {
                    nameHint = advanced().get(SUBSCRIPTION_DEFAULT_CONSOLIDATE_MODE_NAME);
                }
                return ConsolidateMode.on(nameHint);
            }
            return ConsolidateMode.off();
        }

        // only modes that are either fully off or fully on can be configured
        public void setDefaultConsolidateMode(ConsolidateMode mode) {
            // Both flags must agree. Mixed modes cannot be expressed as "on" or "off" and are
            // rejected. A null mode fails here.
            if(!Objects.equals(mode.isConsolidateHandlers(), mode.isMultiChannel())) {
                throw new IllegalArgumentException("Only \"off\" and \"on\" consolidate modes are supported");
            }
            advanced().setExplicitly(SUBSCRIPTION_DEFAULT_CONSOLIDATE_MODE + key, !mode.isMultiChannel() ? "off" : "on");
            // A null or empty name hint removes the keyed hint, so the unkeyed hint applies again
            // on reads.
            advanced().setExplicitly(SUBSCRIPTION_DEFAULT_CONSOLIDATE_MODE_NAME + key, mode.getNameHint());
        }

        private int getKeyedValue(ConnectionConfig config, String property, int defaultValue) {
            // Only the keyed property ("property" + key) is read, and only from explicit values up
            // the parent chain. Loader values and the unkeyed property are never consulted here.
            // For group "g" and name "n" the key read is
            // "ibus.connection.subscribe.pool.size.g.n".
            String value = config.advanced().getExplicitly(property + key, "");
            if (!value.isEmpty()) {
                return IBusUtils.parseInt(value, defaultValue);
            }
            return config.advanced().getParent() != null ? getKeyedValue(config.advanced().getParent(), property, defaultValue) : defaultValue;
        }
    }

    public class RequestConfig {
        private RequestConfig() {
            super();
        }

        /**
         * see {@link ConnectionConfig#REQUEST_POOL_SIZE}
         */
        public int getPoolSize() {
            return advanced().get(REQUEST_POOL_SIZE, 50);
        }

        /**
         * see {@link ConnectionConfig#REQUEST_POOL_EXPIRE_SECONDS}
         */
        public long getPoolExpireTime(TimeUnit unit) {
            // The default of 300 seconds reads as 5 in MINUTES; smaller units scale up, 300000 in
            // MILLISECONDS.
            return unit.convert(advanced().get(REQUEST_POOL_EXPIRE_SECONDS, 300L), TimeUnit.SECONDS);
        }

        /**
         * see {@link ConnectionConfig#REQUEST_POOL_CLEANUP_INTERVAL_SECONDS}
         */
        public long getPoolCleanupInterval(TimeUnit unit) {
            return unit.convert(advanced().get(REQUEST_POOL_CLEANUP_INTERVAL_SECONDS, 60L), TimeUnit.SECONDS);
        }

        /**
         * see {@link ConnectionConfig#REQUEST_SUB_ALLOW_DURABLE}
         */
        public boolean isAllowDurableSubscriptions() {
            return advanced().get(REQUEST_SUB_ALLOW_DURABLE, false);
        }
    }

    public class ClientPersistenceConfig {

        private ClientPersistenceConfig() {
            super();
        }

        /**
         * see {@link ConnectionConfig#CLIENT_PERSISTENCE_ENABLE}
         */
        public boolean isEnabled() {
            return advanced().get(CLIENT_PERSISTENCE_ENABLE, false);
        }

        /**
         * see {@link ConnectionConfig#CLIENT_PERSISTENCE_ENABLE}
         */
        public boolean setEnabled(boolean enabled) {
            boolean previous = isEnabled();
            advanced().setExplicitly(CLIENT_PERSISTENCE_ENABLE, String.valueOf(enabled), true);
            return previous;
        }

        /**
         * see {@link ConnectionConfig#CLIENT_PERSISTENCE_PATH}
         */
        public String getFilePath() {
            return advanced().get(CLIENT_PERSISTENCE_PATH, ".");
        }

        /**
         * see {@link ConnectionConfig#CLIENT_PERSISTENCE_PATH}
         */
        public String setFilePath(String location) {
            String before = getFilePath();
            advanced().setExplicitly(CLIENT_PERSISTENCE_PATH, location, true);
            return before;
        }

        /**
         * see {@link ConnectionConfig#CLIENT_PERSISTENCE_SIZE}
         */
        public double getSize() {
            return advanced().get(CLIENT_PERSISTENCE_SIZE, 0.6);
        }

        /**
         * see {@link ConnectionConfig#CLIENT_PERSISTENCE_SIZE}
         */
        public double setSize(double size) {
            double before = getSize();
            advanced().setExplicitly(CLIENT_PERSISTENCE_SIZE, String.valueOf(size), true);
            return before;
        }

        /**
         * @param persistenceLocation The {@link File} path which holds the persisted message directory.
         * @return The max size in Kb for the persistence directory.
         */
        public long getMaxSize(File persistenceLocation) {
            double size = getSize();
            // Values above 1 are taken as a byte count. The cast truncates the fraction before
            // dividing, and the result is in whole KB, for example 1048576 becomes 1024.
            if (size > 1) {
                return (long) size / FileUtils.ONE_KB;
            } else {
                // With a fraction such as the default 0.6, the limit is (free + already used by
                // the store) * fraction. For example, 1,000,000 KB free and 200,000 KB used give
                // 720,000 KB. A fraction of exactly 1 also takes this path, giving all of that
                // space.
                long freeInKb;
                long usedInKb;
                try {
                    String persistPath = persistenceLocation.getPath();
                    freeInKb = FileSystemUtils.freeSpaceKb(persistPath);
                    usedInKb = persistenceLocation.isDirectory() ? FileUtils.sizeOfDirectory(persistenceLocation)/FileUtils.ONE_KB : 0;
                } catch (Exception e) {
                    I18N.trace("Error determing free space and calculating client persist size. Using default value of 500MB.", e);
                    // 500 * 1024 = 512000 KB, returned whenever free space or the directory size
                    // cannot be determined.
                    return 500 * FileUtils.ONE_KB;
                }
                // cast needed to multiply then cast
                return (long) ((freeInKb + usedInKb) * size);
            }
        }
    }

    public class DowntimeConfig {
        private volatile Set<DowntimeConnectionStateListener> listeners = Collections.emptySet();

        private DowntimeConfig() {
            super();
        }

        /**
         * {@link ConnectionConfig#DOWNTIME_ENABLE}
         */
        public boolean isEnabled() {
            return advanced().get(DOWNTIME_ENABLE, false);
        }

        /**
         * {@link ConnectionConfig#DOWNTIME_ENABLE}
         */
        public boolean setEnabled(boolean enabled) {
            boolean previous = isEnabled();
            advanced().setExplicitly(DOWNTIME_ENABLE, String.valueOf(enabled), true);
            return previous;
        }

        /**
         * Adds a downtime state listener.
         */
        public synchronized boolean addListener(DowntimeConnectionStateListener listener) {
            // The initial set is the immutable empty set, so it is replaced before the first add.
            // A null listener is rejected with false.
            if (listeners.isEmpty()) {
                listeners = Collections.synchronizedSet(new LinkedHashSet<DowntimeConnectionStateListener>());
            }
            return listener != null && listeners.add(listener);
        }

        /**
         * Removes a downtime state listener.
         */
        public boolean removeListener(DowntimeConnectionStateListener listener) {
            // Removing from the initial empty set simply returns false.
            return listeners.remove(listener);
        }

        /**
         * Gets a safe copy of all the listeners.
         */
        public Set<DowntimeConnectionStateListener> getListeners() {
            return IBusUtils.safeCopy(listeners);
        }
    }

    public class AdvancedConfig {

        /**
         * reloads all external data related to the configuration like URL values. It is a pretty expensive call.
         */
        public void reload() {
            ConnectionConfig configToReload = ConnectionConfig.this;
            // The walk stops at the nearest configuration with an explicit implementation class,
            // or at the base. The URL loaders are then run on that configuration rather than on
            // this one.
            while (configToReload.advanced().getExplicitly(ENDPOINT_IMPL_CLASS) == null && configToReload.advanced().getParent() != null) {
                configToReload = configToReload.advanced().getParent();
            }
            for (ConnectionConfigLoader cl : CONFIG_LOADERS) {
                cl.loadUrl(configToReload);
            }
        }

        public ConnectionConfig getParent() {
            return parent;
        }

        /**
         * Gets the value of the given property. Returns {@code null} if nothing is found.
         * <p>
         * The configuration is evaluated in the following order:
         * <ol>
         * <li>this configuration to the root parent
         * <ol>
         * <li>parameter values set by the configuration loader plugin</li>
         * <li>explicit key/value mapping</li>
         * </ol>
         * </li>
         * </ol>
         */
        public String get(String key) {
            return get(key, null);
        }

        /**
         * Gets the value of the given property. Returns the default value if nothing is found.
         * <p>
         * The configuration is evaluated in the following order:
         * <ol>
         * <li>this configuration to the root parent
         * <ol>
         * <li>parameter values set by the configuration loader plugin</li>
         * <li>explicit key/value mapping</li>
         * </ol>
         * </li>
         * </ol>
         */
        public String get(String key, String defaultValue) {
            // Loader lookup stops at the nearest configuration in the chain that has a loader. If
            // that loader returns null, the loaders of further ancestors are never asked, and the
            // search moves on to the explicit values of this configuration and its parents.
            for (ConnectionConfig temp = ConnectionConfig.this; temp != null; temp = temp.parent) {
                if (temp.configLoader == null) {
                    continue;
                }
                String value = temp.configLoader.getConfig(temp, key);
                if (value != null) {
                    return value;
                }
                break;
            }
            // Explicit values are searched from this configuration up to the base. A value set on
            // a child therefore hides the same key on any parent. On the base configuration,
            // getExplicitly also falls back to the environment property file.
            for (ConnectionConfig temp = ConnectionConfig.this; temp != null; temp = temp.parent) {
                String value = temp.advanced().getExplicitly(key);
                if (value != null) {
                    return value;
                }
            }
            return defaultValue;
        }

        /**
         * A convenience method for accessing boolean values. Accepted boolean representation are {@code true} | {@code false} (case insensitive)
         */
        public boolean get(String key, boolean defaultValue) {
            String b = get(key, String.valueOf(defaultValue));
            // Anything other than true or false, compared case-insensitively, for example "yes",
            // falls back to the default.
            if ("TRUE".equalsIgnoreCase(b)) {
                return true;
            } else if ("FALSE".equalsIgnoreCase(b)) {
                return false;
            }
            return defaultValue;
        }

        /**
         * A convenience method for accessing integer values.
         */
        public int get(String key, int defaultValue) {
            return IBusUtils.parseInt(get(key), defaultValue);
        }

        /**
         * A convenience method for accessing long values.
         */
        public long get(String key, long defaultValue) {
            return IBusUtils.parseLong(get(key), defaultValue);
        }

        /**
         * A convenience method for accessing double values.
         */
        public double get(String key, double defaultValue) {
            return IBusUtils.parseDouble(get(key), defaultValue);
        }

        /**
         * Gets a simple map containing all key/value pairs explicitly set via {@link #setExplicitly(String, String)}
         * calls or loaded via the {@link ConnectionConfigLoader} facility.
         * <p>
         * This method does not take into consideration parent configurations or properties in a environment property
         * file.
         */
        public Map<String, String> getAllExplicitly() {
            // A copy of this configuration's own values only; parent and loader values are not
            // included.
            return IBusUtils.safeCopy(map);
        }

        /**
         * Gets the property's value from the explicitly set values. Returns {@code null} if the key is not found.
         * <p>
         * ONLY properties explicitly set by a call to {@link #setExplicitly(String, String)} are returned.
         */
        public String getExplicitly(String key) {
            return getExplicitly(key, null);
        }

        /**
         * Gets the property's value from the explicitly set values. Returns the default value if the key is not found.
         * <p>
         * ONLY properties explicitly set by a call to {@link #setExplicitly(String, String)} are returned. Also, this will
         * set keys based on property files only if the configuration is the `base` environment.
         */
        public String getExplicitly(String key, String defaultValue) {
            String value = map.get(key);
            if (value != null) {
                return value;
            } else if (parent == null) {
                // only support env files for the `base` configuration
                value = EnvironmentDetails.getProperty(getBaseEnvironment(), key);
                if (value != null) {
                    setExplicitly(key, value);
                    return value;
                }
            }
            return defaultValue;
        }

        /**
         * Sets the property's value and returns the previous value. If the previous value is not set returns
         * {@code null}.
         * <p>
         * This is equivalent to the {@link #setExplicitly(String, String, boolean)} method with {@literal false} as the
         * setOnEachEndpoint parameter.
         * <p>
         * If the configuration is for a tenant environment nothing happens and {@code null} is returned.
         */
        public String setExplicitly(String key, String value) {
            return setExplicitly(key, value, false);
        }

        /**
         * Sets the property's value and returns the previous value. If the previous value is not set returns
         * {@code null}.
         * <p>
         * If the configuration is for a tenant environment nothing happens and {@code null} is returned.
         * <p>
         * If setOnEachEndpoint is true and the environment has a primary endpoint and secondary endpoints, the value is
         * also put on the configuration of each of these endpoints where the key is not yet set. This will not affect
         * any previously set values.
         */
        public String setExplicitly(String key, String value, boolean setOnEachEndpoint) {
            // Tenant configurations never store values; they only see what their parents hold. For
            // that reason every setter on a tenant configuration returns null and changes nothing.
            if (isTenantConfig()) {
                return null;
            } else if (IBusUtils.isEmpty(value)) {
                return removeExplicitly(key);
            }
            // The initial map is the immutable empty map, so it must be swapped for a writable
            // synchronized map before the first put.
            synchronized (ConnectionConfig.this) {
                if (map == Collections.<String, String>emptyMap()) {
                    map = Collections.synchronizedMap(new LinkedHashMap<String, String>());
                }
            }
            // Conversion happens before storing, so the map and the selected loader always see the
            // resolved class name, not the predefined endpoint name.
            String valueToSet = convertValue(key, value);
            String previous = map.put(key, valueToSet);
            updateConfigLoader(key, valueToSet);
            // The copies go to the configuration of the primary endpoint alone and of each
            // secondary endpoint taken as a primary. Each copy uses the two-argument setter, so it
            // does not spread further. A key that is already set explicitly on an endpoint
            // configuration is left untouched.
            if (setOnEachEndpoint) {
                if (!IBusUtils.isEmpty(details.getPrimaryEndpoint()) && !details.getSecondaryEndpoints().isEmpty()) {
                    // Calling get here may create that configuration, which runs the loader passes
                    // on it.
                    ConnectionConfig config = ConnectionConfig.get(new EnvironmentDetails.Builder(details).secondaryEndpoints().build()); // clear out endpoints to isolate to primary
                    if (config.advanced().getExplicitly(key) == null) {
                        config.advanced().setExplicitly(key, valueToSet);
                    }
                    for (String endpoint : details.getSecondaryEndpoints()) {
                        // clear out secondary endpoints because the naming is important
                        config = ConnectionConfig.get(new EnvironmentDetails.Builder(details).primaryEndpoint(endpoint).secondaryEndpoints().build()); // make each secondary as the primary to isolate each
                        if (config.advanced().getExplicitly(key) == null) {
                            config.advanced().setExplicitly(key, valueToSet);
                        }
                    }
                }
            }
            return previous;
        }

        private String convertValue(String key, String value) {
            if (ENDPOINT_IMPL_CLASS.equals(key)) {
                // The first loader, in CONFIG_LOADERS order, whose predefined endpoints contain
                // the value wins. A value that no loader knows is stored unchanged, for example an
                // already fully qualified class name.
                for (ConnectionConfigLoader loader : CONFIG_LOADERS) {
                    if (loader.getIBusConnectionClass() != null) {
                        if (loader.getPreDefinedEndpoints().contains(value)) {
                            value = loader.getIBusConnectionClass().getName();
                            break;
                        }
                    }
                }
            } else if ("ibus.directory.impl".equals(key)) {
                for (ConnectionConfigLoader loader : CONFIG_LOADERS) {
                    if (loader.getIBusDirectoryClass() != null) {
                        if (loader.getPreDefinedEndpoints().contains(value)) {
                            value = loader.getIBusDirectoryClass().getName();
                            break;
                        }
                    }
                }
            }
            return value;
        }

        private void updateConfigLoader(String key, String value) {
            // The loader used by get(key, default) is chosen by an exact match of its connection
            // class name. Setting a class that no loader provides sets configLoader to null, so
            // loader lookups skip this configuration.
            if (ENDPOINT_IMPL_CLASS.equals(key)) {
                ConnectionConfigLoader newLoader = null;
                for (ConnectionConfigLoader loader : CONFIG_LOADERS) {
                    if (loader.getIBusConnectionClass() != null) {
                        if (loader.getIBusConnectionClass().getName().equals(value)) {
                            newLoader = loader;
                            break;
                        }
                    }
                }
                configLoader = newLoader;
                return;
            }
        }

        /**
         * Removes the explicitly set value returning it.
         */
        public String removeExplicitly(String key) {
            // Only this configuration's own value is removed. An inherited value becomes visible
            // again.
            return map.remove(key);
        }
    }

    private void loadEndpointProperty(String property, String name) {
        String value = EnvironmentDetails.getProperty(getBaseEnvironment(), property + "." + name, "");
        if (!value.isEmpty()) {
            advanced().setExplicitly(property, value);
        }
    }

    private static ConnectionConfig getParentConfig(EnvironmentDetails details) {
        // The parent strips the most specific part: tenant first, then meta data, then the
        // endpoints, including secondaries. The base configuration has no parent.
        if (!details.getTenantShortName().isEmpty()) {
            return get(new EnvironmentDetails.Builder(details).tenantShortName(null).build().toString());
        } else if (!details.getMetaData().isEmpty()) {
            return get(new EnvironmentDetails.Builder(details).metaData(null).build().toString());
        } else if (!details.getPrimaryEndpoint().isEmpty()) {
            return get(new EnvironmentDetails.Builder(details).primaryEndpoint(null).secondaryEndpoints().build().toString());
        }
        return null;
    }
}
