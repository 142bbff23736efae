/*
 * Builds value nodes: create picks the builder class from the value type, and each value builder
 * starts with one statement that flags any entry whose input its type cannot convert, kept in both
 * statement lists so clearDefaultStatements removes it.
 */
package com.ixravio.careaware.ibus.core.schema.nob;

import com.ixravio.careaware.ibus.core.expression.ExecutionStatement;
import com.ixravio.careaware.ibus.core.schema.ValueType;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntry;
import com.ixravio.careaware.ibus.core.schema.session.ValueEntry;

/**
 * Builder of a value node. By default an input that cannot be converted to the type is an error.
 *
 * @param <V> value type
 */
public class ValueNob<V> extends Nob {

    ValueNob(SchemaNob schema, ValueType type, String key, String path, String childPath, String display) {
        super(schema, type, key, path, childPath, display);
        // The session always creates typed entries as ValueEntry, so the cast holds; a failed
        // conversion only marks the entry.
        ExecutionStatement<SessionEntry> typeCheck = entry -> {
            try {
                type.convert(((ValueEntry) entry).getInput());
            } catch (RuntimeException e) {
                entry.setError(true);
            }
        };
        this.defaultStatements.add(typeCheck);
        this.statements.add(typeCheck);
    }

    /**
     * LIST and MAP are tested before isComparable; BYTE_ARRAY is not Comparable, so it gets a
     * plain ValueNob.
     */
    static ValueNob<?> create(SchemaNob schema, ValueType type, String key, String path, String display) {
        if (type == null) {
            throw new IllegalArgumentException("Unsupported value type for " + path);
        } else if (type == ValueType.LIST) {
            return new ListNob<>(schema, key, path, display);
        } else if (type == ValueType.MAP) {
            return new ContextMapNob(schema, key, path, display);
        } else if (type.isComparable()) {
            return new ComparableNob<>(schema, type, key, path, display);
        }
        return new ValueNob<>(schema, type, key, path, null, display);
    }
}
