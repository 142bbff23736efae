// Stand-in for the maker's com.ixravio.system.instrument library (diagnostic context, error reporting, timers).
package com.ixravio.system.instrument.logging;

/**
 * Reports errors of one class.
 */
public interface ErrorReporter {
    void report(String key, Throwable t, Object... args);
}
