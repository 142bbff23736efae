package com.ixravio.careaware.service;

/**
 * A handler method, taking (request, ServiceTransactionStatus), for the transaction of the same name.
 */
public class ServiceHandlerInfo {
    private final String methodName;
    private final Class<?> requestClass;

    public ServiceHandlerInfo(String methodName, Class<?> requestClass) {
        this.methodName = methodName;
        this.requestClass = requestClass;
    }

    public String getMethodName() {
        return methodName;
    }

    public Class<?> getRequestClass() {
        return requestClass;
    }
}
