// Stand-in for the maker's com.ixravio.icommand library (configuration context data).
package com.ixravio.icommand;

import com.ixravio.careaware.ibus.core.ContextMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Entries keyed by {@link ContextKey} id, kept in insertion order; equal when the entries are equal.
 */
public class ContextData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, Object> entries = new LinkedHashMap<>();

    public ContextData() {
    }

    /** A copy of the entries of the given data; null gives an empty data. */
    public ContextData(ContextData copy) {
        if (copy != null) {
            copy(copy);
        }
    }

    /** @return the value, or null when absent */
    @SuppressWarnings("unchecked")
    public <T> T get(ContextKey<T> key) {
        return (T) entries.get(key.getID());
    }

    /** @return the value, or the default when absent */
    public <T> T get(ContextKey<T> key, T defaultValue) {
        T value = get(key);
        return value != null ? value : defaultValue;
    }

    /** @return the list, empty when absent */
    public <T> List<T> getList(ContextKey<List<T>> key) {
        List<T> value = get(key);
        return value != null ? value : new ArrayList<>();
    }

    /** @return the nested data, empty when absent */
    public ContextData getContext(ContextKey<ContextData> key) {
        ContextData value = get(key);
        return value != null ? value : new ContextData();
    }

    public <T> void put(ContextKey<T> key, T value) {
        entries.put(key.getID(), value);
    }

    /** Puts all entries of the other data into this one, replacing those with the same id. */
    public void copy(ContextData other) {
        entries.putAll(other.entries);
    }

    public Set<Map.Entry<String, Object>> getEntries() {
        return entries.entrySet();
    }

    /** Converts a map, nested maps becoming nested data. */
    public static ContextData fromContextMap(ContextMap map) {
        ContextData data = new ContextData();
        if (map != null) {
            map.forEach((k, v) -> data.entries.put(k, convert(v, true)));
        }
        return data;
    }

    /** Converts to a map, nested data becoming nested maps. */
    public ContextMap toContextMap() {
        ContextMap map = new ContextMap();
        entries.forEach((k, v) -> map.put(k, convert(v, false)));
        return map;
    }

    private static Object convert(Object value, boolean toData) {
        if (toData && value instanceof ContextMap) {
            return fromContextMap((ContextMap) value);
        } else if (!toData && value instanceof ContextData) {
            return ((ContextData) value).toContextMap();
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(convert(v, toData)));
            return list;
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContextData && entries.equals(((ContextData) o).entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
