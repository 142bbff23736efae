package com.ixravio.careaware.ibus.core.schema.nob;

import com.ixravio.careaware.ibus.core.TypedKey;
import com.ixravio.careaware.ibus.core.schema.ValueType;

/**
 * A nob that takes child nobs.
 */
public interface NobParent {

    /**
     * @return a new child without value nor children
     */
    Nob addLabel(String display);

    /**
     * @return a new child without value, itself a {@link NobParent}
     */
    Nob addGroup(String display);

    /**
     * @param key key of the value in the parent map, null for a value left out of the output
     * @return a new value child: a {@link ListNob}, {@link ContextMapNob}, {@link ComparableNob}
     *         or plain {@link ValueNob} depending on the type
     */
    ValueNob<?> addGenericValue(ValueType type, String display, TypedKey<?> key);
}
