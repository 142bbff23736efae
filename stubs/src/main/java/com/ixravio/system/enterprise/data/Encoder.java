// Stand-in for the maker's com.ixravio.system.enterprise.data library (SRV structured data and its binary encoding).
package com.ixravio.system.enterprise.data;

import java.io.IOException;

/**
 * Writes {@link Instance}s to a stream.
 */
public interface Encoder {
    void writeInstance(Instance instance) throws IOException;
}
