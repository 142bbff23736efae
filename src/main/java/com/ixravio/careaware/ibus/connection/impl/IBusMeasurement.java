/*
 * Times consumer operations, but only when timers are enabled and the installed MeasurementFactory
 * has one of two exact class names; in every other case start hands back a shared no-op instance.
 * For the first kind, start runs inside a one-principal Subject and briefly pushes diagnostic
 * contexts while the measurement begins. The instance keeps that subject and those contexts so
 * stop can re-create the same state. For the second kind, a shutdown hook is registered at class
 * load and measurements start and stop directly. Exceptions from either path are logged, never
 * rethrown.
 */
package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.bind.CustomLoader;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.tenant.TenantContext;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;
import com.ixravio.system.instrument.diagnosticcontext.DiagnosticContext;
import com.ixravio.system.instrument.diagnosticcontext.DiagnosticContextManager;
import com.ixravio.system.instrument.diagnosticcontext.StringDiagnosticContext;
import com.ixravio.system.instrument.measurement.Measurement;
import com.ixravio.system.instrument.measurement.MeasurementFactory;
import com.ixravio.system.instrument.measurement.Measurements;

import java.security.Principal;
import java.security.PrivilegedAction;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.auth.Subject;

/**
 * Utility class to generate a measurement for a consumer operation. CareAware iBus generates real time measurements when timers
 * are enabled and a supported {@code MeasurementFactory} is configured.
 */
public class IBusMeasurement {
  private static final I18N I18N = I18NFactory.createI18N(IBusMeasurement.class);

  public static final String DISABLE_TIMERS_PROP = "ibus.measurement.rtms.disable";
  /**
   * Timers stay disabled unless the property is exactly "false" in any case; an unset property
   * yields null, the comparison fails and the negation leaves this true. The field is not final,
   * so code in this package can change it.
   */
  static boolean disableTimers = !"FALSE".equalsIgnoreCase(System.getProperty(DISABLE_TIMERS_PROP));

  /**
   * Determines if CareAware iBus automatic timers are enabled. The timers are disabled unless the {@link #DISABLE_TIMERS_PROP}
   * is set to "false".
   */
  public static boolean isEnabled() {
    return !disableTimers;
  }

  /**
   * The factory class name is checked once at class load and must match exactly; a subclass or any
   * other factory falls through to the no-op path.
   */
  private static final boolean IS_RTMS = ((Object)MeasurementFactory.getInstance()).getClass().getName().equals(
      "com.ixravio.system.instrument.measurement.rtms4.MeasurementFactoryImpl");
  static final String CA_MEASUREMENT_KEY = "CareAwareMeasureKey";

  private static final boolean IS_PICASSO = ((Object)MeasurementFactory.getInstance()).getClass().getName()
      .equals("com.ixravio.system.instrument.picasso.PicassoMeasurementFactory");

  static {
    if(IS_PICASSO) {
      Runtime.getRuntime().addShutdownHook(IBusUtils.newThread(() -> {
        try {
          // The controller is loaded by name and its static shutdown method is called by
          // reflection; any failure is only traced so shutdown continues.
          Class<?> cl = CustomLoader.Advanced.getEyeOfProvidence().loadClass("com.ixravio.system.instrument.picasso.PicassoController");
          cl.getDeclaredMethod("shutdown").invoke(null);
        } catch(Exception e) {
          I18N.trace("Error shutting down picasso", e);
        }
      }, "Picasso shutdown hook"));
    }
  }

  /**
   * Its null measurement makes stop return at once.
   */
  private static final IBusMeasurement NO_OP_MEASUREMENT = new IBusMeasurement(null, null, null);

  final Measurement measurement;
  final Map<String, StringDiagnosticContext> contexts;
  final Subject subject;

  private IBusMeasurement(Measurement measurement, Subject subject, Map<String, StringDiagnosticContext> contexts) {
    this.measurement = measurement;
    this.subject = subject;
    this.contexts = contexts;
  }

  /**
   * Starts a real time timer measurement if possible.
   */
  public static IBusMeasurement start(ObjectLoader objectLoader, String name) {
    if(disableTimers) {
      return NO_OP_MEASUREMENT;
    }

    try {
      if(IS_RTMS) {
        final String env = objectLoader.getByName("baseEnvironment");
        final Subject subject = new Subject();
        // With baseEnvironment "prod" the principal name is "SYSTEM@prod"; a missing value gives
        // "SYSTEM@null".
        subject.getPrincipals().add((Principal)() -> "SYSTEM@" + env);

        return Subject.doAs(subject, (PrivilegedAction<IBusMeasurement>)() -> {
          // Start the measurement within the context of the "SYSTEM" subject
          LinkedHashMap<String, StringDiagnosticContext> contexts = new LinkedHashMap<>(3, 1.0f);
          // For example, name "CAREAWARE_SERVICE_METHOD_REQUEST.getOrders" becomes
          // "CareAwareMeasureKey=getOrders", and a null name becomes "CareAwareMeasureKey=null".
          contexts.put(CA_MEASUREMENT_KEY, new StringDiagnosticContext(CA_MEASUREMENT_KEY + "=" + String.valueOf(name).replace("CAREAWARE_SERVICE_METHOD_REQUEST.","")));
          String tenantKey = TenantContext.getKey();
          // Tenant contexts are added only when a tenant key is set; a missing short name is sent
          // as an empty string.
          if(tenantKey != null) {
            contexts.put("CareAwareTenantKey", new StringDiagnosticContext("CareAwareTenantKey=" + tenantKey));
            contexts.put("CareAwareTenantShortName", new StringDiagnosticContext("CareAwareTenantShortName=" + getTenantShortName()));
          }
          for(Map.Entry<String,StringDiagnosticContext> context : contexts.entrySet()) {
            DiagnosticContextManager.getManager().put(context.getKey(), (DiagnosticContext)context.getValue());
          }
          try {
            return new IBusMeasurement(Measurements.startMeasurement("com.ixravio.careaware.measurement"), subject, contexts);
          } finally {
            // Keys are removed in finally so the contexts never outlive this call on the thread,
            // even when starting throws; the map is still kept on the instance for stop.
            for(String key : contexts.keySet()) {
              DiagnosticContextManager.getManager().remove(key);
            }
          }
        });
      } else if(IS_PICASSO) {
        return new IBusMeasurement(Measurements.startMeasurement(name), null, null);
      }
    } catch(Exception e) {
      // On failure the caller still gets the no-op instance, so a later stop is harmless.
      I18N.error("error.start", "Error caught starting timer measurement={0}", e, name);
    }
    return NO_OP_MEASUREMENT;
  }

  /**
   * Stops the real time timer measurement
   */
  public void stop() {
    if(measurement == null) {
      return;
    }
    try {
      if(IS_RTMS) {
        // The subject and contexts captured at start are reapplied around stop so both ends are
        // recorded under the same identity; the lambda's return value is ignored.
        Subject.doAs(subject, (PrivilegedAction<IBusMeasurement>)() -> {
          for(Map.Entry<String,StringDiagnosticContext> context : contexts.entrySet()) {
            DiagnosticContextManager.getManager().put(context.getKey(), (DiagnosticContext)context.getValue());
          }
          try {
            measurement.stop();
          } finally {
            for(String key : contexts.keySet()) {
              DiagnosticContextManager.getManager().remove(key);
            }
          }
          return null;
        });
      } else if(IS_PICASSO) {
        measurement.stop();
      }
    } catch(Exception e) {
      I18N.error("error.stop", "Error caught stopping timer measurement={0}", e, measurement);
    }
  }

  private static String getTenantShortName() {
    String shortName = TenantContext.getShortName();
    return shortName != null ? shortName : "";
  }
}
