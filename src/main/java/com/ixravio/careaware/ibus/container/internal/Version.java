package com.ixravio.careaware.ibus.container.internal;

/**
 * Utility class to get Jar version.
 */
public class Version {
    /**
     * Both are compile-time constants, so callers compiled against them inline the values.
     */
    public static final String VERSION = "1.30.0";
    public static final String IMAGE_TAG = "1.30.0-20200108T014114Z";
}
