// Stand-in for the maker's com.ixravio.system.instrument library (diagnostic context, error reporting, timers).
package com.ixravio.system.instrument.measurement;

/**
 * Starts timers on the configured back end.
 */
public final class Measurements {
    private Measurements() {
    }

    public static Measurement startMeasurement(String name) {
        return MeasurementFactory.getInstance().start(name);
    }
}
