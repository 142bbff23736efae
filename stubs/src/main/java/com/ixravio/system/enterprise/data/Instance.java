// Stand-in for the maker's com.ixravio.system.enterprise.data library (SRV structured data and its binary encoding).
package com.ixravio.system.enterprise.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A named struct of short, long, string and struct elements, in the order they were set.
 */
public class Instance {
    private final String name;
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    /**
     * @param name the struct name
     */
    public Instance(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the declaration of this struct and its elements
     */
    public Declaration getDeclaration() {
        List<Declaration> elements = new ArrayList<Declaration>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            elements.add(v instanceof Instance ? ((Instance) v).getDeclaration()
                    : new Declaration(e.getKey(), Collections.<Declaration>emptyList()));
        }
        return new Declaration(name, elements);
    }

    Map<String, Object> values() {
        return values;
    }

    public boolean exists(String element) {
        return values.containsKey(element);
    }

    /**
     * @return the struct element, or null if absent
     */
    public Instance getStruct(String element) {
        return (Instance) values.get(element);
    }

    /**
     * @throws IllegalArgumentException if the element is absent
     */
    public short getShort(String element) {
        return (Short) get(element);
    }

    /**
     * @throws IllegalArgumentException if the element is absent
     */
    public long getLong(String element) {
        return (Long) get(element);
    }

    /**
     * @return the string element (null if absent or null)
     */
    public String getString(String element) {
        return (String) values.get(element);
    }

    private Object get(String element) {
        Object v = values.get(element);
        if (v == null) {
            throw new IllegalArgumentException("No element " + element + " in " + name);
        }
        return v;
    }

    public Instance setShort(String element, short value) {
        values.put(element, value);
        return this;
    }

    public Instance setLong(String element, long value) {
        values.put(element, value);
        return this;
    }

    public Instance setString(String element, String value) {
        values.put(element, value);
        return this;
    }

    /**
     * Adds a struct element under the struct's own name.
     */
    public Instance setStruct(Instance struct) {
        values.put(struct.getName(), struct);
        return this;
    }
}
