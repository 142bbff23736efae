/*
 * Pairs a transaction status with a payload as a mutable serializable bean, filled either through
 * the two-argument constructor or through the no-argument constructor and the setters.
 */
package com.ixravio.careaware.core.messages;

import java.io.Serializable;

/**
 * A service's reply: the transaction status and the reply payload.
 */
public class ServiceReplyMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private ServiceTransactionStatus status;
    private Object payload;

    /**
     * Leaves status and payload null until the setters run.
     */
    public ServiceReplyMessage() {
    }

    public ServiceReplyMessage(ServiceTransactionStatus status, Object payload) {
        this.status = status;
        this.payload = payload;
    }

    public ServiceTransactionStatus getStatus() {
        return status;
    }

    public void setStatus(ServiceTransactionStatus status) {
        this.status = status;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    /** @return the reply object, or null for an empty reply */
    public Object getReply() {
        // Unlike getPayload, hides the EmptyPayload marker: a reply holding new EmptyPayload()
        // gives null here but the marker object from getPayload.
        return payload instanceof EmptyPayload ? null : payload;
    }

    @Override
    public String toString() {
        return "ServiceReplyMessage[status=" + status + ", payload=" + payload + "]";
    }
}
