package com.ixravio.careaware.ibus.core.bind;

import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds service providers listed in {@code META-INF/services/<name>} files (one class name a line, '#' starts a
 * comment), the name being the service type's name or a given one, e.g. an encoding property. A system property of
 * the given name, if set, names the provider class instead.
 *
 * @param <T> the service type
 */
public class SPILoader<T> {
    private static final I18N I18N = I18NFactory.createI18N(SPILoader.class);
    private final Class<T> type;
    private final String name;

    /**
     * @param type the service type
     * @param name the services file name
     */
    public SPILoader(Class<T> type, String name) {
        this.type = type;
        this.name = name;
    }

    /** @return a loader of the providers listed under the type's own name */
    public static <T> SPILoader<T> using(Class<T> type) {
        return new SPILoader<>(type, type.getName());
    }

    /** @return new instances of the providers, in listed order; providers that fail are logged and skipped */
    public List<T> load() {
        List<T> providers = new ArrayList<>();
        for (Class<? extends T> provider : loadClasses()) {
            try {
                Constructor<? extends T> constructor = provider.getDeclaredConstructor();
                constructor.setAccessible(true);
                providers.add(constructor.newInstance());
            } catch (Exception | LinkageError e) {
                I18N.error("error.provider", "Unable to create provider {0} of {1}", e, provider, type);
            }
        }
        return providers;
    }

    /** @return the first listed provider class, null if none */
    public Class<? extends T> loadFirstClass() {
        List<Class<? extends T>> classes = loadClasses();
        return classes.isEmpty() ? null : classes.get(0);
    }

    private List<Class<? extends T>> loadClasses() {
        Set<String> names = new LinkedHashSet<>();
        String property = System.getProperty(name);
        if (property != null && !property.trim().isEmpty()) {
            names.add(property.trim());
        }
        ClassLoader classLoader = CustomLoader.Advanced.getEyeOfProvidence();
        try {
            Enumeration<URL> files = classLoader.getResources("META-INF/services/" + name);
            while (files.hasMoreElements()) {
                URL file = files.nextElement();
                try (BufferedReader in = new BufferedReader(new InputStreamReader(file.openStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = in.readLine()) != null;) {
                        line = line.replaceFirst("#.*", "").trim();
                        if (!line.isEmpty())
                            names.add(line);
                    }
                }
            }
        } catch (IOException e) {
            I18N.error("error.services", "Unable to read the services files {0}", e, name);
        }
        List<Class<? extends T>> classes = new ArrayList<>();
        for (String className : names) {
            try {
                Class<?> provider = Class.forName(className, false, classLoader);
                if (type.isAssignableFrom(provider))
                    classes.add(provider.asSubclass(type));
            } catch (ClassNotFoundException | LinkageError e) {
                I18N.error("error.provider", "Unable to load provider {0} of {1}", e, className, type);
            }
        }
        return classes;
    }
}
