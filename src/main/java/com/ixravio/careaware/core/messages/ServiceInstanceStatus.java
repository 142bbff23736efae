/*
 * Holds one service instance's answer to a status request as a serializable value: the request ID
 * it answers, where the instance runs, its start time and memory figures, plus free-form details,
 * all set once in the constructor.
 */
package com.ixravio.careaware.core.messages;

import com.ixravio.icommand.ContextData;

import java.io.Serializable;

/**
 * One service instance's answer to a {@link ServiceStatusRequest}.
 */
public class ServiceInstanceStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    private String requestID;
    private String containerName;
    private String serviceType;
    private String serviceNum;
    private String serviceInstanceID;
    private long startMillis;
    private long usedMemory;
    private long maxMemory;
    private String hostName;
    private ContextData details;

    /**
     * Takes all ten fields in one call and stores them as given, with no checks, so null strings
     * and null details are kept.
     */
    public ServiceInstanceStatus(String requestID, String containerName, String serviceType, String serviceNum,
            String serviceInstanceID, long startMillis, long usedMemory, long maxMemory, String hostName,
            ContextData details) {
        this.requestID = requestID;
        this.containerName = containerName;
        this.serviceType = serviceType;
        this.serviceNum = serviceNum;
        this.serviceInstanceID = serviceInstanceID;
        this.startMillis = startMillis;
        this.usedMemory = usedMemory;
        this.maxMemory = maxMemory;
        this.hostName = hostName;
        this.details = details;
    }

    public String getServiceInstanceID() {
        return serviceInstanceID;
    }

    public ContextData getDetails() {
        return details;
    }
}
