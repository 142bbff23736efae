package com.ixravio.careaware.ibus.core.schema.nob;

import com.ixravio.careaware.ibus.core.ContextMap;
import com.ixravio.careaware.ibus.core.TypedKey;
import com.ixravio.careaware.ibus.core.expression.ExecutionStatement;
import com.ixravio.careaware.ibus.core.expression.Expression;
import com.ixravio.careaware.ibus.core.schema.SchemaNode;
import com.ixravio.careaware.ibus.core.schema.ValueType;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder of a schema node. A plain nob is a label; its subclasses are groups and values.
 */
public class Nob extends SchemaNode {

    private final SchemaNob schema;
    /** Path the children's paths start from; a group's children live in its parent's map. */
    private final String childPath;
    /** Statements the nob adds by itself. */
    protected final List<ExecutionStatement<SessionEntry>> defaultStatements = new ArrayList<>();

    Nob(SchemaNob schema, ValueType valueType, String key, String path, String childPath, String label) {
        this.schema = schema != null ? schema : (SchemaNob) this;
        this.valueType = valueType;
        this.key = key;
        this.path = path;
        this.childPath = childPath;
        this.label = label;
    }

    public Nob tooltip(String tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    /**
     * @param value the attribute value, null removes it
     */
    public <T> Nob attribute(TypedKey<T> key, T value) {
        if (value != null) {
            this.attributes.put(key.getKey(), value);
        } else {
            this.attributes.remove(key.getKey());
        }
        return this;
    }

    public Nob addAttributes(ContextMap attributes) {
        this.attributes.putAll(attributes);
        return this;
    }

    /**
     * Removes the statements the nob added by itself.
     */
    public Nob clearDefaultStatements() {
        this.statements.removeAll(this.defaultStatements);
        this.defaultStatements.clear();
        return this;
    }

    /**
     * @param statement run for each session entry of this node
     */
    public Nob forEach(ExecutionStatement<SessionEntry> statement) {
        this.statements.add(statement);
        return this;
    }

    public SchemaNob getSchema() {
        return this.schema;
    }

    /**
     * @return the path selecting all entries of this node, list elements as "*"
     */
    public String getSelectAllPath() {
        return getPath();
    }

    /**
     * @return the entry of this node closest to the entry evaluated
     */
    public Expression<SessionEntry, SessionEntry> thisEntry() {
        return entry -> entry.getSession().closestEntry(this, entry);
    }

    Nob newLabel(String display) {
        return add(new Nob(this.schema, null, null, nextPath(null), null, display));
    }

    Nob newGroup(String display) {
        return add(new GroupNob(this.schema, nextPath(null), this.childPath, display));
    }

    ValueNob<?> newValue(ValueType type, String display, TypedKey<?> key) {
        String name = key != null ? key.getKey() : null;
        return add(ValueNob.create(this.schema, type, name, nextPath(name), display));
    }

    private String nextPath(String key) {
        return this.childPath + "/" + (key != null ? key : this.schema.nextId());
    }

    private <N extends Nob> N add(N nob) {
        this.childNodes.add(nob);
        return nob;
    }

    /** A node without value whose children read the map of the group's parent. */
    static class GroupNob extends Nob implements NobParent {
        GroupNob(SchemaNob schema, String path, String childPath, String label) {
            super(schema, null, null, path, childPath, label);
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
}
