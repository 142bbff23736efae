package com.ixravio.careaware.ibus.core.expression;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A value computed from a source.
 *
 * @param <S> source type
 * @param <V> value type
 */
@FunctionalInterface
public interface Expression<S, V> {

    /**
     * @param source source to evaluate against
     * @return the value
     */
    V evaluate(S source);

    /**
     * @return the value as text, null stays null
     */
    default Expression<S, String> asString() {
        return s -> {
            V value = evaluate(s);
            return value == null ? null : String.valueOf(value);
        };
    }

    /**
     * @return the value if it is a list, else null
     */
    default Expression<S, List<?>> asList() {
        return s -> {
            V value = evaluate(s);
            return value instanceof List ? (List<?>) value : null;
        };
    }

    /**
     * @return the size of a collection value, else null
     */
    default Expression<S, Integer> size() {
        return s -> {
            V value = evaluate(s);
            return value instanceof Collection ? Integer.valueOf(((Collection<?>) value).size()) : null;
        };
    }

    /**
     * @param regex pattern the whole text must match
     * @return true if the value matches; null or errors give false
     */
    default BooleanExpression<S> isMatch(String regex) {
        final Pattern pattern = Pattern.compile(regex);
        return s -> {
            try {
                V value = evaluate(s);
                return value != null && pattern.matcher(String.valueOf(value)).matches();
            } catch (RuntimeException e) {
                return false;
            }
        };
    }

    /**
     * @return true if the values differ
     */
    default BooleanExpression<S> notEqual(Expression<S, ?> other) {
        return Expressions.booleanOperator(this, Operator.NOT_EQUAL, other);
    }

    /**
     * @return true if the value is null or an empty map, collection or text
     */
    default BooleanExpression<S> isEmpty() {
        return s -> {
            Object value = evaluate(s);
            if (value instanceof Map) {
                return ((Map<?, ?>) value).isEmpty();
            } else if (value instanceof Collection) {
                return ((Collection<?>) value).isEmpty();
            }
            return value == null || "".equals(value);
        };
    }

    /**
     * @param next expression evaluated with this value as its source
     * @return the composed expression
     */
    default <R> Expression<S, R> andThen(Expression<? super V, R> next) {
        return s -> next.evaluate(evaluate(s));
    }
}
