package com.ixravio.careaware.ibus.container.internal;

import com.ixravio.careaware.datamodel.configuration.ConfigurationPath;
import com.ixravio.careaware.datamodel.configuration.context.ConfigurationPathContext;
import com.ixravio.careaware.datamodel.configuration.query.ConfigCondition;
import com.ixravio.careaware.datamodel.configuration.query.ConfigurationQuery;
import com.ixravio.careaware.ibus.connection.ConnectionConfig;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.container.ContainerUtils;
import com.ixravio.careaware.ibus.core.EnvironmentDetails;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.bind.annotation.DefaultBinding;
import com.ixravio.careaware.ibus.core.bind.annotation.SharedInstance;
import com.ixravio.careaware.ibus.service.annotation.inject.ContainerName;
import com.ixravio.careaware.service.client.serviceproxy.CareAwareServiceProxyException;
import com.ixravio.careaware.services.serviceproxy.configuration.ConfigurationServiceProxy;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;
import com.ixravio.icommand.ContextData;
import com.ixravio.icommand.ContextKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;

/**
 * This is an internal component of the Container.
 *
 * This is where the core configurations of containers and services gets stored. This is a cache of
 * data so that we don't hit leo with a new request every time we need to load data.
 *
 * It will fetch and store the configurations for a given container. This cache will not evict
 * anything. One instance is shared per container name.
 */
@SharedInstance("containerName")
@DefaultBinding(InternalConfigurationCache.class)
public class InternalConfigurationCache {
  // Configuration service keys
  public static final ContextKey<List<ContextData>> DEPENDENCIES =
      ContextKey.of("com.ixravio.careaware.ibus.service.dependencies");
  public static final ContextKey<String> DEPENDENCY_NAME =
      ContextKey.of("com.ixravio.careaware.ibus.service.dependencies.name");
  public static final ContextKey<String> DEPENDENCY_TYPE =
      ContextKey.of("com.ixravio.careaware.ibus.service.dependencies.type");
  public static final ContextKey<Boolean> IGNORE_FAILED_STARTUP =
      ContextKey.of("com.ixravio.careaware.ibus.service.ignoreFailedStartup");
  public static final ContextKey<Boolean> PARALLEL_STARTUP =
      ContextKey.of("com.ixravio.careaware.ibus.service.parallelStartup");

  // Configuration keys for iBusConnectionEndpoint's properties
  public static final ContextKey<List<ContextData>> ENDPOINT_PROPERTIES =
      ContextKey.of("ibus.connection.endpoint.properties");
  public static final ContextKey<String> ENDPOINT_PROPERTY_KEY =
      ContextKey.of("ibus.connection.endpoint.property.key");
  public static final ContextKey<String> ENDPOINT_PROPERTY_VALUE =
      ContextKey.of("ibus.connection.endpoint.property.value");

  private static final I18N I18N = I18NFactory.createI18N(InternalConfigurationCache.class);

  /**
   * Each single get or put is synchronized, and insertion order is kept. Iterating any of these
   * maps still needs a lock on that map.
   */
  private final Map<String, ConfigurationPathContext> cache =
      Collections.synchronizedMap(new LinkedHashMap<String, ConfigurationPathContext>());

  private final Map<String, Map<String, String>> dependencies =
      Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>());

  private final Map<String, Boolean> ignoreFailedStartup =
      Collections.synchronizedMap(new LinkedHashMap<String, Boolean>());

  private final Map<String, Boolean> parallelStartup =
      Collections.synchronizedMap(new LinkedHashMap<String, Boolean>());

  private final String containerName;
  private final ConfigurationServiceProxy proxy;

  InternalConfigurationCache(@ContainerName final String containerName,
      final ConfigurationServiceProxy proxy) {
    this.containerName = containerName;
    this.proxy = proxy;
  }

  /**
   * Loads the iBusConnectionEndpoint configuration and updates the information for the container
   * to know how it will be communicating.
   *
   * @param environment The environment we're loading
   */
  public void updateConnectionEndpointConfig(String environment) {
    try {
      // Any exception, including one from the search, is caught below and only logged. Endpoints
      // updated before the failure keep their settings.
      for (ConfigurationPathContext path : this.proxy.searchConfigurations(ConfigurationQuery.IF(
          ConfigCondition.TYPE_EQUALS("iBusConnectionEndpoint")))) {
        // Skipping incomplete configuration
        if (path.getPath().isEmpty() || path.getConfiguration() == null) {
          // An incomplete entry is skipped without aborting the other endpoints.
          continue;
        }

        // Update the connection endpoint for the environment
        final String baseEnvironment = EnvironmentDetails.getBaseEnvironment(environment);
        // The settings go to the ConnectionConfig of the base environment, with this
        // configuration's name as the primary endpoint.
        final EnvironmentDetails endpointEnv =
            EnvironmentDetails.builder(baseEnvironment).primaryEndpoint(path.getName()).build();
        final ConnectionConfig.AdvancedConfig advancedConfig = ConnectionConfig.get(endpointEnv).advanced();

        // First, let's add just the properties that match our expected format
        for (ContextData endpointProperty : path.getConfiguration().getList(ENDPOINT_PROPERTIES)) {
          String key = endpointProperty.get(ENDPOINT_PROPERTY_KEY, "");
          String value = endpointProperty.get(ENDPOINT_PROPERTY_VALUE, "");
          if (!key.isEmpty() && !value.isEmpty()) {
            advancedConfig.setExplicitly(key, value);
          }
        }

        // And then let's take all available existing properties
        for (Map.Entry<String, Object> entry : path.getConfiguration().getEntries()) {
          Object value = entry.getValue();
          if ((value instanceof String && !((String) value).isEmpty())
              || value instanceof Number || value instanceof Boolean) {
            advancedConfig.setExplicitly(entry.getKey(), value.toString());
          }
        }


      }
    } catch (Exception e) {
      // The failure is not rethrown, so callers get no signal that endpoints were not updated.
      I18N.error("error.updateConnectionEndpoint", "Failed to update connection endpoints.", e);
    }
  }

  /**
   * Loads the configurations into the local cache
   * 
   * @param paths paths to load
   * @throws IBusConnectionException if the configurations cannot be loaded
   */
  public void loadConfig(final Collection<ConfigurationPath> paths) throws IBusConnectionException {
    proxy.enableCaching();
    I18N.log("log.loading", "Loading configuration {0} for {1}", mapByKey(paths).keySet(),
        containerName);
    Map<String, ConfigurationPathContext> foundConfigMap;
    try {
      foundConfigMap = mapByKey(proxy.getConfigurations(new ArrayList<ConfigurationPath>(paths),
          true));

      // This fallback applies to an empty result, not an exception. It swaps in the whole built-in
      // set. A requested path missing from that set still fails in the loop below.
      if (IBusUtils.isEmpty(foundConfigMap)) {
        foundConfigMap = DefaultConfigurations.getInstance().get();
        I18N.log("log.emptyConfig",
            "Empty configuration {0} found for {1}. Trying static config: {2}", mapByKey(paths)
                .keySet(), containerName, foundConfigMap);
      }
    } catch (final CareAwareServiceProxyException e) {
      // Only proxy failures become IBusConnectionException. A path absent from the result throws
      // MissingResourceException below.
      throw new IBusConnectionException(I18N.translate("error.loadConfig",
          "Unable to load configuration {0} for {1}", paths, containerName), e);
    }
    for (final ConfigurationPath path : paths) {
      final ConfigurationPathContext found = foundConfigMap.get(path.getKey());
      // An entry whose configuration is null counts as missing.
      if (found != null && found.getKey().equals(path.getKey())
          && found.getConfiguration() != null) {
        // Entries are only added or replaced, never removed.
        this.cache.put(path.getKey(), found);
        I18N.log("log.loaded", "Loaded version {0} of configuration {1} for {2}.",
            found.getVersion(), found.getKey(), containerName);

        // Collect the services this one is blocked for during startup
        final Map<String, String> blockedFor = new LinkedHashMap<String, String>();
        for (final ContextData ctx : found.getType().getList(DEPENDENCIES)) {
          final String depName = ctx.get(DEPENDENCY_NAME);
          final String depType = ctx.get(DEPENDENCY_TYPE);
          // A dependency of type NONE is not recorded as blocking startup.
          if (!"NONE".equals(depType)) {
            blockedFor.put(depName, depType);
          }
        }
        // The dependencies and both startup flags are read from the type configuration and keyed
        // by type ID. Paths that share a type ID overwrite each other, and the last one loaded
        // wins.
        this.dependencies.put(path.getTypeID(), blockedFor);
        this.ignoreFailedStartup.put(path.getTypeID(),
            found.getType().get(IGNORE_FAILED_STARTUP, false));

        this.parallelStartup.put(path.getTypeID(),
            found.getType().get(PARALLEL_STARTUP, false));
      } else {
        final String message =
            I18N.translate("error.missingConfig",
                "Unable to find configuration {0}. Found {1} for {2}", path.getKey(), found,
                containerName);
        // Loading stops at the first missing path. Paths processed before it stay cached.
        throw new MissingResourceException(message, getClass().getName(), path.getKey());
      }
    }
  }

  /**
   * Based on the requested configuration paths, this method will return the cached configuration
   * context that was previously loaded into this cache. This will not perform any lookups against
   * a backing call to leo, and will just return the value in memory.
   * 
   * @param path path to fetch
   * @return service container context
   */
  public ConfigurationPathContext getConfig(final ConfigurationPath path) {
    // Reads memory only. A path never loaded throws MissingResourceException rather than returning
    // null.
    final ConfigurationPathContext found = this.cache.get(path.getKey());
    if (found != null) {
      return found;
    } else {
      final String message =
          I18N.translate("error.missingConfig",
              "Unable to find configuration {0}. Found {1} for {2}", path.getKey(), found,
              containerName);
      throw new MissingResourceException(message, getClass().getName(), path.getKey());
    }
  }

  /**
   * Returns the services that the given service type depends on.
   * 
   * @param serviceType serviceType for the type of the service
   * @return dependency names mapped to their dependency type
   */
  Map<String, String> getDependencies(final String serviceType) {
    return IBusUtils.unmodifiable(this.dependencies.get(serviceType));
  }

  /**
   * @param serviceType serviceType for the type of the service
   * @return flag to use in the case of a failed startup
   */
  boolean isIgnoreFailedStartup(final String serviceType) {
    // An unknown service type reads as false.
    return Boolean.TRUE.equals(this.ignoreFailedStartup.get(serviceType));
  }

  boolean isParallelStartup(final String serviceType) {
    return Boolean.TRUE.equals(this.parallelStartup.get(serviceType));
  }

  /**
   * @param configurations configurations to map
   * @return Map of the configurations, keyed by their getKey() value.
   */
  private static <C extends ConfigurationPath> Map<String, C> mapByKey(
      final Collection<C> configurations) {
    // If two configurations share a key, the later one wins.
    final Map<String, C> map = new HashMap<String, C>();
    for (final C path : configurations) {
      map.put(path.getKey(), path);
    }
    return map;
  }

  /**
   * Fetches the max active service count from the cached configuration of the given service.
   * 
   * @return The max active services property found in the service type's configuration, or -1.
   */
  int getMaxActive(String serviceType, String servicePath) {
    final ConfigurationPathContext path =
        this.getConfig(new ConfigurationPath(serviceType, servicePath));
    // Throws MissingResourceException through getConfig if the path was never loaded. Returns -1
    // if the type sets no maximum.
    return path.getType().get(ContainerUtils.MAX_ACTIVE_SERVICES, -1);
  }
}
