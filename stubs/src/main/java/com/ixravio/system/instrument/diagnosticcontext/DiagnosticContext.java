// Stand-in for the maker's com.ixravio.system.instrument library (diagnostic context, error reporting, timers).
package com.ixravio.system.instrument.diagnosticcontext;

/**
 * A value attached to the current thread while measurements run.
 */
public interface DiagnosticContext {
}
