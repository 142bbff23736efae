/*
 * Names a context value by its key and an optional parent identifier; for values, it also records
 * the Java class the value should have. ContextValueIdentifier builds a slash-separated path from
 * the parent chain and maps class names to and from ValueType for ten supported types. It converts
 * raw objects to the declared class, using fixed rules for common types and reflection for the
 * rest. Plain identifiers compare by key alone, and value identifiers by class, parameter class
 * and built path.
 */
package com.ixravio.careaware.datamodel.configuration.context.schema;

import com.ixravio.careaware.ibus.core.ContextMap;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.schema.SchemaNode;
import com.ixravio.careaware.ibus.core.schema.ValueType;
import com.ixravio.icommand.ContextData;
import com.ixravio.icommand.ContextKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * User friendly Class and Key combinations with optional generics and param types
 *
 */
public class ContextIdentifier {

    public String key;
    /**
     * Transient, so Java serialization leaves it out; equals and hashCode ignore it as well.
     */
    public transient ContextIdentifier parent;

    public ContextIdentifier(String key) {
        this(null, key);
    }

    public ContextIdentifier(ContextIdentifier parent, String key) {
        this.key = key;
        this.parent = parent;
    }

    @Override
    public int hashCode() {
        return (this.key == null) ? 0 : this.key.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        ContextIdentifier other = (ContextIdentifier) obj;
        return IBusUtils.equal(this.key, other.key);
    }

    public static class ContextValueIdentifier extends ContextIdentifier {

        /**
         * Filled once in the static block. TYPE_TO_CLASSNAME is its inverse, which is one-to-one
         * because each of the ten class names maps to a different ValueType.
         */
        private static final Map<String, ValueType> CLASSNAME_TO_TYPE = IBusUtils.emptyMap();
        private static final Map<ValueType, String> TYPE_TO_CLASSNAME = IBusUtils.emptyMap();

        static {
            CLASSNAME_TO_TYPE.put(String.class.getName(), ValueType.STRING);
            CLASSNAME_TO_TYPE.put(Boolean.class.getName(), ValueType.BOOLEAN);
            CLASSNAME_TO_TYPE.put(Short.class.getName(), ValueType.SHORT);
            CLASSNAME_TO_TYPE.put(Integer.class.getName(), ValueType.INTEGER);
            CLASSNAME_TO_TYPE.put(Long.class.getName(), ValueType.LONG);
            CLASSNAME_TO_TYPE.put(Float.class.getName(), ValueType.FLOAT);
            CLASSNAME_TO_TYPE.put(Double.class.getName(), ValueType.DOUBLE);
            CLASSNAME_TO_TYPE.put(byte[].class.getName(), ValueType.BYTE_ARRAY);
            CLASSNAME_TO_TYPE.put(List.class.getName(), ValueType.LIST);
            CLASSNAME_TO_TYPE.put(ContextMap.class.getName(), ValueType.MAP);

            for (Map.Entry<String, ValueType> entry : CLASSNAME_TO_TYPE.entrySet()) {
                TYPE_TO_CLASSNAME.put(entry.getValue(), entry.getKey());
            }
        }

        public String className;
        /**
         * Names the class of the single constructor argument used by the reflective branch of
         * translate; null means String.
         */
        public String paramClass;
        public String prepared; //path including the parent keys

        public ContextValueIdentifier(SchemaNode node) {
            super(null);
            // Only the ten mapped value types resolve to a class name; any other type leaves it
            // null, and requireNotEmpty rejects it.
            this.className = TYPE_TO_CLASSNAME.get(node.getValueType());
            IBusUtils.requireNotEmpty(this.className, "type");
            this.key = node.getKey();
            // Drops the first character of the node path, so "/a/b" becomes "a/b".
            this.prepared = node.getPath().substring(1);
        }

        public <C> ContextValueIdentifier(Class<C> contextClass) {
            this(null, null, contextClass);
        }

        public <C> ContextValueIdentifier(ContextKey<? extends C> key, Class<C> contextClass) {
            this(null, key, contextClass);
        }
        
        public <C> ContextValueIdentifier(ContextIdentifier parent, ContextKey<? extends C> key, Class<C> contextClass) {
            // A null key or class is allowed and stays null; prepareHierarchy then fills prepared
            // from the key and the parent chain.
            super(parent, (key != null) ? key.getID() : null);
            this.className = (contextClass != null) ? contextClass.getName() : null;
            this.prepareHierarchy();
        }

        //builds the slash separated path from the parent keys
        public void prepareHierarchy() {
            StringBuilder builder = new StringBuilder(this.key != null ? this.key : "*");
            for (ContextIdentifier temp = this.parent; temp != null; temp = temp.parent) {
                builder.insert(0, "/").insert(0, (temp.key != null) ? temp.key : "*");
            }
            this.prepared = (builder.length() > 1) ? builder.toString() : null;
        }

        public ValueType getValueType() {
            // Returns null for class names outside the ten mapped types, such as ContextData or
            // any other class.
            return CLASSNAME_TO_TYPE.get(this.className);
        }
        
        //translate to the declared class, using reflection for other classes
        @SuppressWarnings("unchecked")
        public <C> C translate(Object object) throws Exception {
            // Container classes are checked before the null test, so a null or mismatched input
            // yields a new empty container rather than null. A matching input is copied into a new
            // instance, so a List becomes a new ArrayList with the same elements.
            if (ContextData.class.getName().equals(this.className)) {
                return (object instanceof ContextData) ? (C) new ContextData((ContextData) object) : (C) new ContextData();
            }
            else if (List.class.getName().equals(this.className) || ArrayList.class.getName().equals(this.className)) {
                return (object instanceof List) ? (C) new ArrayList((List) object) : (C) new ArrayList();
            }
            else if (Map.class.getName().equals(this.className) || HashMap.class.getName().equals(this.className)) {
                return (object instanceof Map) ? (C) new HashMap((Map) object) : (C) new HashMap();
            }
            else if (object == null) {
                return null;
            }
            else if (String.class.getName().equals(this.className)) {
                // Scalar types parse the object's toString text. For Integer, "42" gives 42;
                // Boolean is true only for "true" in any case; an unparsable number throws
                // NumberFormatException.
                return (C) String.valueOf(object);
            }
            else if (Boolean.class.getName().equals(this.className)) {
                return (C) Boolean.valueOf(object.toString());
            }
            else if (Short.class.getName().equals(this.className)) {
                return (C) Short.valueOf(object.toString());
            }
            else if (Integer.class.getName().equals(this.className)) {
                return (C) Integer.valueOf(object.toString());
            }
            else if (Long.class.getName().equals(this.className)) {
                return (C) Long.valueOf(object.toString());
            }
            else if (Double.class.getName().equals(this.className)) {
                return (C) Double.valueOf(object.toString());
            }
            else if (Float.class.getName().equals(this.className)) {
                return (C) Float.valueOf(object.toString());
            }
            // Any other class, including byte[] and ContextMap, is built by reflection. A null
            // className loads String, and a null paramClass makes the constructor parameter
            // String, so "java.math.BigDecimal" with a String object calls new BigDecimal(String).
            Class<?> instanceClass = loadClass(this.className, object);
            Class<?> paramTypeClass = loadClass(this.paramClass, object);
            try {
                return (C) instanceClass.getConstructor(paramTypeClass).newInstance(object);
            }
            catch (NoSuchMethodException e) {
                // When no matching constructor exists, the object is returned as it is if it is
                // already an instance of the target class; otherwise the lookup failure is thrown
                // on.
                if (instanceClass.isAssignableFrom(object.getClass())) {
                    return (C) object;
                }
                throw e;
            }
        }

        private static Class<?> loadClass(String className, Object object) throws Exception {
            try {
                return (className != null) ? Class.forName(className) : String.class;
            }
            catch (ClassNotFoundException e) {
                // object is non-null here because translate returns earlier for null. An object
                // whose class reports a null class loader can't be retried, so the original
                // exception is rethrown.
                if (object.getClass().getClassLoader() != null) {
                    return object.getClass().getClassLoader().loadClass(className);
                }
                throw e;
            }
        }

        @Override
        public int hashCode() {
            // Covers className, paramClass and prepared rather than key and parent; the key takes
            // part only through prepared.
            return IBusUtils.hashCode(this.className, this.paramClass, this.prepared);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            ContextValueIdentifier other = (ContextValueIdentifier) obj;
            return IBusUtils.equal(this.className, other.className) && IBusUtils.equal(this.paramClass, other.paramClass) &&
                    IBusUtils.equal(this.prepared, other.prepared);
        }

        @Override
        public String toString() {
            return new StringBuilder("key=").append(this.prepared).append(", class=").append(this.className).toString();
        }
    }
}
