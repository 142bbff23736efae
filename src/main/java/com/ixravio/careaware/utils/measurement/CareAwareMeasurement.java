/*
 * Starts and stops timing measurements tagged with a caller-supplied key, picking one of two
 * backends by the simple class name of the active measurement factory. startMeasurement returns an
 * object whose stop() must be called later. For the RTMS backend, a string diagnostic context is
 * put under CA_MEASUREMENT_KEY around both the start and the stop call, so the backend sees the
 * caller's key at each end. When timers are off, callers get one shared instance that records
 * nothing. Backend errors are caught and logged rather than passed to callers.
 */
package com.ixravio.careaware.utils.measurement;

import com.ixravio.careaware.utils.i18n.I18NUtilities;
import com.ixravio.system.instrument.diagnosticcontext.DiagnosticContextManager;
import com.ixravio.system.instrument.diagnosticcontext.StringDiagnosticContext;
import com.ixravio.system.instrument.logging.ErrorReporter;
import com.ixravio.system.instrument.logging.ErrorReporterManager;
import com.ixravio.system.instrument.measurement.Measurement;
import com.ixravio.system.instrument.measurement.MeasurementFactory;
import com.ixravio.system.instrument.measurement.Measurements;

/**
 * Utility class to standardize the keys passed to picasso/rtms, using a diagnostic context
 * to isolate the measurement.
 */
@Deprecated
public class CareAwareMeasurement
{
    private static final ErrorReporter ERROR = ErrorReporterManager.getManager().getErrorReporter(CareAwareMeasurement.class);

    private static final String CA_MEASUREMENT_KEY = "CareAwareMeasureKey";
    /**
     * Shared result for disabled timers; its measurement stays null, so stop() on it does nothing.
     */
    private static final CareAwareMeasurement NO_OP_MEASUREMENT = new CareAwareMeasurement();

    /**
     * At most one of these flags is true; if neither holds, startMeasurement returns an instance
     * with a null measurement and stop() skips it.
     */
    public static final boolean isPicasso = MeasurementFactory.getInstance().getClass().getSimpleName().equals("PicassoMeasurementFactory");
    public static final boolean isRTMS = MeasurementFactory.getInstance().getClass().getSimpleName().equals("MeasurementFactoryImpl");

    public static final String DISABLE_TIMERS_PROP = "ibus.measurement.rtms.disable";
    /**
     * Timers are off unless the property is exactly "FALSE" in any case: an unset property gives
     * null, which is not "FALSE", so disableTimers is true.
     */
    static boolean disableTimers = !("FALSE".equalsIgnoreCase(System.getProperty(DISABLE_TIMERS_PROP)));
    
    private Measurement measurement;
    private StringDiagnosticContext context;
    
    public static boolean isEnabled(){
    	return !disableTimers;
    }
    
    private CareAwareMeasurement()
    {
    }

    public static CareAwareMeasurement startMeasurement(String careAwareKey)
    {
    	if(disableTimers){
    		return NO_OP_MEASUREMENT;
    	}
        // A fresh instance per call, because the RTMS path stores its own context for use again in
        // stop().
        CareAwareMeasurement measure = new CareAwareMeasurement();
        try
        {
            if(isPicasso){
                // Picasso measurement doesn't require context
                measure.measurement = Measurements.startMeasurement(careAwareKey);
            }
            else if(isRTMS){
                // RTMS requires a "context"
                measure.context = new StringDiagnosticContext(CA_MEASUREMENT_KEY + "=" + careAwareKey);
                // The context must be in place while the measurement starts, and is removed
                // straight after so the key is present only around the start call.
                DiagnosticContextManager.getManager().put(CA_MEASUREMENT_KEY, measure.context);
                
                // Under RTMS the measurement name is fixed; the caller's key travels only in the
                // context built above.
                measure.measurement = Measurements.startMeasurement("com.ixravio.careaware.measurement");
                
                DiagnosticContextManager.getManager().remove(CA_MEASUREMENT_KEY);
            }
            
        }
        catch(Throwable t)
        {
            I18NUtilities.errorI18N("Error caught starting timer measurement.", ERROR, null, t);
        }
        // Returned even after an error, in which case measurement may be null and stop() does
        // nothing.
        return measure;
    }

    public void stop()
    {
        try
        {
        	// Null here covers the no-op instance, an unknown backend and a failed start.
        	if(measurement!=null){
	            if(isPicasso){
	                measurement.stop();
                }
	            else if(isRTMS){
	                // must wrap the stop in a diagnostic context
	                DiagnosticContextManager.getManager().put(CA_MEASUREMENT_KEY, context);
	                measurement.stop();
	                DiagnosticContextManager.getManager().remove(CA_MEASUREMENT_KEY);
	            }
        	}
        }
        catch(Throwable t)
        {
            I18NUtilities.errorI18N("Error caught stopping timer measurement.", ERROR, null, t);
        }
    }

    public static void shutdown()
    {
        try
        {
            if (isPicasso)
            {
                // Loads and initializes the controller through the measurement library's class
                // loader.
                Class<?> cl = Class.forName("com.ixravio.system.instrument.picasso.PicassoController", true, Measurement.class.getClassLoader());
                // shutdown is looked up with no parameters; the Class object passed as target is
                // ignored by reflection if the method is static.
                cl.getDeclaredMethod("shutdown").invoke(cl);
            }
        }
        catch (Throwable t)
        {
            // shutdown failures are ignored
        }
    }
}
