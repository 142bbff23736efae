package com.ixravio.careaware.ibus.container.agent.transaction;

import com.ixravio.careaware.ibus.connection.IBusConnection;
import com.ixravio.careaware.ibus.connection.request.ClientTransaction;
import com.ixravio.careaware.ibus.connection.request.IBusClientFactory;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectValue;

public class GetAgentLogsTransaction extends ClientTransaction<String> {
    /**
     * This default is applied in the constructor. Calling lines(null) replaces it with null.
     */
    public static final Integer DEFAULT_LINE_COUNT = 100;

    public GetAgentLogsTransaction(IBusConnection connection, IBusClientFactory factory, String agentName) {
        // No payload is passed to super. The payload comes from getRequestPayload(), which returns
        // the request field.
        super(connection, factory);
        // Field initializers run after super returns and before this line, so request is already
        // set. The default goes in first so lines() can override it.
        request.lines = DEFAULT_LINE_COUNT;
        target(agentName);
    }

    public static class Request {
        String agentId;
        Integer lines;

        public String getAgentId() {
            return agentId;
        }

        public Integer getLines() {
            return lines;
        }
    }

    public static class Reply {
        @InjectValue
        String logs;
    }

    private Request request = new Request();

    @Override
    protected Request getRequestPayload() {
        return request;
    }

    /**
     * Similar to the linux command tail the log file, this will return the last N lines of the logs.
     * Default is {@value #DEFAULT_LINE_COUNT}.
     * Add this as a filter on your request object.
     * @param lines the number of lines to return
     * @return the transaction for chaining
     */
    public GetAgentLogsTransaction lines(Integer lines) {
        request.lines = lines;
        return this;
    }

    /**
     * Sets the id of the agent whose logs are requested, as a filter on your request object.
     * @param agentId the id of the agent
     * @return the transaction for chaining
     */
    public GetAgentLogsTransaction withId(String agentId) {
        // agentId stays null unless withId is called. Each call overwrites the previous id.
        request.agentId = agentId;
        return this;
    }
}
