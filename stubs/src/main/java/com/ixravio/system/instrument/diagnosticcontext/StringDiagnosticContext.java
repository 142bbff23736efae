// Stand-in for the maker's com.ixravio.system.instrument library (diagnostic context, error reporting, timers).
package com.ixravio.system.instrument.diagnosticcontext;

/**
 * A diagnostic context holding a text such as "CareAwareMeasureKey=getPatient".
 */
public class StringDiagnosticContext implements DiagnosticContext {
    private final String value;

    public StringDiagnosticContext(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
