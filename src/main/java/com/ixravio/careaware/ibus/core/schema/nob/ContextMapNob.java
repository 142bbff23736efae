package com.ixravio.careaware.ibus.core.schema.nob;

import com.ixravio.careaware.ibus.core.ContextMap;
import com.ixravio.careaware.ibus.core.TypedKey;
import com.ixravio.careaware.ibus.core.expression.Expression;
import com.ixravio.careaware.ibus.core.schema.ValueType;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntry;
import com.ixravio.careaware.ibus.core.schema.session.ValueEntry;

/**
 * Builder of a map value whose children are the values under its keys.
 */
public class ContextMapNob extends ValueNob<ContextMap> implements NobParent {

    ContextMapNob(SchemaNob schema, String key, String path, String display) {
        super(schema, ValueType.MAP, key, path, path, display);
    }

    /**
     * @return the output map of the entry of this node closest to the entry evaluated
     */
    public Expression<SessionEntry, ContextMap> thisOutput() {
        return thisEntry().andThen(entry -> entry instanceof ValueEntry
                ? (ContextMap) ((ValueEntry) entry).getOutput() : null);
    }

    @Override
    public Nob addLabel(String display) {
        return newLabel(display);
    }

    @Override
    public Nob addGroup(String display) {
        return newGroup(display);
    }

    @Override
    public ValueNob<?> addGenericValue(ValueType type, String display, TypedKey<?> key) {
        return newValue(type, display, key);
    }
}
