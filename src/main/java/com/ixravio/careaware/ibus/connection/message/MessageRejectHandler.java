/*
 * Defines the callback that receives a rejected message together with a RejectDetails value giving
 * the reason, which is one of three RejectReason constants. RejectDetails is a small immutable
 * holder whose equality and hash code depend only on that reason.
 */
package com.ixravio.careaware.ibus.connection.message;

import com.ixravio.careaware.ibus.core.IBusUtils;

public interface MessageRejectHandler
{
    public void onReject(IBusMessage message, RejectDetails details) throws Exception;

    /**
     * Data structure passed into the reject handler
     */
    public class RejectDetails
    {
        private final RejectReason reason;

        public RejectDetails(RejectReason reason)
        {
            this.reason = reason;
        }

        /**
         * @return Reason property
         */
        public RejectReason getReason()
        {
            return reason;
        }

        @Override
        public String toString()
        {
            return "RejectDetails[reason=" + this.reason + "]";
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj == this) {
                return true;
            }
            else if (obj == null || obj.getClass() != this.getClass()) {
                return false;
            }
            else {
                return IBusUtils.equal(this.reason, ((RejectDetails) obj).reason);
            }
        }

        @Override
        public int hashCode()
        {
            return IBusUtils.hashCode(this.reason);
        }
    }

    /**
     * Describes the reason for the message reject.
     */
    public enum RejectReason
    {
        MAX_REDELIVERIES,
        MAX_REDELIVERY_TME,
        REJECT_FAILURE_ACTION;
    }
}
