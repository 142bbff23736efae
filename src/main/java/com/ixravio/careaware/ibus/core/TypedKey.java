package com.ixravio.careaware.ibus.core;

/**
 * A key naming a value of type {@code T}; keys with the same name are equal.
 *
 * @param <T> the value type
 */
public final class TypedKey<T> implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final String key;

    private TypedKey(String key) {
        this.key = key;
    }

    public static <T> TypedKey<T> of(String key) {
        return new TypedKey<>(key);
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof TypedKey) && key.equals(((TypedKey<?>) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
