package com.ixravio.careaware.ibus.core.expression;

/**
 * A qualifier selecting the objects of a store.
 *
 * @param <O> type of the stored objects
 */
public abstract class ObjectQualifier<O> extends AbstractQualifier<O> {
}
