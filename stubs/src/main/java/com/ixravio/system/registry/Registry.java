// Stand-in for the maker's com.ixravio.system library (system registry).
package com.ixravio.system.registry;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A tree of named entries read from every {@value #RESOURCE} on the class path; each line is
 * "path/of/entry=value", e.g. "Default/System/CareAware/Services/Client/Bindings/Class=a.B".
 */
public final class Registry {
    public static final String RESOURCE = "META-INF/registry.properties";

    private final Context root = new Context("");

    private Registry() {
    }

    /** @return the registry of the resources the loader sees (the system loader for null); empty on read errors */
    public static Registry registry(ClassLoader loader) {
        Registry registry = new Registry();
        try {
            ClassLoader cl = loader != null ? loader : ClassLoader.getSystemClassLoader();
            Enumeration<URL> urls = cl.getResources(RESOURCE);
            while (urls.hasMoreElements()) {
                Properties props = new Properties();
                try (InputStream in = urls.nextElement().openStream()) {
                    props.load(in);
                }
                for (String key : props.stringPropertyNames()) {
                    Context ctx = registry.root;
                    for (String part : key.split("/")) {
                        if (!part.isEmpty()) {
                            ctx = ctx.children.computeIfAbsent(part, Context::new);
                        }
                    }
                    ctx.value = new Value(props.getProperty(key).trim());
                }
            }
        } catch (Exception e) {
            // an unreadable resource leaves the entries read so far
        }
        return registry;
    }

    /** @return the entry at the path, or null when absent */
    public Context lookup(String path) {
        return root.lookup(path);
    }

    /** @return the children of the entry at the path, empty when absent */
    public List<Context> contexts(String path) {
        Context ctx = root.lookup(path);
        return ctx != null ? ctx.contexts() : Collections.emptyList();
    }

    /** A registry entry: a name, an optional value and children. */
    public static final class Context {
        private final String name;
        private final Map<String, Context> children = new LinkedHashMap<>();
        private Value value = new Value(null);

        Context(String name) {
            this.name = name;
        }

        public String name() {
            return name;
        }

        public Value value() {
            return value;
        }

        /** @return the entry at the path below this one, or null when absent */
        public Context lookup(String path) {
            Context ctx = this;
            for (String part : path.split("/")) {
                if (!part.isEmpty() && (ctx = ctx.children.get(part)) == null) {
                    return null;
                }
            }
            return ctx;
        }

        public List<Context> contexts() {
            return new ArrayList<>(children.values());
        }
    }

    /** The value of an entry; get() is null when the entry has none. */
    public static final class Value {
        private final String value;

        Value(String value) {
            this.value = value;
        }

        public String get() {
            return value;
        }
    }
}
