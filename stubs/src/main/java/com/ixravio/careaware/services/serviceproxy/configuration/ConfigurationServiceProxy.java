// Stand-in for the maker's configuration service client (com.ixravio.careaware.services.serviceproxy).
package com.ixravio.careaware.services.serviceproxy.configuration;

import com.ixravio.careaware.datamodel.configuration.ConfigurationPath;
import com.ixravio.careaware.datamodel.configuration.context.ConfigurationPathContext;
import com.ixravio.careaware.datamodel.configuration.context.ConfigurationTypeContext;
import com.ixravio.careaware.datamodel.configuration.query.ConfigCondition;
import com.ixravio.careaware.datamodel.configuration.query.ConfigurationQuery;
import com.ixravio.careaware.ibus.connection.message.MessageSubscription;
import com.ixravio.careaware.ibus.core.bind.annotation.DefaultBinding;
import com.ixravio.careaware.service.client.serviceproxy.CareAwareServiceProxyException;
import com.ixravio.icommand.ContextData;
import com.ixravio.icommand.ContextKey;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * Serves configurations from the folder named by the system property {@value #FOLDER_PROPERTY}:
 * {@code <typeID>.properties} holds the configuration at path "", {@code <typeID>/<path>.properties}
 * the one at that path, and {@code <typeID>.type.properties} (optional) the type's settings.
 * <p>
 * Keys are the context keys. {@code name[n].key} puts a list under {@code name} whose n-th entry is a
 * context holding {@code key}; {@code name[n]} a list of values. true/false read as Boolean, whole
 * numbers as Integer (Long when larger), anything else, or a value in double quotes, as text.
 * <p>
 * Changes are published on {@link #getChangeChannel} by the ConfigurationService.
 */
@DefaultBinding(ConfigurationServiceProxy.class)
public class ConfigurationServiceProxy {
    public static final String FOLDER_PROPERTY = "ibus.configuration.dir";
    private static final String EXTENSION = ".properties";
    private static final String TYPE_EXTENSION = ".type" + EXTENSION;

    /** @return the channel that changes of the configuration at this path are published on */
    public static String getChangeChannel(ConfigurationPath path) {
        return "CONFIGURATION.CHANGE." + path.getKey();
    }

    /** The files are read on every call, so there is nothing to cache. */
    public void enableCaching() {
    }

    /**
     * @param includeSchema the files hold no schemas, so this changes nothing
     * @return the configurations at the paths; empty when any of them has no file
     */
    public Collection<ConfigurationPathContext> getConfigurations(List<ConfigurationPath> paths, boolean includeSchema)
            throws CareAwareServiceProxyException {
        List<ConfigurationPathContext> found = new ArrayList<>();
        for (ConfigurationPath path : paths) {
            ConfigurationPathContext config = read(path);
            if (config.getConfiguration() == null) {
                return Collections.emptyList();
            }
            found.add(config);
        }
        return found;
    }

    /** @return every configuration of the query's type condition (all without a condition) */
    public List<ConfigurationPathContext> searchConfigurations(ConfigurationQuery query)
            throws CareAwareServiceProxyException {
        List<ConfigurationPathContext> found = new ArrayList<>();
        Path folder = folder();
        if (folder == null || !Files.isDirectory(folder)) {
            return found;
        }
        try (Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                String name = folder.relativize(file).toString().replace(File.separatorChar, '/');
                if (name.endsWith(EXTENSION) && !name.endsWith(TYPE_EXTENSION)) {
                    name = name.substring(0, name.length() - EXTENSION.length());
                    int slash = name.indexOf('/');
                    ConfigurationPathContext config = read(slash < 0 ? new ConfigurationPath(name, "")
                            : new ConfigurationPath(name.substring(0, slash), name.substring(slash + 1)));
                    if (matches(query.condition, config)) {
                        found.add(config);
                    }
                }
            }
        } catch (IOException | UncheckedIOException e) {
            throw new CareAwareServiceProxyException("Unable to search " + folder, e);
        }
        return found;
    }

    public MessageSubscription getConfigurationChangeSubscription(ConfigurationChangeListener listener,
            ConfigurationPath... paths) {
        return getConfigurationChangeSubscription(listener, Arrays.asList(paths));
    }

    /** @return a subscription calling the listener with each change of the paths; equal for equal arguments */
    public MessageSubscription getConfigurationChangeSubscription(ConfigurationChangeListener listener,
            List<ConfigurationPath> paths) {
        MessageSubscription.Builder builder = new MessageSubscription.Builder(listener, ConfigurationChangeListener.class);
        for (ConfigurationPath path : paths) {
            builder.addChannels(getChangeChannel(path));
        }
        return builder.build();
    }

    /** @return the configuration at the path, null inside when it has no file */
    private static ConfigurationPathContext read(ConfigurationPath path) throws CareAwareServiceProxyException {
        String typeID = path.getTypeID();
        ConfigurationTypeContext type = new ConfigurationTypeContext(typeID, null);
        ContextData typeSettings = load(typeID + TYPE_EXTENSION);
        if (typeSettings != null) {
            type.copy(typeSettings);
        }
        String file = path.getPath().isEmpty() ? typeID + EXTENSION : typeID + "/" + path.getPath() + EXTENSION;
        return new ConfigurationPathContext(type, path.getPath(), load(file));
    }

    private static Path folder() {
        String folder = System.getProperty(FOLDER_PROPERTY);
        return folder == null ? null : Paths.get(folder);
    }

    private static ContextData load(String name) throws CareAwareServiceProxyException {
        Path file = folder() == null ? null : folder().resolve(name);
        if (file == null || !Files.isRegularFile(file)) {
            return null;
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
            Map<String, String> entries = new TreeMap<>();
            properties.stringPropertyNames().forEach(key -> entries.put(key, properties.getProperty(key)));
            return toContext(entries);
        } catch (IOException | IllegalArgumentException e) {
            throw new CareAwareServiceProxyException("Unable to read " + file, e);
        }
    }

    private static ContextData toContext(Map<String, String> entries) {
        ContextData data = new ContextData();
        Map<String, Map<Integer, Map<String, String>>> lists = new LinkedHashMap<>();
        entries.forEach((key, text) -> {
            int open = key.indexOf('[');
            int close = key.indexOf(']', open);
            if (open < 0 || close < 0) {
                data.put(ContextKey.of(key), value(text));
            } else {
                lists.computeIfAbsent(key.substring(0, open), k -> new TreeMap<>())
                        .computeIfAbsent(Integer.valueOf(key.substring(open + 1, close)), k -> new TreeMap<>())
                        .put(key.substring(Math.min(close + 2, key.length())), text);
            }
        });
        lists.forEach((key, items) -> {
            List<Object> list = new ArrayList<>();
            items.values().forEach(item -> list.add(item.containsKey("") ? value(item.get("")) : toContext(item)));
            data.put(ContextKey.of(key), list);
        });
        return data;
    }

    private static Object value(String text) {
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        } else if (text.matches("-?\\d{1,18}")) {
            long number = Long.parseLong(text);
            return number == (int) number ? (Object) (int) number : (Object) number;
        }
        return text.length() > 1 && text.startsWith("\"") && text.endsWith("\"") ? text.substring(1, text.length() - 1) : text;
    }

    private static boolean matches(ConfigCondition condition, ConfigurationPathContext config) {
        return condition == null || ((ConfigCondition.ConfigTypeCondition) condition).ids.contains(config.getTypeID());
    }
}
