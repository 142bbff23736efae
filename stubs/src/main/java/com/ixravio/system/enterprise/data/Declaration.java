// Stand-in for the maker's com.ixravio.system.enterprise.data library (SRV structured data and its binary encoding).
package com.ixravio.system.enterprise.data;

import java.util.Collections;
import java.util.List;

/**
 * Describes a named element of an {@link Instance}: its name and, for a struct, its elements.
 */
public class Declaration {
    private final String name;
    private final List<Declaration> elements;

    Declaration(String name, List<Declaration> elements) {
        this.name = name;
        this.elements = Collections.unmodifiableList(elements);
    }

    public String getName() {
        return name;
    }

    /**
     * @return the elements of a struct in order; empty for other types
     */
    public List<Declaration> getElements() {
        return elements;
    }
}
