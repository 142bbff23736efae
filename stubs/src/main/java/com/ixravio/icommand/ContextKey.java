// Stand-in for the maker's com.ixravio.icommand library (configuration context data).
package com.ixravio.icommand;

import java.io.Serializable;

/**
 * Typed key of a {@link ContextData} entry; keys with the same id address the same entry.
 */
public class ContextKey<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;

    public ContextKey(String id) {
        this.id = id;
    }

    public static <T> ContextKey<T> of(String id) {
        return new ContextKey<>(id);
    }

    public String getID() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContextKey && java.util.Objects.equals(id, ((ContextKey<?>) o).id);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
