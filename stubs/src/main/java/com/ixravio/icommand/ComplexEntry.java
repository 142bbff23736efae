// Stand-in for the maker's com.ixravio.icommand library (configuration context data).
package com.ixravio.icommand;

import java.io.Serializable;

/**
 * Wrapper type of a complex value kept in a {@link ContextData}.
 */
public class ComplexEntry<T> implements Serializable {
    private static final long serialVersionUID = 1L;
}
