/*
 * Builds a fixed set of configuration contexts, held as a single instance and keyed by each
 * context's getKey(). InternalConfigurationCache.loadConfig falls back to this set when the
 * configuration service returns an empty map. getInstance creates the instance lazily under the
 * class lock. The private constructor fills a HashMap through the add methods and then wraps it
 * unmodifiable, so every add call must run before that wrap. The set holds three container
 * scenarios, each listing one service type, plus entries for iBusService, ConfigurationService and
 * AuthorizationService.
 */
package com.ixravio.careaware.ibus.container.internal;

import com.ixravio.careaware.datamodel.configuration.context.ConfigurationPathContext;
import com.ixravio.careaware.ibus.container.ContainerUtils;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.icommand.ContextData;
import com.ixravio.icommand.ContextKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Default in-memory configuration values used as a fallback when no configuration is found
 */
public class DefaultConfigurations {
  /**
   * Created on the first getInstance call and never replaced afterwards.
   */
  private static DefaultConfigurations defaultConfigurations;
  /**
   * Mutable only while the constructor runs; from then on it holds an unmodifiable view.
   */
  private Map<String, ConfigurationPathContext> configs;
  /**
   * Shared key under which each service entry names its service implementation class.
   */
  private ContextKey iBusServiceContextKey =
      new ContextKey("com.ixravio.careaware.ibus.service.IBusService");

  /**
   * @return Instance of {@link DefaultConfigurations}
   */
  public static synchronized DefaultConfigurations getInstance() {
    // The method is synchronized, so concurrent first calls still build only one instance.
    if (defaultConfigurations == null) {
      defaultConfigurations = new DefaultConfigurations();
    }
    return defaultConfigurations;
  }

  /**
   * @return Unmodifiable map of the default configurations, keyed by their getKey() value
   */
  public Map<String, ConfigurationPathContext> get() {
    return configs;
  }

  private DefaultConfigurations() {
    configs = new HashMap<String, ConfigurationPathContext>();

    // Add this to get the container scenarios
    addContainerScenario("ConfigurationContainer", "ConfigurationService");
    addContainerScenario("AuthorizationContainer", "AuthorizationService");
    // CoreContainer also runs AuthorizationService, so two scenarios point at the same service
    // type.
    addContainerScenario("CoreContainer", "AuthorizationService");

    // Stock configurations
    addIBusService();

    // Configuration Service
    addConfigurationService();

    // Authorization Service
    addAuthorizationService();

    // Any put after this line would throw UnsupportedOperationException, which is why the add
    // methods are private and called only above it.
    configs = Collections.unmodifiableMap(configs);
  }

  private void addIBusService() {
    // Stock configurations
    ConfigurationPathContext configurationPathContext;
    configurationPathContext = new ConfigurationPathContext("iBusService", "", new ContextData());
    configs.put(configurationPathContext.getKey(), configurationPathContext);
  }

  private void addConfigurationService() {
    // Configuration Service
    ContextData serviceConfig = new ContextData();
    serviceConfig.put(
        iBusServiceContextKey, "com.ixravio.careaware.service.configuration.ConfigurationService");
    serviceConfig.put(
        new ContextKey(
            "com.ixravio.careaware.dataaccess.configuration.ConfigurationServiceDataAccess"),
        "com.ixravio.careaware.dataaccess.configuration.leo.ConfigurationServiceDataAccessLeo");

    ConfigurationPathContext configurationPathContext;

    configurationPathContext =
        new ConfigurationPathContext("ConfigurationService", "", serviceConfig);
    configs.put(configurationPathContext.getKey(), configurationPathContext);
  }

  private void addAuthorizationService() {
    // Authorization Service
    ContextData serviceConfig = new ContextData();
    serviceConfig.put(
        iBusServiceContextKey,
        "com.ixravio.careaware.service.authorization.AuthorizationService");
    serviceConfig.put(
        new ContextKey("com.ixravio.careaware.dataaccess.authorization.AuthorizationDataAccess"),
        "com.ixravio.careaware.dataaccess.authorization.impl.AuthorizationDataAccessImpl");
    // The stock authorization entry is switched off and sets the alias context to "username".
    serviceConfig.put(
        new ContextKey("com.ixravio.careaware.service.authorization.enable"),
        false);
    serviceConfig.put(
        new ContextKey("com.ixravio.careaware.service.authorization.alias.context"),
        "username");

    ConfigurationPathContext configurationPathContext;

    configurationPathContext =
        new ConfigurationPathContext("AuthorizationService", "", serviceConfig);
    configs.put(configurationPathContext.getKey(), configurationPathContext);
  }

  /**
   * The container type is set to the scenario name, so ContainerValidation.shouldRunContainer
   * accepts these defaults: the type is non-empty, and DISABLED is absent and reads as false.
   */
  private void addContainerScenario(String containerScenario, String serviceType) {
    ContextData containerConfig = new ContextData();
    containerConfig.put(ContainerUtils.CONTAINER_TYPE, containerScenario);

    ContextData serviceTypeConfig = new ContextData();
    serviceTypeConfig.put(ContainerUtils.SERVICE_TYPE, serviceType);
    // Each scenario lists exactly one service type, with one service per container.
    serviceTypeConfig.put(ContainerUtils.SERVICES_PER_CONTAINER, 1);
    containerConfig.put(ContainerUtils.SERVICE_LIST, IBusUtils.asList(serviceTypeConfig));

    // For example, ("iBusContainer", "CoreContainer") gives the context stored for the
    // CoreContainer scenario.
    ConfigurationPathContext configurationPathContext =
        new ConfigurationPathContext("iBusContainer", containerScenario, containerConfig);

    configs.put(configurationPathContext.getKey(), configurationPathContext);
  }
}
