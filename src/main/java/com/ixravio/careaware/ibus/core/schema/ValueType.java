package com.ixravio.careaware.ibus.core.schema;

import com.ixravio.careaware.ibus.core.ContextMap;
import com.ixravio.careaware.ibus.core.expression.Expression;

import java.util.List;

/**
 * The types a schema value can take.
 */
public enum ValueType {
    STRING(String.class),
    BOOLEAN(Boolean.class),
    SHORT(Short.class),
    INTEGER(Integer.class),
    LONG(Long.class),
    FLOAT(Float.class),
    DOUBLE(Double.class),
    BYTE_ARRAY(byte[].class),
    LIST(List.class),
    MAP(ContextMap.class);

    private final Class<?> type;

    ValueType(Class<?> type) {
        this.type = type;
    }

    /**
     * @return true for the scalar types with a natural order
     */
    public boolean isComparable() {
        return Comparable.class.isAssignableFrom(this.type);
    }

    /**
     * @param c a value class
     * @return the type whose class is or is a super type of the given class, null if none
     */
    public static ValueType getTypeByClass(Class<?> c) {
        for (ValueType valueType : values()) {
            if (valueType.type == c) {
                return valueType;
            }
        }
        for (ValueType valueType : values()) {
            if (c != null && valueType.type.isAssignableFrom(c)) {
                return valueType;
            }
        }
        return null;
    }

    /**
     * Converts a value to this type; scalars are parsed from their text.
     *
     * @return the converted value, null for null
     * @throws IllegalArgumentException if the value cannot be converted
     */
    public Object convert(Object value) {
        if (value == null || this.type.isInstance(value)) {
            return value;
        }
        String text = value.toString();
        switch (this) {
            case STRING:
                return text;
            case BOOLEAN:
                return Boolean.valueOf(text);
            case SHORT:
                return Short.valueOf(text);
            case INTEGER:
                return Integer.valueOf(text);
            case LONG:
                return Long.valueOf(text);
            case FLOAT:
                return Float.valueOf(text);
            case DOUBLE:
                return Double.valueOf(text);
            default:
                throw new IllegalArgumentException(value.getClass().getName() + " is not a " + this);
        }
    }

    /**
     * @param input expression of a value
     * @return expression of the value converted to this type (see {@link #convert(Object)})
     */
    public <S> Expression<S, ?> converter(Expression<S, ?> input) {
        return s -> convert(input.evaluate(s));
    }
}
