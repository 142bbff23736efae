package com.ixravio.careaware.ibus.core.schema;

import com.ixravio.careaware.ibus.core.ContextMap;
import com.ixravio.careaware.ibus.core.expression.ExecutionStatement;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a {@link ContextSchema}. A value node has a type and reads the value under its key
 * from the map of its parent; a node without a type (label, group) has no value, and a group's
 * children read from the same map as the group.
 */
public class SchemaNode {

    protected ValueType valueType;
    protected String key;
    /** "/"-separated key path; "*" stands for a list element and "@n" for a node without key. */
    protected String path;
    protected String label;
    protected String tooltip;
    protected final ContextMap attributes = new ContextMap();
    protected final List<SchemaNode> childNodes = new ArrayList<>();
    protected final List<ExecutionStatement<SessionEntry>> statements = new ArrayList<>();

    /**
     * @return the value type, null for a node without value
     */
    public ValueType getValueType() {
        return this.valueType;
    }

    /**
     * @return the key of the value in its parent map, null if none
     */
    public String getKey() {
        return this.key;
    }

    /**
     * @return the path of the node, starting with "/"
     */
    public String getPath() {
        return this.path.isEmpty() ? "/" : this.path;
    }

    /**
     * @return the display text, untranslated
     */
    public String getLabel() {
        return this.label;
    }

    public String getTooltip() {
        return this.tooltip;
    }

    public ContextMap getAttributes() {
        return this.attributes;
    }

    public List<SchemaNode> getChildNodes() {
        return this.childNodes;
    }

    /**
     * @return the statements run for each session entry of this node
     */
    public List<ExecutionStatement<SessionEntry>> getStatements() {
        return this.statements;
    }
}
