// Stand-in for the maker's com.ixravio.edc framework client library (bus service status and SRV translators).
package com.ixravio.edc.framework.client.service;

/**
 * Status of a bus service reply: status code (0 = success), detail, error code and payload class name.
 */
public class BusServiceStatus {
    private short status;
    private String detail;
    private int errorCode;
    private String payloadClass;

    public BusServiceStatus(short status, String detail, int errorCode) {
        this.status = status;
        this.detail = detail;
        this.errorCode = errorCode;
    }

    public short getStatus() {
        return status;
    }

    public void setStatus(short status) {
        this.status = status;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getPayloadClass() {
        return payloadClass;
    }

    public void setPayloadClass(String payloadClass) {
        this.payloadClass = payloadClass;
    }
}
