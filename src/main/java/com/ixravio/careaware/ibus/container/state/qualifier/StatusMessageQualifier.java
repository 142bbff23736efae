package com.ixravio.careaware.ibus.container.state.qualifier;

import com.ixravio.careaware.ibus.container.state.StatusMessage;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.expression.AbstractQualifier;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

/**
 * An implementation of {@link Qualifier} that identifies {@link StatusMessage status messages}.
 * 
 */
public class StatusMessageQualifier extends AbstractQualifier<StatusMessage> {

    /**
     * Either null or filled by message or addMessage. When null or empty, apply accepts every
     * non-null status message.
     */
    private Set<String> messages;

    /**
     * @return the service status messages qualified by this qualifier
     */
    public Set<String> getMessages() {
        return IBusUtils.unmodifiable(messages);
    }

    /**
     * Configure the service status messages qualified by this qualifier.
     * 
     * @param messages
     *            the service status messages
     * @return this qualifier
     */
    public StatusMessageQualifier message(final String... messages) {
        return message(Arrays.asList(messages));
    }

    /**
     * Configure the service status messages qualified by this qualifier.
     * 
     * @param messages
     *            the service status messages
     * @return this qualifier
     */
    public StatusMessageQualifier message(final Collection<String> messages) {
        // Replaces any earlier messages rather than merging with them; use addMessage to extend
        // the set.
        this.messages = IBusUtils.copySetOrNullIfEmpty(messages);
        return this;
    }

    /**
     * Configure the service status messages qualified by this qualifier by adding to the existing set.
     * 
     * @param messages
     *            the service status messages to add
     * @return this qualifier
     */
    public StatusMessageQualifier addMessage(final String... messages) {
        return addMessage(Arrays.asList(messages));
    }

    /**
     * Configure the service status messages qualified by this qualifier by adding to the existing set.
     * 
     * @param messages
     *            the service status messages to add
     * @return this qualifier
     */
    public StatusMessageQualifier addMessage(final Collection<String> messages) {
        // The first add goes through message. Later adds grow the stored set in place, and a null
        // collection is ignored.
        if (this.messages == null) {
            return message(messages);
        }

        if (messages != null) {
            this.messages.addAll(messages);
        }

        return this;
    }

    /**
     * A null status message never matches. Otherwise its text must equal one of the configured
     * messages exactly, since Set.contains compares with equals.
     */
    @Override
    public boolean apply(final StatusMessage statusMessage) {
        if (statusMessage == null) {
            return false;
        }
        if (!IBusUtils.isEmpty(messages) && !messages.contains(statusMessage.getMessage())) {
            return false;
        }
        return true;
    }

    @Override
    public StatusMessageQualifier copy() {
        return new StatusMessageQualifier().message(messages);
    }

    @Override
    public String toString() {
        return "StatusMessageQualifier [messages=" + messages + "]";
    }

    /**
     * hashCode, equals, copy and toString all use the messages set. Any new field must be added to
     * all four.
     */
    @Override
    public int hashCode() {
        return IBusUtils.hashCode(new Object[] { messages });
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if ((object == null) || (getClass() != object.getClass())) {
            return false;
        }

        StatusMessageQualifier o = (StatusMessageQualifier) object;

        return IBusUtils.equal(messages, o.messages);
    }

}
