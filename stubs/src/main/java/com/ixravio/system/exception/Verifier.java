// Stand-in for the maker's com.ixravio.system library (argument checks).
package com.ixravio.system.exception;

/**
 * Argument checks.
 */
public final class Verifier {
    private Verifier() {
    }

    /** @throws IllegalArgumentException when the value is negative */
    public static void verifyNotNegative(long value) {
        if (value < 0) {
            throw new IllegalArgumentException("Value must not be negative: " + value);
        }
    }
}
