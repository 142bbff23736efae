package com.ixravio.careaware.core.messages;

import java.io.Serializable;

/**
 * The payload of a reply or request that carries no data.
 */
public class EmptyPayload implements Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean equals(Object o) {
        return o instanceof EmptyPayload;
    }

    @Override
    public int hashCode() {
        return EmptyPayload.class.hashCode();
    }
}
