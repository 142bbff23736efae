package com.ixravio.careaware.ibus.core.expression;

import java.util.Collection;

/**
 * Base of the qualifiers that filter objects of one type. Qualifiers are mutable, travel as
 * message payloads and are copied before being sent.
 *
 * @param <T> type of the objects tested
 */
public abstract class AbstractQualifier<T> {

    /**
     * Tests an object against this qualifier.
     *
     * @param object object to test
     * @return true if the object matches
     */
    public abstract boolean apply(T object);

    /**
     * @return an independent copy of this qualifier
     */
    public abstract AbstractQualifier<T> copy();

    /**
     * @param objects objects to test, may be null
     * @return true if at least one object matches
     */
    public boolean anyApply(Collection<? extends T> objects) {
        if (objects != null) {
            for (T object : objects) {
                if (apply(object)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return true if the two collections share an element; false if either is null
     */
    protected static boolean containsAny(Collection<?> configured, Collection<?> actual) {
        if (configured == null || actual == null) {
            return false;
        }
        for (Object object : actual) {
            if (configured.contains(object)) {
                return true;
            }
        }
        return false;
    }
}
