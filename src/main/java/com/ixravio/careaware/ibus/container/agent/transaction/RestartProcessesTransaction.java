package com.ixravio.careaware.ibus.container.agent.transaction;

import com.ixravio.careaware.ibus.connection.IBusConnection;
import com.ixravio.careaware.ibus.connection.request.ClientTransaction;
import com.ixravio.careaware.ibus.connection.request.IBusClientFactory;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectValue;

import java.util.Collection;

/**
 * Used to ask for a number of containers running in a target container agent to be restarted.
 */
public class RestartProcessesTransaction extends ClientTransaction<Void> {
    /**
     * The names collection is passed as the payload as given, with no check for null or empty.
     * target(agentName) chooses the one agent.
     */
    public RestartProcessesTransaction(IBusConnection connection, IBusClientFactory factory, Collection<String> requestPayload, String agentName) {
        super(connection, factory, requestPayload);

        target(agentName);
    }

    /** Payload for this request */
    public static class Request {
        /** The target containers to perform the action on */
        @InjectValue
        Collection<String> containerNames;
    }

    /** Response payload for this request */
    public static class Reply {}
}
