// Stand-in for the maker's com.ixravio.system.enterprise.data library (SRV structured data and its binary encoding).
package com.ixravio.system.enterprise.data;

/**
 * Binary encodings of {@link Instance}s.
 */
public enum Encoding {
    /** Self-describing tagged binary form, see {@link DecoderFactory}. */
    SRV_3
}
