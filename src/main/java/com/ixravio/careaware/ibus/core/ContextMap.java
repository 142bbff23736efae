package com.ixravio.careaware.ibus.core;

import java.util.LinkedHashMap;

/**
 * Named values in insertion order, as stored in tenant and schema attributes.
 */
public class ContextMap extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
