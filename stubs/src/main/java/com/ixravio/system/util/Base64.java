// Stand-in for the maker's com.ixravio.system library (Base64 coding).
package com.ixravio.system.util;

/**
 * Standard Base64 coding of bytes.
 */
public final class Base64 {
    private Base64() {
    }

    @Deprecated
    public static byte[] encodeData(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    public static byte[] decodeData(byte[] data) {
        return java.util.Base64.getDecoder().decode(data);
    }
}
