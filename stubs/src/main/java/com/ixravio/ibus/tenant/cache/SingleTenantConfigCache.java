// Stand-in for the maker's tenant library (com.ixravio.ibus.tenant).
package com.ixravio.ibus.tenant.cache;

import com.ixravio.careaware.ibus.core.ContextMap;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.bind.annotation.DefaultBinding;
import com.ixravio.careaware.ibus.core.tenant.Tenant;
import com.ixravio.careaware.ibus.core.tenant.TenantContext;
import com.ixravio.careaware.ibus.core.tenant.TenantRegistry;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;
import com.ixravio.ibus.tenant.TenantConfig;
import com.ixravio.ibus.tenant.api.TenantConfigCache;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Holds the tenant whose key the thread had on creation, read from the properties file named by
 * {@value #FILE_PROPERTY}: {@code <key>.shortName=<short name>}, {@code <key>.service.<name>=<text>}
 * for the tenant's service configuration, any other {@code <key>.<name>} as a further setting. Service
 * settings starting with MILL are Millennium settings, read only with includeMillenniumConfig(true).
 * <p>
 * The tenant is registered with the TenantRegistry. The file is read again every second; a changed
 * tenant is an UPDATE, one the file no longer holds a REMOVE (and leaves the registry). While there is
 * no file nothing changes.
 */
@DefaultBinding(SingleTenantConfigCache.class)
public class SingleTenantConfigCache implements TenantConfigCache {
    public static final String FILE_PROPERTY = "ibus.tenant.config";
    private static final I18N I18N = I18NFactory.createI18N(SingleTenantConfigCache.class);

    private final String key = TenantContext.getKey();
    private final List<TenantConfigChangeListener> listeners = new CopyOnWriteArrayList<>();
    private boolean includeMillenniumConfig;
    private TenantConfig config;

    @Override
    public TenantConfigCache includeMillenniumConfig(boolean include) {
        this.includeMillenniumConfig = include;
        return this;
    }

    @Override
    public TenantConfigCache start() throws IOException {
        Properties properties = load();
        config = properties == null ? null : read(properties);
        if (config != null) {
            register(config);
        }
        Executors.newSingleThreadScheduledExecutor(IBusUtils.daemonThreadFactory("TenantConfigWatcher"))
                .scheduleWithFixedDelay(this::reload, 1, 1, TimeUnit.SECONDS);
        return this;
    }

    @Override
    public void registerChangeListener(TenantConfigChangeListener listener) {
        listeners.add(listener);
    }

    private void reload() {
        try {
            Properties properties = load();
            TenantConfig previous = config;
            TenantConfig next = properties == null ? null : read(properties);
            if (properties == null || Objects.equals(previous, next)) {
                return;
            }
            config = next;
            if (next == null) {
                TenantRegistry.Advanced.deregister(key);
                notifyListeners(new ChangeEvent(ChangeEvent.Type.REMOVE, previous, null));
            } else {
                register(next);
                if (previous != null) {
                    notifyListeners(new ChangeEvent(ChangeEvent.Type.UPDATE, previous, next));
                }
            }
        } catch (Exception e) {
            I18N.error("error.reload", "Unable to read the configuration of tenant {0}", e, key);
        }
    }

    private void notifyListeners(ChangeEvent event) throws Exception {
        for (TenantConfigChangeListener listener : listeners) {
            listener.onTenantConfigChange(event);
        }
    }

    private static void register(TenantConfig config) {
        ContextMap service = new ContextMap();
        config.getSettings().forEach((name, value) -> {
            if (name.startsWith("service.")) {
                service.put(name.substring("service.".length()), value);
            }
        });
        TenantRegistry.Advanced.register(new Tenant(config.getKey(), config.getShortName(),
                Collections.singletonMap(Tenant.SERVICE_CONFIG, service)));
    }

    /** @return the file's settings, null while there is no file (nothing changes then) */
    private static Properties load() throws IOException {
        String file = System.getProperty(FILE_PROPERTY);
        Path path = file == null ? null : Paths.get(file);
        if (path == null || !Files.isRegularFile(path)) {
            return null;
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(path)) {
            properties.load(reader);
        }
        return properties;
    }

    /** @return the tenant's configuration, null when the settings do not hold it */
    private TenantConfig read(Properties properties) {
        String shortName = properties.getProperty(key + ".shortName");
        Map<String, String> settings = new TreeMap<>();
        for (String name : properties.stringPropertyNames()) {
            String setting = name.startsWith(key + ".") ? name.substring(key.length() + 1) : "shortName";
            if (!setting.equals("shortName") && (includeMillenniumConfig || !setting.startsWith("service.MILL"))) {
                settings.put(setting, properties.getProperty(name));
            }
        }
        return shortName == null ? null : new TenantConfig(key, shortName, settings);
    }
}
