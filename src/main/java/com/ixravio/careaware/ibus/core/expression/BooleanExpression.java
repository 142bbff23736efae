package com.ixravio.careaware.ibus.core.expression;

/**
 * An expression giving a truth value.
 *
 * @param <S> source type
 */
@FunctionalInterface
public interface BooleanExpression<S> extends Expression<S, Boolean> {

    /**
     * @return the opposite of this expression
     */
    default BooleanExpression<S> negate() {
        return s -> !Boolean.TRUE.equals(evaluate(s));
    }

    /**
     * @return true if the expression holds for the source
     */
    default boolean test(S source) {
        return Boolean.TRUE.equals(evaluate(source));
    }
}
