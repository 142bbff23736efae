package com.ixravio.careaware.ibus.container.agent.transaction;

import com.ixravio.careaware.ibus.connection.IBusConnection;
import com.ixravio.careaware.ibus.connection.request.ClientTransaction;
import com.ixravio.careaware.ibus.connection.request.IBusClientFactory;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectValue;

/**
 * Used to ask for a particular container agent to be restarted.
 */
public class RestartAgentTransaction extends ClientTransaction<String> {

    /**
     * No payload is passed. The String result is the reply's newAgentId, because the agent comes
     * back under a new identifier.
     */
    public RestartAgentTransaction(IBusConnection connection, IBusClientFactory factory, String agentName) {
        super(connection, factory);

        target(agentName);
    }

    /** Empty payload sent with this request */
    public static class Request {}

    /** When an agent is restarted, this returns the new Agent ID */
    public static class Reply {
        @InjectValue
        String newAgentId;
    }
}
