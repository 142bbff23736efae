package com.ixravio.careaware.ibus.core.schema.session;

import com.ixravio.careaware.ibus.core.ContextMap;
import com.ixravio.careaware.ibus.core.expression.Expression;
import com.ixravio.careaware.ibus.core.schema.SchemaNode;
import com.ixravio.careaware.ibus.core.schema.ValueType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A session entry holding a value: the input read from the evaluated context and the output
 * written back (a map or list entry builds its output from its children's).
 */
public class ValueEntry extends SessionEntry {

    /** Output conversion dropping the value. */
    public static final Expression<Object, Object> DROP = v -> null;

    final List<SessionEntry> children = new ArrayList<>();
    private Object input;
    private boolean readOnly;
    private boolean ignored;
    private Collection<?> options;
    private boolean enforced;
    private Map<?, ?> displayMapping;
    private Expression<Object, ?> outputConversion;

    ValueEntry(SchemaSession session, SchemaNode node, ValueEntry parent, String path, String key, Object input) {
        super(session, node, parent, path, key);
        this.input = input;
        if (node == null) {
            // A key the schema does not declare is left out unless a statement allows it
            this.outputConversion = DROP;
        } else if (node.getValueType() != ValueType.MAP && node.getValueType() != ValueType.LIST) {
            ValueType type = node.getValueType();
            this.outputConversion = v -> {
                try {
                    return type.convert(v);
                } catch (RuntimeException e) {
                    return null;
                }
            };
        }
    }

    public Object getInput() {
        return this.input;
    }

    public void setInput(Object input) {
        this.input = input;
    }

    /**
     * @return the output: the children's outputs for a map or list, else the input, passed
     *         through the output conversion; null when dropped
     */
    public Object getOutput() {
        Object value = this.input;
        ValueType type = getNode() != null ? getNode().getValueType() : null;
        if (type == ValueType.MAP) {
            ContextMap map = new ContextMap();
            for (SessionEntry child : this.children) {
                Object output = output(child);
                if (output != null && child.getKey() != null) {
                    map.put(child.getKey(), output);
                }
            }
            value = map;
        } else if (type == ValueType.LIST && getNode().getChildNodes().size() == 1) {
            List<Object> list = new ArrayList<>();
            for (SessionEntry child : this.children) {
                Object output = output(child);
                if (output != null) {
                    list.add(output);
                }
            }
            value = list;
        }
        return this.outputConversion != null ? this.outputConversion.evaluate(value) : value;
    }

    private static Object output(SessionEntry entry) {
        return entry instanceof ValueEntry && !((ValueEntry) entry).ignored ? ((ValueEntry) entry).getOutput() : null;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    public void setOptions(Collection<?> options, boolean enforced) {
        this.options = options;
        this.enforced = enforced;
    }

    public void setDisplayMapping(Map<?, ?> displayMapping) {
        this.displayMapping = displayMapping;
    }

    /**
     * @param outputConversion applied to the output, null to pass it unchanged
     */
    public void setOutputConversion(Expression<Object, ?> outputConversion) {
        this.outputConversion = outputConversion;
    }
}
