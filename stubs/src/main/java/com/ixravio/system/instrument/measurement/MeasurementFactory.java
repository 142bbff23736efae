// Stand-in for the maker's com.ixravio.system.instrument library (diagnostic context, error reporting, timers).
package com.ixravio.system.instrument.measurement;

import com.ixravio.system.instrument.measurement.rtms4.MeasurementFactoryImpl;

/**
 * The configured measurement back end: the RTMS stand-in {@link MeasurementFactoryImpl}.
 */
public abstract class MeasurementFactory {
    private static final MeasurementFactory INSTANCE = new MeasurementFactoryImpl();

    public static MeasurementFactory getInstance() {
        return INSTANCE;
    }

    /** Starts a timer of the given name. */
    protected abstract Measurement start(String name);
}
