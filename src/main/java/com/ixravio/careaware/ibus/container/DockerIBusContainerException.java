package com.ixravio.careaware.ibus.container;

/**
 * Thrown when a condition that prevents the iBus container from successfully initializing exists
 */
public class DockerIBusContainerException extends RuntimeException {
    private static final long serialVersionUID = 95459607290647884L;

    /**
     * Wraps a lower-level cause; start() uses this for binding and instantiation failures.
     */
    public DockerIBusContainerException(Exception e) {
        super(e);
    }

    public DockerIBusContainerException(String string) {
        super(string);
    }

    public DockerIBusContainerException(String msg, Exception e) {
        super(msg, e);
    }
}
