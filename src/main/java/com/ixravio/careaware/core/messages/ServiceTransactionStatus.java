/*
 * Records a transaction outcome as an immutable serializable value of status, detail text and
 * error code, with equality and hashing over all three fields.
 */
package com.ixravio.careaware.core.messages;

import com.ixravio.careaware.ibus.core.IBusUtils;

import java.io.Serializable;

/**
 * Outcome of a service transaction: status 0 is success, any other value an error.
 */
public class ServiceTransactionStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    private short status;
    private String detail;
    /**
     * Kept as int while CareAwareException codes are long; the binding widens it when it raises a
     * failure.
     */
    private int errorCode;

    public ServiceTransactionStatus(short status, String detail, int errorCode) {
        this.status = status;
        this.detail = detail;
        this.errorCode = errorCode;
    }

    public short getStatus() {
        return status;
    }

    public String getDetail() {
        return detail;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ServiceTransactionStatus)) {
            return false;
        }
        ServiceTransactionStatus other = (ServiceTransactionStatus) o;
        // All three fields must match; hashCode draws on the same three, so equal statuses hash
        // alike.
        return status == other.status && errorCode == other.errorCode && IBusUtils.equal(detail, other.detail);
    }

    @Override
    public int hashCode() {
        return IBusUtils.hashCode(status, detail, errorCode);
    }

    @Override
    public String toString() {
        return "ServiceTransactionStatus[status=" + status + ", detail=" + detail + ", errorCode=" + errorCode + "]";
    }
}
