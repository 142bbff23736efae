// Stand-in for the maker's configuration service (the service class DefaultConfigurations names).
package com.ixravio.careaware.service.configuration;

import com.ixravio.careaware.datamodel.configuration.context.ConfigurationPathContext;
import com.ixravio.careaware.datamodel.configuration.query.ConfigurationQuery;
import com.ixravio.careaware.ibus.connection.IBusConnection;
import com.ixravio.careaware.ibus.connection.message.IBusMessageFactory;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectValue;
import com.ixravio.careaware.ibus.data.serialize.annotation.Encoding;
import com.ixravio.careaware.ibus.service.IBusService;
import com.ixravio.careaware.ibus.service.annotation.Start;
import com.ixravio.careaware.ibus.service.annotation.Stop;
import com.ixravio.careaware.services.serviceproxy.configuration.ConfigurationServiceProxy;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Watches the folder {@link ConfigurationServiceProxy} reads, every
 * {@code ibus.configuration.pollMillis} (default 1000) ms, and publishes each configuration that
 * appears, changes or goes away (then holding a null configuration) on its change channel.
 */
public class ConfigurationService extends IBusService {
    private static final I18N I18N = I18NFactory.createI18N(ConfigurationService.class);

    @InjectValue
    private IBusConnection connection;
    @Encoding("ENCODING_XML")
    @InjectValue
    private IBusMessageFactory messageFactory;

    private final ConfigurationServiceProxy proxy = new ConfigurationServiceProxy();
    private Map<String, ConfigurationPathContext> known;
    private ScheduledExecutorService watcher;

    @Start
    void start() throws Exception {
        known = read();
        long millis = Long.getLong("ibus.configuration.pollMillis", 1000);
        watcher = Executors.newSingleThreadScheduledExecutor(IBusUtils.daemonThreadFactory("ConfigurationWatcher"));
        watcher.scheduleWithFixedDelay(this::publishChanges, millis, millis, TimeUnit.MILLISECONDS);
    }

    @Stop
    void stop() {
        IBusUtils.shutdownExecutor(watcher, 1, TimeUnit.SECONDS);
    }

    private void publishChanges() {
        try {
            Map<String, ConfigurationPathContext> current = read();
            for (ConfigurationPathContext old : known.values()) {
                if (!current.containsKey(old.getKey())) {
                    publish(new ConfigurationPathContext(old.getType(), old.getPath(), null));
                }
            }
            for (ConfigurationPathContext config : current.values()) {
                if (!config.equals(known.get(config.getKey()))) {
                    publish(config);
                }
            }
            known = current;
        } catch (Exception e) {
            I18N.error("error.publishChanges", "Unable to publish configuration changes.", e);
        }
    }

    private void publish(ConfigurationPathContext config) throws Exception {
        I18N.log("log.publishChange", "Configuration {0} changed.", config.getKey());
        connection.publish(messageFactory.newMessage(ConfigurationServiceProxy.getChangeChannel(config), config));
    }

    private Map<String, ConfigurationPathContext> read() throws Exception {
        Map<String, ConfigurationPathContext> configs = new LinkedHashMap<>();
        for (ConfigurationPathContext config : proxy.searchConfigurations(new ConfigurationQuery())) {
            configs.put(config.getKey(), config);
        }
        return configs;
    }
}
