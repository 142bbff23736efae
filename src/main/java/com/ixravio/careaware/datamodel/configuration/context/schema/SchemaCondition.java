/*
 * Describes one conditional entry for a schema element: `condition` is the SchemaRule that decides
 * when the entry applies, and the other fields say what then holds for the value. That can be a
 * restricting rule, an initial value, read-only, ignored or hidden flags, enforced or suggested
 * options, and display labels. An instance is usually built with the one-argument constructor and
 * then set up through the chainable setters, or through display. clone copies both rules deeply
 * but copies the option list and display map only as shallow copies, and the static clone copies a
 * whole list.
 */
package com.ixravio.careaware.datamodel.configuration.context.schema;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.icommand.CoreUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class represents a single potential <code>&lt;if&gt;</code> condition for a schema element. It holds both the condition under which it applies
 * and what is then true about the value (e.g. read-only, hidden, ignored, an initial value, or enforced or suggested options).
 */
public final class SchemaCondition implements Cloneable{

    public SchemaRule condition;
    public SchemaRule rule;
    public Object value;
    /**
     * The Boolean flags use null for "not set"; ignore, readOnly and hide only ever set them to
     * true and never back to false.
     */
    public Boolean readOnly;
    /**
     * Decides whether `options` are binding: enforce sets it to true, and suggest resets it to
     * null rather than false.
     */
    public Boolean enforced;
    /**
     * Null when enforce or suggest got no options, so an empty list is never stored this way.
     */
    public List<Object> options;
    /**
     * Created lazily by display; LinkedHashMap keeps labels in the order their keys were first
     * added.
     */
    public Map<Object,Object> displayMap;
    public Boolean ignored;
    public Boolean hidden;

    public SchemaCondition() {
    }

    public SchemaCondition(SchemaRule condition) {
        this.condition = condition;
    }

    @SuppressWarnings("javadoc") @Deprecated
    public SchemaCondition(SchemaRule condition, SchemaRule rule) {
        // Legacy constructor
        this(condition,rule,null,null,null, null);
    }

    @SuppressWarnings("javadoc") @Deprecated
    public SchemaCondition(SchemaRule condition, SchemaRule rule, Object value, Boolean readOnly) {
        // For legacy support
        this(condition, rule, value, readOnly, null, null);
    }

    /**
     * Does not touch enforced, options or displayMap, so clone must copy those three fields
     * separately after calling it.
     */
    @SuppressWarnings("javadoc") @Deprecated
    public SchemaCondition(SchemaRule condition, SchemaRule rule, Object value, Boolean readOnly, Boolean ignored, Boolean hidden){
        // For legacy support
        this.condition = condition;
        this.rule = rule;
        this.value = value;
        this.readOnly = readOnly;
        this.ignored = ignored;
        this.hidden = hidden;
    }

    @SuppressWarnings("javadoc")
    public SchemaCondition restrict(SchemaRule rule){
        this.rule = rule;
        return this;
    }

    @SuppressWarnings("javadoc")
    public SchemaCondition init(Object value){
        this.value = value;
        return this;
    }

    /**
     * Marks the value as ignored. This method can be chained.
     */
    public SchemaCondition ignore(){
        this.ignored = true;
        return this;
    }

    /**
     * Marks the value as read-only. This method can be chained.
     */
    public SchemaCondition readOnly(){
        this.readOnly = true;
        return this;
    }

    /**
     * Marks the value as hidden. This method can be chained.
     */
    public SchemaCondition hide(){
        this.hidden = true;
        return this;
    }

    @SuppressWarnings("javadoc")
    public SchemaCondition enforce(Object... options){
        this.enforced = true;
        this.options = (options != null && options.length > 0) ? CoreUtils.asList(options) : null;
        return this;
    }

    @SuppressWarnings("javadoc")
    public SchemaCondition suggest(Object... options){
        this.enforced = null;
        this.options = (options != null && options.length > 0) ? CoreUtils.asList(options) : null;
        return this;
    }

    @SuppressWarnings("javadoc")
    public void display(Object object, Object display){
        if(displayMap == null){
            displayMap = new LinkedHashMap<>();
        }
        displayMap.put(object, display);
    }

    @Override
    public SchemaCondition clone(){
        // Both rules are cloned, but `value` is shared by reference; the Boolean flags are
        // immutable, so sharing them is harmless.
        SchemaCondition clone = new SchemaCondition(
                (this.condition!=null)?this.condition.clone():null,
                (this.rule!=null)?this.rule.clone():null,
                this.value,
                this.readOnly,
                this.ignored,
                this.hidden);
        clone.enforced = this.enforced;
        // New containers let a clone's options or labels change without touching the original,
        // although the elements inside are still shared.
        clone.options = (this.options!=null)?new ArrayList<>(this.options):null;
        clone.displayMap = (this.displayMap != null)?new LinkedHashMap<>(this.displayMap):null;
        return clone;
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares, so equal conditions always get equal
        // hash codes.
        return IBusUtils.hashCode(new Object[] {condition, displayMap, enforced, hidden, ignored, options, readOnly, rule, value});
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj){
            return true;
        }

        if(obj == null || getClass() != obj.getClass()) {
            return false;
        }

        SchemaCondition o = (SchemaCondition) obj;
        return IBusUtils.equal(this.condition, o.condition)
                && IBusUtils.equal(this.displayMap, o.displayMap)
                && IBusUtils.equal(this.enforced, o.enforced)
                && IBusUtils.equal(this.hidden, o.hidden)
                && IBusUtils.equal(this.ignored, o.ignored)
                && IBusUtils.equal(this.options, o.options)
                && IBusUtils.equal(this.readOnly, o.readOnly)
                && IBusUtils.equal(this.rule, o.rule)
                && IBusUtils.equal(this.value, o.value);
    }

    @Override
    public String toString(){
        StringBuilder b = new StringBuilder();
        // Installs a per-thread indent counter only if none exists yet and removes it in the
        // finally block, so only the outermost toString call cleans up. Nested
        // SchemaElement.toString calls depend on INDENT.get() being non-null.
        AtomicInteger indent = SchemaElement.INDENT.get();
        if(indent == null){
            SchemaElement.INDENT.set(new AtomicInteger());
        }
        try {
            b.append("SchemaCondition:");
            b.append(" if=").append(this.condition);
            b.append(", rule=").append(this.rule);
            b.append(", readOnly=").append(this.readOnly);
            b.append(", ignored=").append(this.ignored);
            b.append(", hidden=").append(this.hidden);
            b.append(", value=").append(this.value);
            b.append(", options=").append(this.options);
            b.append(", enforced=").append(this.enforced);
            b.append("\r\n");
        }finally{
            if(indent == null){
                SchemaElement.INDENT.remove();
            }
        }
        return b.toString();
    }


    @SuppressWarnings("javadoc")
    public static List<SchemaCondition> clone(List<SchemaCondition> conditions) {
        List<SchemaCondition> list = new ArrayList<>();
        for(SchemaCondition c: conditions){
            list.add(c.clone());
        }
        return list;
    }
}
