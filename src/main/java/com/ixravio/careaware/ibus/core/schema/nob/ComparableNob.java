package com.ixravio.careaware.ibus.core.schema.nob;

import com.ixravio.careaware.ibus.core.schema.ValueType;

/**
 * Builder of a scalar value with a natural order (text, number, boolean).
 *
 * @param <V> value type
 */
public class ComparableNob<V> extends ValueNob<V> {

    ComparableNob(SchemaNob schema, ValueType type, String key, String path, String display) {
        super(schema, type, key, path, null, display);
    }
}
