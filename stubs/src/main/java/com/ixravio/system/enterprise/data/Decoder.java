// Stand-in for the maker's com.ixravio.system.enterprise.data library (SRV structured data and its binary encoding).
package com.ixravio.system.enterprise.data;

import java.io.IOException;

/**
 * Reads {@link Instance}s from a stream.
 */
public interface Decoder {
    /**
     * @return the next instance, or null at the end of the stream
     * @throws IOException if the data is not in the decoder's encoding
     */
    Instance readInstance() throws IOException;
}
