package com.ixravio.careaware.datamodel.configuration.context.schema;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.icommand.ContextData;
import com.ixravio.icommand.ContextKey;
import com.ixravio.icommand.CoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * {@code SchemaElement} is a representation of an object that has a predefined structure holding properties and
 * additional children elements.
 */
public class SchemaElement implements Cloneable{

    /**
     * The readonly display.
     */
    public String display;

    /**
     * The readonly description.
     */
    public String description;

    /**
     * The identifier of this element.
     */
    public String id;

    /**
     * Custom additional context data that is not defined under a typical schema.
     */
    public ContextData custom;

    /**
     * Identifies the value of this element.
     */
    public ContextIdentifier.ContextValueIdentifier value;

    /**
     * The {@code SchemaCondition}(s) that define the state of this element (e.g. readonly).
     */
    public List<SchemaCondition> conditions;

    /**
     * Indicates whether or not {@code ContextData} that is not defined in this schema element is allowed.
     */
    public Boolean allowUnknownContext;


    /**
     * The children elements for advanced schemas.
     */
    public List<SchemaElement> children;


    public SchemaElement(){
    }

    public SchemaElement(String display, String description, SchemaElement... elements) {
        this(display, description, null, elements);
    }

    public SchemaElement(String display, String description, ContextIdentifier.ContextValueIdentifier valueIdentifier,
                         SchemaElement... elements) {
        // value is stored by reference, not copied.
        this.display = display;
        this.description = description;
        this.value = valueIdentifier;
        addElements(elements);
    }

    public void addElements(SchemaElement... models) {
        this.children = CoreUtils.addTo(this.children, models);
    }

    /** Adds the conditions to the schema element. */
    public void addConditions(SchemaCondition... models) {
        this.conditions = CoreUtils.addTo(this.conditions, models);
    }

    /** Inserts the conditions into the schema element at an index. */
    public void insertConditions(int index, SchemaCondition... models) {
        this.conditions = CoreUtils.addTo(index, this.conditions, models);
    }


    /**
     * Defines value on the schema element. This method can be chained.
     */
    public <C> SchemaElement setCustom(ContextKey<C> key, C value){
        // custom is created lazily, so it stays null until the first setCustom.
        if(custom==null){
            custom = new ContextData();
        }
        custom.put(key, value);
        return this;

    }

    /**
     * Defines value on the schema element and all of its children. This method can be chained.
     */
    public <C> SchemaElement setCustomRecursive(ContextKey<C> key, C value){
        // Sets the key on this element first, then walks every descendant depth-first, so the same
        // value object ends up in all of them.
        setCustom(key, value);
        if(children!=null){
            for(SchemaElement child:children){
                child.setCustomRecursive(key, value);
            }
        }
        return this;
    }


    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        // INDENT is per thread, so concurrent toString calls on different threads do not share a
        // depth. Only the outermost call creates the counter and later removes it; nested
        // condition and child calls reuse it.
        AtomicInteger indent = INDENT.get();
        if(indent == null){
            INDENT.set(new AtomicInteger());
        }
        try {
            b.append("SchemaElement:");
            b.append(" id=").append(this.id);
            b.append(", display=").append(this.display);
            b.append(", description=").append(this.description);
            b.append(", value=(").append(this.value).append(")");
            b.append("\r\n");

            indent(b).append("    conditions (").append((conditions != null) ? conditions.size() : 0).append("):\r\n");
            // Raising the depth before printing entries makes each nested element's header lines
            // start one level, four spaces, deeper than its parent's.
            INDENT.get().incrementAndGet();
            for (int i = 0; (conditions != null) && (i < conditions.size()); ++i) {
                indent(b).append(i + 1).append(":  ").append(conditions.get(i));
            }
            // This decrement must match the increment above, or the children section and the
            // parent's remaining output drift right.
            INDENT.get().decrementAndGet();

            indent(b).append("    children (").append((children != null) ? children.size() : 0).append("):\r\n");
            INDENT.get().incrementAndGet();
            for (int i = 0; (children != null) && (i < children.size()); ++i) {
                indent(b).append(i + 1).append(")  ").append(children.get(i));
            }
            INDENT.get().decrementAndGet();
        }finally{
            if(indent == null){
                INDENT.remove();
            }
        }
        return b.toString();
    }

    @Override public int hashCode() {
        // Includes children and conditions, so the hash walks the whole subtree, and mutating any
        // descendant changes it.
        return IBusUtils.hashCode(new Object[] {allowUnknownContext, this.children, this.conditions,
                this.custom, this.description, this.display, this.id, this.value});
    }

    @Override public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }

        if(obj == null || getClass() != obj.getClass()) {
            return false;
        }

        SchemaElement o = (SchemaElement) obj;
        return IBusUtils.equal(this.allowUnknownContext, o.allowUnknownContext)
                && IBusUtils.equal(this.children, o.children)
                && IBusUtils.equal(this.conditions, o.conditions)
                && IBusUtils.equal(this.custom, o.custom)
                && IBusUtils.equal(this.description, o.description)
                && IBusUtils.equal(this.display, o.display)
                && IBusUtils.equal(this.id, o.id)
                && IBusUtils.equal(this.value, o.value);
    }

    @SuppressWarnings("javadoc")
    @Override
    public SchemaElement clone(){
        // No elements are passed here because children are set below. value is shared with the
        // original, not copied.
        SchemaElement c = new SchemaElement(this.display, this.description, this.value);
        c.id = this.id;
        c.custom = (this.custom!=null)?new ContextData(this.custom):null;
        c.conditions = (this.conditions!=null)?SchemaCondition.clone(this.conditions):null;
        c.allowUnknownContext = this.allowUnknownContext;

        // Children are cloned recursively, so the copy shares no SchemaElement or SchemaCondition
        // objects with this one.
        c.children = this.children!=null?clone(this.children):null;
        return c;
    }

    @SuppressWarnings("javadoc")
    public static List<SchemaElement> clone(List<SchemaElement> elements){
        List<SchemaElement> list = new ArrayList<>();
        for(SchemaElement e: elements){
            list.add(e.clone());
        }
        return list;
    }

    /**
     * Current indent depth for toString on this thread. It is null when no toString is running,
     * and SchemaCondition uses it too.
     */
    static final ThreadLocal<AtomicInteger> INDENT = new ThreadLocal<>();

    static StringBuilder indent(StringBuilder b) {
        // Requires INDENT to be set on this thread, and it is only called from inside toString
        // after that.
        for(int i = 0, max = INDENT.get().get(); i < max; ++i){
            b.append("    ");
        }
        return b;
    }

}
