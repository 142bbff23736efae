// Stand-in for the maker's com.ixravio.system.instrument library (diagnostic context, error reporting, timers).
package com.ixravio.system.instrument.measurement.rtms4;

import com.ixravio.system.instrument.diagnosticcontext.DiagnosticContextManager;
import com.ixravio.system.instrument.measurement.Measurement;
import com.ixravio.system.instrument.measurement.MeasurementFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * RTMS back end: each stopped timer is logged (logger "com.ixravio.system.instrument.measurement",
 * INFO) with the parameters name, the thread's diagnostic contexts at start, and the elapsed
 * milliseconds (Long).
 */
public class MeasurementFactoryImpl extends MeasurementFactory {
    private static final Logger LOG = Logger.getLogger("com.ixravio.system.instrument.measurement");

    @Override
    protected Measurement start(String name) {
        final String contexts = DiagnosticContextManager.getManager().getContexts().values().toString();
        final long start = System.nanoTime();
        return () -> LOG.log(Level.INFO, "Measurement {0} {1}: {2} ms",
                new Object[]{name, contexts, (System.nanoTime() - start) / 1_000_000L});
    }
}
