package com.ixravio.careaware.ibus.dns;

import com.ixravio.careaware.ibus.core.IBusUtils;

/**
 * Represents an DNS SRV record.
 */
public class SrvConnectionRecord {

    /**
     * All fields are final, so an instance cannot change after construction.
     */
    private final String host;
    private final int port;
    private final int weight;
    private final int priority;

    /**
     * Basic constructor with just the host and port
     *
     * @param host
     *            <String> The SRV host
     * @param port
     *            <int> The SRV port
     */
    public SrvConnectionRecord(final String host, final int port) {
        // Weight and priority default to 0. Under SRV_RECORD_COMPARATOR, priority 0 sorts ahead of
        // any positive priority.
        this(host, port, 0, 0);
    }

    /**
     * Full constructor
     *
     * @param host
     *            <String> The SRV host
     * @param port
     *            <int> The SRV port
     * @param weight
     *            <int> The SRV weight
     * @param priority
     *            <int> The SRV priority
     */
    public SrvConnectionRecord(final String host, final int port, final int weight, final int priority) {
        this.host = host;
        this.port = port;
        this.weight = weight;
        this.priority = priority;
    }

    /**
     * Get the host for these connection details
     *
     * @return The host
     */
    public String getHost() {
        return host;
    }

    /**
     * Get the port for these connection details
     *
     * @return The port
     */
    public int getPort() {
        return port;
    }

    /**
     * Get the weight for these connection details
     *
     * @return The weight
     */
    public int getWeight() {
        return weight;
    }

    /**
     * Get the priority for these connection details
     *
     * @return The priority
     */
    public int getPriority() {
        return priority;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal records always hash alike.
        return IBusUtils.hashCode(host, port, priority, weight);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass() rather than instanceof: a subclass instance is never equal to a plain
        // SrvConnectionRecord.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final SrvConnectionRecord o = (SrvConnectionRecord) obj;
        return IBusUtils.equal(host, o.host) && port == o.port && priority == o.priority && weight == o.weight;
    }

    @Override
    public String toString() {
        return "SrvConnectionRecord[host=" + host + ", port=" + port + ", weight=" + weight + ", priority=" + priority + "]";
    }

}
