// Stand-in for the maker's com.ixravio.system.instrument library (diagnostic context, error reporting, timers).
package com.ixravio.system.instrument.measurement;

/**
 * A running timer.
 */
public interface Measurement {
    void stop();
}
