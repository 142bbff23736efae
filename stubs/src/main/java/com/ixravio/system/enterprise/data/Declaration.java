// Stand-in for the maker's com.ixravio.system.enterprise.data library (SRV structured data and its binary encoding).
package com.ixravio.system.enterprise.data;

import java.util.Collections;
import java.util.List;

/**
 * Describes a named element of an {@link Instance}: its type and, for a struct, its elements.
 */
public class Declaration {
    /** Element types. */
    public enum Type {
        SHORT, LONG, STRING, STRUCT
    }

    private final String name;
    private final Type type;
    private final List<Declaration> elements;

    Declaration(String name, Type type, List<Declaration> elements) {
        this.name = name;
        this.type = type;
        this.elements = Collections.unmodifiableList(elements);
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    /**
     * @return the elements of a struct in order; empty for other types
     */
    public List<Declaration> getElements() {
        return elements;
    }
}
