package com.ixravio.careaware.ibus.container.internal;

import com.ixravio.careaware.datamodel.configuration.context.ConfigurationPathContext;
import com.ixravio.careaware.ibus.container.ContainerUtils;
import com.ixravio.careaware.ibus.core.bind.annotation.DefaultBinding;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;
import com.ixravio.icommand.ContextData;

/**
 * Container Validation is the sanity check for which the container should and shouldn't run, kept
 * in a separate class so that the exact same logic can be re-used.
 */
@DefaultBinding(ContainerValidation.class)
public class ContainerValidation {
  private static final I18N I18N = I18NFactory.createI18N(ContainerValidation.class);

  /**
   * Checks configuration for the disabled state.
   *
   * @param path Configuration path context
   * @param scenarioName Scenario loaded
   * @param containerName The name of container to run
   * @return If a container should run
   */
  public boolean shouldRunContainer(
      final ConfigurationPathContext path,
      final String scenarioName,
      final String containerName) {
    // Checks run in order and stop at the first failure, so each call logs one message at most. A
    // missing path, configuration or type is logged as an error, but a disabled container is only
    // logged.
    if (path == null) {
      I18N.error(
          "error.noPath",
          "Container {0} doesn't have a config path",
          new Object[] {containerName});
      return false;
    }

    ContextData containerConfig = path.getConfiguration();
    if (containerConfig == null) {
      I18N.error(
          "error.noConfiguration",
          "Container {0} doesn't have configuration",
          new Object[] {containerName});
      return false;
    }

    // An absent type and an empty type both read as "" here, so either one stops the container.
    String containerType = containerConfig.get(ContainerUtils.CONTAINER_TYPE, "");
    if (containerType.isEmpty()) {
      I18N.error(
          "error.noContType",
          "Container {0} is missing the container type",
          new Object[] {containerName});
      return false;
    }

    // The flag defaults to false, so the container runs unless its configuration disables it.
    if (containerConfig.get(ContainerUtils.DISABLED, false)) {
      I18N.log(
          "log.disabledConfig",
          "The scenario configuration {0} has been disabled for {1}",
          new Object[] {scenarioName, containerName});
      return false;
    }

    return true;
  }
}
