package com.ixravio.careaware.ibus.container.agent.transaction;

import com.ixravio.careaware.ibus.connection.IBusConnection;
import com.ixravio.careaware.ibus.connection.request.ClientTransaction;
import com.ixravio.careaware.ibus.connection.request.IBusClientFactory;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectValue;

/**
 * Used to command a particular container agent to generate a heap dump for one of its processes.
 */
public class GenerateHeapDumpTransaction extends ClientTransaction<Void> {
    /**
     * The single container name is passed as the request payload. target(agentName) sets which
     * agent receives it. Nothing here checks either argument.
     */
    public GenerateHeapDumpTransaction(IBusConnection connection, IBusClientFactory factory, String requestPayload, String agentName) {
        super(connection, factory, requestPayload);

        target(agentName);
    }

    /** Payload for this request */
    public static class Request {
        /** The target container to perform the action on */
        @InjectValue
        String containerName;
    }

    /** Response payload for this request */
    public static class Reply {}
}
