package com.ixravio.careaware.ibus.core.schema.session;

import com.ixravio.careaware.ibus.core.schema.SchemaNode;

/**
 * One instance of a schema node in a {@link SchemaSession} (list elements give one entry each).
 */
public class SessionEntry {

    private final SchemaSession session;
    private final SchemaNode node;
    private final ValueEntry parent;
    private final String path;
    private final String key;
    private boolean hidden;
    private boolean error;

    SessionEntry(SchemaSession session, SchemaNode node, ValueEntry parent, String path, String key) {
        this.session = session;
        this.node = node;
        this.parent = parent;
        this.path = path;
        this.key = key;
    }

    public SchemaSession getSession() {
        return this.session;
    }

    /**
     * @return the node, null for a key the schema does not declare
     */
    public SchemaNode getNode() {
        return this.node;
    }

    /**
     * @return the map or list entry whose output holds this entry's, null for the root
     */
    public ValueEntry getParent() {
        return this.parent;
    }

    /**
     * @return the concrete path, e.g. "/list/0/name"
     */
    public String getPath() {
        return this.path.isEmpty() ? "/" : this.path;
    }

    String getKey() {
        return this.key;
    }

    /**
     * @return the translated label of the node
     */
    public String getLabel() {
        return this.node != null ? this.session.translate(this.node.getLabel()) : null;
    }

    /**
     * @return the translated tooltip of the node
     */
    public String getTooltip() {
        return this.node != null ? this.session.translate(this.node.getTooltip()) : null;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * @return true if a statement found the entry invalid
     */
    public boolean isError() {
        return this.error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return getPath();
    }
}
