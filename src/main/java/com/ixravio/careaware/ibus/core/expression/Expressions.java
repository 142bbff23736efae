package com.ixravio.careaware.ibus.core.expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Factory of common expressions and statements.
 */
public final class Expressions {

    private static final BooleanExpression<?> ALWAYS_TRUE = s -> Boolean.TRUE;

    private Expressions() {
    }

    /**
     * @return an expression that always holds; equal only to itself
     */
    @SuppressWarnings("unchecked")
    public static <S> BooleanExpression<S> alwaysTrue() {
        return (BooleanExpression<S>) ALWAYS_TRUE;
    }

    /**
     * @return holds if every expression holds (an empty list holds)
     */
    public static <S> BooleanExpression<S> and(List<BooleanExpression<S>> expressions) {
        final List<BooleanExpression<S>> copy = new ArrayList<>(expressions);
        return s -> {
            for (BooleanExpression<S> expression : copy) {
                if (!expression.test(s)) {
                    return false;
                }
            }
            return true;
        };
    }

    /**
     * @return holds if any expression holds (an empty list holds)
     */
    public static <S> BooleanExpression<S> or(List<BooleanExpression<S>> expressions) {
        final List<BooleanExpression<S>> copy = new ArrayList<>(expressions);
        return s -> {
            for (BooleanExpression<S> expression : copy) {
                if (expression.test(s)) {
                    return true;
                }
            }
            return copy.isEmpty();
        };
    }

    /**
     * @return an expression ignoring its source and giving the value
     */
    public static <S, V> Expression<S, V> constant(V value) {
        return s -> value;
    }

    /**
     * @return compares the two values with the operator (see {@link Operator#compare}); an error gives false
     */
    public static <S> BooleanExpression<S> booleanOperator(Expression<S, ?> left, Operator operator,
            Expression<S, ?> right) {
        return s -> {
            try {
                return operator.compare(left.evaluate(s), right.evaluate(s));
            } catch (RuntimeException e) {
                return false;
            }
        };
    }

    /**
     * @return the start of an if / else-if chain
     */
    public static <S> WhenCondition<S> when(BooleanExpression<S> condition) {
        return new WhenCondition<>(Collections.emptyList(), condition);
    }

    /**
     * @return a statement running the statements in list order
     */
    public static <S> ExecutionStatement<S> composeStatements(List<? extends ExecutionStatement<S>> statements) {
        final List<ExecutionStatement<S>> copy = new ArrayList<>(statements);
        return s -> {
            for (ExecutionStatement<S> statement : copy) {
                statement.execute(s);
            }
        };
    }
}
