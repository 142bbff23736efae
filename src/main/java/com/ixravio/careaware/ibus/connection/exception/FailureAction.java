/*
 * FailureAction models what to do after a failure while processing a message as a small family of
 * types: redeliver, reject, discard, or forward to a channel with a transaction. Instances come
 * only from the static factories, because every constructor is private. Equality goes by concrete
 * class, so any two redeliver() results are equal. ForwardAction also compares its channel and
 * transaction.
 */
package com.ixravio.careaware.ibus.connection.exception;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.io.Serializable;

/**
 * Defines the action to take when an exception occurs while processing a message.
 *
 */
public class FailureAction implements Serializable {
    private static final long serialVersionUID = -2391219145504715486L;
    private static final I18N I18N = I18NFactory.createI18N(FailureAction.class);

    /**
     * Returns null rather than an instance, so callers must null-check the result before calling
     * equals or getClass on it.
     */
    public static FailureAction defaultAction() {
        return null;
    }

    public static RedeliverAction redeliver() {
        return new RedeliverAction();
    }

    public static RejectAction reject() {
        return new RejectAction();
    }

    public static DiscardAction discard() {
        return new DiscardAction();
    }

    public static ForwardAction forward(String channel, String transaction) {
        return new ForwardAction(channel, transaction);
    }

    /**
     * A private constructor means only the nested types in this file can extend the class.
     */
    private FailureAction() {
    }

    @Override
    public boolean equals(Object obj) {
        // Class-based equality makes two separate reject() results equal, while redeliver() and
        // reject() stay unequal; hashCode uses the class as well to stay consistent.
        return this == obj || (obj != null && this.getClass() == obj.getClass());
    }

    @Override
    public int hashCode() {
        return this.getClass().hashCode();
    }

    public static class RedeliverAction extends FailureAction {
        private static final long serialVersionUID = 7181668521299365757L;
        private RedeliverAction() {
        }
    }

    public static class RejectAction extends FailureAction {
        private static final long serialVersionUID = 3137446017314110360L;
        private RejectAction() {
        }
    }

    public static class DiscardAction extends FailureAction {
        private static final long serialVersionUID = -460524648724820804L;
        private DiscardAction() {
        }
    }

    public static class ForwardAction extends FailureAction {
        private static final long serialVersionUID = 4484481418105077911L;
        private final String channel;
        private final String transaction;

        private ForwardAction(String channel, String transaction) {
            // The channel must be non-empty, but the transaction is only checked for null, so
            // forward("c", "") is accepted.
            if (IBusUtils.isEmpty(channel)) {
                throw new IllegalArgumentException(I18N.translate("error.emptyChannel", "Channel cannot be empty"));
            }
            if (transaction == null) {
                throw new IllegalArgumentException(I18N.translate("error.emptyTransaction", "Transaction cannot be empty"));
            }
            this.channel = channel;
            this.transaction = transaction;
        }

        /**
         * @return the channel to forward to
         */
        public String getChannel() {
            return channel;
        }

        /**
         * @return the transaction to forward to the specified channel
         */
        public String getTransaction() {
            return transaction;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // Using getClass rather than instanceof keeps equals symmetric with the base class
            // rule.
            if (obj == null || this.getClass() != obj.getClass()) {
                return false;
            }
            return IBusUtils.equal(this.channel, ((ForwardAction)obj).channel) && IBusUtils.equal(this.transaction, ((ForwardAction)obj).transaction);
        }

        @Override
        public int hashCode() {
            // The hash combines both fields, so equal forwards always hash alike.
            return IBusUtils.hashCode(this.channel, this.transaction);
        }
    }
}
