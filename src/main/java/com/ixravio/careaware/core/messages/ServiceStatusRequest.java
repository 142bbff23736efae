/*
 * Carries the ID that ties each instance's answer to this request and the channel those answers go
 * to, as an immutable serializable pair set once by the constructor.
 */
package com.ixravio.careaware.core.messages;

import java.io.Serializable;

/**
 * Asks service instances for their status, answered on the response channel.
 */
public class ServiceStatusRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private String requestID;
    private String responseChannel;

    public ServiceStatusRequest(String requestID, String responseChannel) {
        this.requestID = requestID;
        this.responseChannel = responseChannel;
    }

    public String getRequestID() {
        return requestID;
    }

    public String getResponseChannel() {
        return responseChannel;
    }
}
