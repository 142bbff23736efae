// Stand-in for the bus server's directory service: the store behind LocalIBusDirectory, kept by the
// LocalBroker and so shared by every connection to that broker. Entry values are kept as the bytes
// the client sent.
package com.ixravio.careaware.ibus.connection.local;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class DirectoryStore {
    static final String IS_DIR = "isDir";
    static final String CREATE_DIR = "createDir";
    static final String DELETE_DIR = "deleteDir";
    static final String LIST_DIRS = "listDirs";
    static final String SET = "set";
    static final String DELETE = "delete";
    static final String GET = "get";
    static final String LIST = "list";

    /** Directory path ("a/b", "" for the root) to its entries. */
    private final Map<String, Map<String, byte[]>> dirs = new TreeMap<>();

    DirectoryStore() {
        dirs.put("", new HashMap<>());
    }

    /** Runs one operation and returns its (serializable) result. */
    synchronized Object apply(String op, String path, String entry, byte[] value) {
        final String dir = normalize(path);
        final Map<String, byte[]> entries = dirs.get(dir);
        switch (op) {
            case IS_DIR:
                return entries != null;
            case CREATE_DIR:
                create(dir);
                return Boolean.TRUE;
            case DELETE_DIR:
                dirs.keySet().removeIf(key -> key.equals(dir) || key.startsWith(dir + "/"));
                return Boolean.TRUE;
            case LIST_DIRS:
                final ArrayList<String> names = new ArrayList<>();
                final String prefix = dir.isEmpty() ? "" : dir + "/";
                for (String key : dirs.keySet()) {
                    if (!key.isEmpty() && key.startsWith(prefix) && key.indexOf('/', prefix.length()) < 0) {
                        names.add(key.substring(prefix.length()));
                    }
                }
                return names;
            case SET:
                create(dir).put(entry, value);
                return Boolean.TRUE;
            case DELETE:
                return entries != null && entries.remove(entry) != null;
            case GET:
                return entries == null ? null : entries.get(entry);
            case LIST:
                return entries == null ? new HashMap<>() : new HashMap<>(entries);
            default:
                throw new IllegalArgumentException(op);
        }
    }

    /** Creates the directory and its parents, returning its entries. */
    private Map<String, byte[]> create(String dir) {
        final List<String> parts = new ArrayList<>();
        for (String part : dir.split("/")) {
            parts.add(part);
            dirs.putIfAbsent(String.join("/", parts), new HashMap<>());
        }
        return dirs.get(dir);
    }

    private static String normalize(String path) {
        String dir = path == null ? "" : path.trim().replace('\\', '/');
        while (dir.startsWith("/")) {
            dir = dir.substring(1);
        }
        while (dir.endsWith("/")) {
            dir = dir.substring(0, dir.length() - 1);
        }
        return dir;
    }
}
