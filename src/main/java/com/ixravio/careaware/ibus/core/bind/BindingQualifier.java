package com.ixravio.careaware.ibus.core.bind;

/**
 * Qualifies an {@link ObjectLoader#get(Class, BindingQualifier)} request.
 */
public class BindingQualifier {
    Class<?> defaultBinding;
    String sharedInstance;

    /** @return this, with the class instantiated when nothing is bound to the requested type */
    public BindingQualifier defaultBinding(Class<?> type) {
        defaultBinding = type;
        return this;
    }

    /** @return this, sharing the result per value of the named scope binding */
    public BindingQualifier sharedInstance(String scopeName) {
        sharedInstance = scopeName;
        return this;
    }
}
