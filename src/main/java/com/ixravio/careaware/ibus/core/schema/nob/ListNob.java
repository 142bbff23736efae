package com.ixravio.careaware.ibus.core.schema.nob;

import com.ixravio.careaware.ibus.core.schema.ValueType;

import java.util.List;

/**
 * Builder of a list value; its single child node describes every element.
 *
 * @param <E> element type
 */
public class ListNob<E> extends ValueNob<List<E>> {

    private ValueNob<E> elementNob;

    ListNob(SchemaNob schema, String key, String path, String display) {
        super(schema, ValueType.LIST, key, path, null, display);
    }

    /**
     * Defines the type of the elements, replacing any earlier definition.
     */
    @SuppressWarnings("unchecked")
    public ListNob<E> defineElementType(ValueType type) {
        this.elementNob = (ValueNob<E>) ValueNob.create(getSchema(), type, null, getPath() + "/*", null);
        this.childNodes.clear();
        this.childNodes.add(this.elementNob);
        return this;
    }

    /**
     * @return the nob of the elements, null until their type is defined
     */
    public ValueNob<E> elementNob() {
        return this.elementNob;
    }
}
