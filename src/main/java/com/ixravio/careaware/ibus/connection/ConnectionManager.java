package com.ixravio.careaware.ibus.connection;

import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.impl.AbstractIBusConnection;
import com.ixravio.careaware.ibus.connection.impl.DowntimeReconnect;
import com.ixravio.careaware.ibus.connection.impl.MultiIBusConnection;
import com.ixravio.careaware.ibus.connection.impl.TenantIBusConnection;
import com.ixravio.careaware.ibus.connection.state.ConnectionState;
import com.ixravio.careaware.ibus.core.EnvironmentDetails;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.annotation.Environment;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.observable.Observers;
import com.ixravio.careaware.ibus.core.tenant.Tenant;
import com.ixravio.careaware.ibus.core.tenant.TenantContext;
import com.ixravio.careaware.ibus.core.tenant.TenantRegistry;
import com.ixravio.careaware.ibus.core.tenant.qualifier.TenantQualifier;
import com.ixravio.careaware.ibus.directory.IBusDirectory;
import com.ixravio.careaware.ibus.directory.IBusDirectoryException;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Utility class for managing a registry of {@link IBusConnection}s and
 * {@link IBusDirectory IBusDirectories}.
 * 
 */
public class ConnectionManager {
    /**
     * Jvm property that, if set to true, disables the automatic call to
     * {@link ConnectionManager#disconnectAll()} on configured environments.
     */
    public static final String DISABLE_DISCONNECT_ON_SHUTDOWN = "ibus.connection.disconnectOnShutdown.disable";

    /**
     * Every env that was connected or handed a directory, in insertion order. The shutdown hook
     * does nothing while this is empty, and disconnectAll walks a copy of it.
     */
    private static final Set<String> ENVIRONMENTS = Collections.synchronizedSet(new LinkedHashSet<String>());
    /**
     * Keyed by the canonical env string (details.toString()). An entry exists only once connect
     * has finished every step, including a connection left in downtime mode.
     */
    private static final Map<String, IBusConnection> CONNECTIONS = Collections
            .synchronizedMap(new LinkedHashMap<String, IBusConnection>());
    /**
     * A plain HashMap, touched only inside getEnvLock while holding its own monitor. There is one
     * ReentrantLock per env key, created on first use and kept, so all callers for a key share the
     * same lock object.
     */
    private static final Map<String, Lock> ENV_LOCKS = new HashMap<>();
    private static final I18N I18N = I18NFactory.createI18N(ConnectionManager.class);

    /**
     * The shutdown thread, which disconnects all environments of this manager on JVM shutdown.
     */
    static final Thread SHUTDOWN_THREAD = IBusUtils.newThread(() -> {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        // An unset or any other value keeps the disconnect.
        if (Boolean.getBoolean(DISABLE_DISCONNECT_ON_SHUTDOWN)) {
            return;
        }

        // No need to run if there are no environments configured...
        if (ENVIRONMENTS.isEmpty()) {
            return;
        }

        I18N.trace("Closing all connections");
        // Create a new thread to actually do the work so that the java shutdown
        // hook can end quickly.
        Thread t = IBusUtils.newThread(ConnectionManager::disconnectAll, "iBus Connection Framework Disconnect Thread");
        t.start();
        try {
            // Allow 10 seconds for connections to close.
            t.join(10000);
        } catch (InterruptedException e1) {
            I18N.trace("Interrupted during shutdown", e1);
            // Set interrupted flag
            Thread.currentThread().interrupt();
        }
    }, "ConnectionManager Shutdown Hook");
    static {
        try {
            // The hook is registered once, when the class is loaded. If the JVM is already
            // shutting down, the IllegalStateException is swallowed and no hook is registered.
            Runtime.getRuntime().addShutdownHook(SHUTDOWN_THREAD);
        } catch (IllegalStateException e) {
            // this can happen if the JVM is already shutting down
            // in which case we want to just return and not throw
        }
    }

    /**
     * Returns if a created connection for the given environment exists or not.
     * 
     * @param env
     *            the environment
     * @return if a created connection exists or not
     */
    public static boolean isConnected(String env) {
        // Canonicalizing first makes variant spellings of one env share a map entry and a lock.
        env = cleanEnv(env);
        Lock lock = getEnvLock(env);
        lock.lock();
        try {
            // This is true even when the stored connection is in downtime; see isInDowntime.
            return CONNECTIONS.get(env) != null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns if a created connection for the given environment is in a downtime state or not.
     * 
     * @param env
     *            the environment
     * @return if a created connection exists for the environment and is in a {@link ConnectionState#CONNECTING}
     *         state or not
     */
    public static boolean isInDowntime(String env) {
        IBusConnection connection = getConnection(env);
        return connection != null && connection.getState() == ConnectionState.CONNECTING;
    }

    /**
     * Get a connection for a given environment. The actual method of determining
     * the environment details is out of the scope of this library. If a
     * connection for the environment already exists, it will be returned,
     * otherwise a new connection will be instantiated.
     * <p>
     * It is important to note that all subsequent calls to this manager with the same environment will
     * use the same connection. Ancillary objects such as {@link IBusMessage} used and produced from the connection will
     * all belong to the connection.
     * 
     * @param env
     *            the environment key
     * @return an iBus connection
     * @throws IBusConnectionException
     *             if there was any failure creating the connection.
     */
    public static IBusConnection connect(String env) throws IBusConnectionException {
        return connect(ObjectLoader.init(cleanEnv(env)));
    }

    /**
     * See {@link #connect(String)} for all details.
     * 
     * @throws IBusConnectionException
     *             if there was any failure creating the connection.
     */
    public static IBusConnection connect(ObjectLoader loader) throws IBusConnectionException {
        String env;
        // lookup to get a non null env
        try {
            // Any failure to read or canonicalize the env from the loader surfaces as
            // IBusConnectionException.
            env = cleanEnv(loader.getByAnnotation(Environment.class));
        } catch (Exception e) {
            throw new IBusConnectionException(
                    I18N.translate("error.lookupEnv", "Unnable to lookup environment from loader"), e);
        }
        // The env lock is held across the lookup, creation, connect and put, which makes this
        // put-if-absent. A second caller for the same env waits here and then gets the stored
        // connection back.
        Lock lock = getEnvLock(env);
        lock.lock();
        try {
            // at this point we have an env, we now must lock this env because we want to protect concurrent access
            // for the same environment from creating two connections, basic put if absent logic
            // lookup the config and then connect using it.
            EnvironmentDetails details;
            try {
                details = EnvironmentDetails.get(env);
                // getConnection takes the same env lock again. That works only because the lock is
                // a ReentrantLock.
                IBusConnection connection = getConnection(details.toString());
                if (connection != null) {
                    // we already have a connection, just return it
                    return connection;
                }
            } catch (Exception e) {
                throw new IBusConnectionException(
                        I18N.translate("error.createConnection", "Unnable to connect to env={0}", env), e);
            }

            // there is no connection, go ahead and establish it and all the centralized state
            try {
                IBusConnection connection = newConnection(ConnectionConfig.get(details), loader);

                boolean initDowntime = false;
                // Only AbstractIBusConnection instances get connect() called and can enter
                // downtime. Any other type is stored exactly as the loader built it.
                if (connection instanceof AbstractIBusConnection) {
                    try {
                        // perform the actual connect
                        ((AbstractIBusConnection) connection).connect();
                    } catch (Exception e) {
                        // With downtime disabled, the rethrown exception reaches the outer catch,
                        // which releases the loader scope and wraps it.
                        if (!ConnectionConfig.get(details).downtime().isEnabled()) {
                            // downtime is not enabled, throw the exception
                            throw e;
                        }
                        // downtime is enabled, we absorb the exception
                        I18N.error(
                                "error.connectDowntime",
                                "Failed to establish a connection to env={0}. Running in downtime mode.", e,
                                details);
                        initDowntime = true;
                    }
                }
                // check that the tenant registry is in-sync
                checkTenantRegistry(details.getTenantShortName());

                // The background reconnect thread starts while the env lock is still held and
                // before the connection is in CONNECTIONS.
                if (initDowntime) {
                    // initialize the message store
                    try {
                        DowntimeReconnect reconnect =
                                new DowntimeReconnect((AbstractIBusConnection) connection, loader);
                        IBusUtils
                                .newThread(reconnect,
                                        "IBusConnectionManager Background Connect Thread - " + details)
                                .start();
                        I18N.log(
                                "log.connectedDowntime",
                                "Established downtime connection to env={0}. Attempting uptime connection in the background.",
                                details);
                    } catch (Exception e) {
                        throw new IBusConnectionException(I18N.translate("error.createMsgStore",
                                "Error creating persisted message store"), e);
                    }
                } else {
                    // we are connected
                    I18N.log("log.connectedPrimary", "Successfully established connection to env={0}.", details);
                }
                // The connection is registered only after every step has succeeded, so a failed
                // connect leaves nothing behind for getConnection or isConnected.
                CONNECTIONS.put(details.toString(), connection);
                ENVIRONMENTS.add(details.toString());
                return connection;
            } catch (Exception e) {
                // we want to ensure that all resources are cleaned up at this point
                disconnect(loader);
                throw new IBusConnectionException(
                        I18N.translate("error.createConnection", "Unnable to connect to env={0}", env), e);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Disconnects a connection for a given environment. The connection is removed from this manager and all
     * environment scoped objects of the loader are released.
     * 
     * @param env
     *            the environment key
     * @return if any environment scoped objects have been released or not.
     */
    public static boolean disconnect(String env) {
        return disconnect(ObjectLoader.init(cleanEnv(env)));
    }

    /**
     * See {@link #disconnect(String)} for all details.
     * 
     */
    public static boolean disconnect(ObjectLoader loader) {
        // A loader with no env yields false without taking a lock or touching the registry.
        String env = loader.lookupByAnnotation(Environment.class);
        if (env == null) {
            // null env means no connection
            return false;
        }
        String key = cleanEnv(env);
        Lock lock = getEnvLock(key);
        lock.lock();
        try {
            // this now blocks anything creating connections to the same environment till we are finished closing
            if (ENVIRONMENTS.remove(key)) {
                I18N.log("log.disconnectEnv", "Disconnecting env={0}", env);
            }
            // remove and then unlock, this ensures that future callers always get a new connection or an exceptions
            IBusConnection connection = CONNECTIONS.remove(key);
            // set the tenant context of a tenant connection while its scoped objects are released
            boolean setTenantContext = connection instanceof TenantIBusConnection;
            String previousTenant = null;
            if (setTenantContext) {
                previousTenant = TenantContext.Advanced.setKey(((TenantIBusConnection) connection).getTenantKey());
            }
            try {
                // release all environment scoped objects while we still are inside the environment scope
                return !loader.releaseScope("environment", env).isEmpty();
            } finally {
                // call every time
                if (setTenantContext) {
                    TenantContext.Advanced.setKey(previousTenant);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Disconnects all connections in this manager.
     * 
     * @see #disconnect(String)
     */
    public static void disconnectAll() {
        // This iterates a copy because disconnect removes entries from ENVIRONMENTS during the
        // loop.
        for (String env : IBusUtils.safeCopy(ENVIRONMENTS)) {
            disconnect(env);
        }
    }

    /**
     * Returns a connection created for the given environment. If a connection
     * does not exist for the given environment an exception will not be thrown.
     * 
     * @param env
     *            the environment key
     * @return the iBus connection for the environment, may return null if one
     *         does not exist.
     */
    public static IBusConnection getConnection(String env) {
        env = cleanEnv(env);
        Lock lock = getEnvLock(env);
        lock.lock();
        try {
            return CONNECTIONS.get(env);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns a new List of all IBusConnections that have been created using
     * this Manager.
     * 
     * @return the IBusConnections
     */
    public static List<IBusConnection> getAllConnections() {
        // The list is a snapshot. Later connects and disconnects do not change it.
        return new ArrayList<>(IBusUtils.safeCopy(CONNECTIONS).values());
    }

    /**
     * Returns an {@link IBusDirectory} instance for use within a name/address
     * service lookup. This is not a singleton, a new instance is created on every call.
     * 
     * @param env
     *            the environment key
     * @return a new iBus directory element that will lookup services defined
     *         for the environment key.
     * @throws IBusDirectoryException
     *             if there was a failure creating the directory.
     */
    public static IBusDirectory getDirectory(String env) throws IBusDirectoryException {
        env = cleanEnv(env);
        Lock lock = getEnvLock(env);
        lock.lock();
        try {
            // Registering the env means disconnectAll and the shutdown hook will disconnect it
            // even if it never had a connection. Every failure here, including a missing
            // implementation class, comes out as IBusDirectoryException.
            IBusDirectory directory = newDirectory(ConnectionConfig.get(env), ObjectLoader.init(env));
            ENVIRONMENTS.add(env);
            return directory;
        } catch (Exception e) {
            throw new IBusDirectoryException(I18N.translate("error.getDir", "Error instantiating IBusDirectory"), e);
        } finally {
            lock.unlock();
        }
    }

    private ConnectionManager() {
        // util class
    }

    // remove any variants and pick the parsed env details toString as the canonical
    private static String cleanEnv(String env) {
        // All registry keys and lock keys go through this method, so variant env spellings map to
        // one entry.
        return EnvironmentDetails.get(env).toString();
    }

    private static IBusConnection newConnection(ConnectionConfig config, ObjectLoader loader) throws Exception {
        EnvironmentDetails details = config.getEnvironmentDetails();
        // Secondary endpoints take precedence over a tenant short name: a tenant env with
        // secondary endpoints gets a MultiIBusConnection. The configured class is used only when
        // neither applies.
        if (!details.getSecondaryEndpoints().isEmpty()) {
            I18N.log("log.multiConnInit", "Attempting to establish a multi-connection to iBus env={0}",
                    config.getEnvironment());
            // the env has secondary endpoints, we need to produce a multi connection
            MultiIBusConnection multi = loader.newInstance(MultiIBusConnection.class);
            I18N.log("log.multiConnSuccess", "Successfully established a multi-connection to iBus env={0}",
                    config.getEnvironment());
            return multi;
        } else if (!details.getTenantShortName().isEmpty()) {
            // the env has a tenant, we need to produce a tenant aware connection
            return loader.newInstance(TenantIBusConnection.class);
        } else {
            // otherwise use the class as specified
            String className = config.endpoint().getImplementationClass();
            // An empty implementation class fails here, and connect wraps it in its own
            // IBusConnectionException.
            if (className.isEmpty()) {
                throw new IBusConnectionException(I18N.translate("error.noConnImpl",
                        "No IBusConnection implementation class for env={0}", details));
            }
            Class<? extends IBusConnection> clazz = loader.loadClass(className);
            return loader.newInstance(clazz);
        }
    }

    private static IBusDirectory newDirectory(ConnectionConfig config, ObjectLoader loader) throws Exception {
        // The implementation class comes from the "ibus.directory.impl" advanced setting. If it is
        // absent, the default "" triggers the error below.
        String className = config.advanced().get("ibus.directory.impl", "");
        if (className.isEmpty()) {
            throw new IBusDirectoryException(I18N.translate("error.noDirImpl",
                    "No IBusDirectory implementation class for env={0}", config.getEnvironmentDetails()));
        }
        Class<? extends IBusDirectory> clazz = loader.loadClass(className);
        return loader.newInstance(clazz);
    }

    /**
     * Ensures that if we have a tenant in the request it is complete with what was requested.
     * 
     * @throws IllegalStateException
     *             if there is any problem with the tenant context, an exception listener will also be notified.
     */
    private static void checkTenantRegistry(String shortName) throws Exception {
        // Rules: if both the key and the name are blank, the check passes. A name with no key
        // fails. A key unknown to the registry fails. A given name must equal the tenant's short
        // name ignoring case, so "abc" matches "ABC". A key with a blank name only needs to exist.
        String tenantKey = TenantContext.getKey();
        if (IBusUtils.isBlank(tenantKey) && IBusUtils.isBlank(shortName)) {
            // no tenant info to check
            return;
        }
        if (IBusUtils.isBlank(tenantKey)) {
            // for invocations which are TENANT specific but the caller doesn't have a TENANT context
            throw Observers.notify(new IllegalStateException(I18N.translate("error.nullTenantContext",
                    "Cannot create a connection for tenant={0} with no tenant context set!", shortName)));
        }
        Tenant tenant = TenantRegistry.getTenant(new TenantQualifier().key(tenantKey));
        if (tenant == null) {
            // the tenant must exist for a TENANT specific invocation
            throw Observers.notify(new IllegalStateException(I18N.translate("error.incompleteTenantInfo",
                    "Cannot create a connection for tenantKey={0} that doesn't exist in the registry!", tenantKey)));
        }
        if (!IBusUtils.isBlank(shortName) && !shortName.equalsIgnoreCase(tenant.getShortName())) {
            // the tenant must match
            throw Observers
                    .notify(new IllegalStateException(I18N
                            .translate("error.mismatchedTenantInfo",
                                    "Cannot create a connection for tenant={0} with tenantKey={1} in context mapped to shortName={2}!",
                                    shortName, tenantKey, tenant.getShortName())));
        }
    }

    private static Lock getEnvLock(String env) {
        synchronized (ENV_LOCKS) {
            // Only the lookup runs under the map monitor. The caller locks the returned lock
            // outside it, so waiting on one env never blocks lock lookup for other envs.
            return ENV_LOCKS.computeIfAbsent(env, k -> new ReentrantLock());
        }
    }
}
