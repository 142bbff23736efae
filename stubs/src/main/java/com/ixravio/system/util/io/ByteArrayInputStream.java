// Stand-in for the maker's com.ixravio.system library (byte stream).
package com.ixravio.system.util.io;

/**
 * An input stream over a byte array.
 */
public class ByteArrayInputStream extends java.io.ByteArrayInputStream {
    public ByteArrayInputStream(byte[] data) {
        super(data);
    }
}
