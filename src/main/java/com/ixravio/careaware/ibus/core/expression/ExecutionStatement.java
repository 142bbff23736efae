package com.ixravio.careaware.ibus.core.expression;

/**
 * An action run against a source.
 *
 * @param <S> source type
 */
@FunctionalInterface
public interface ExecutionStatement<S> {

    /**
     * @param source source the statement acts on
     */
    void execute(S source);
}
