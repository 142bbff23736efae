package com.ixravio.careaware.ibus.core.bind;

import com.ixravio.careaware.ibus.core.IBusCheckpoint;
import com.ixravio.careaware.ibus.core.annotation.Probe;
import com.ixravio.careaware.ibus.core.annotation.ProbeName;
import com.ixravio.careaware.ibus.data.serialize.xstream.XStream131Serializer;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * Custom System Loader for timing or tracing operations
 */
/**
 * 
 * NORMAL implementation that enables XML serialization of method parameters and return values.
 * EXCLUDE_VALUES implementation that enables logging of object type/identification, but not state.
 * DISABLED is provided as a short-circuit optimization.
 * 
 */
public class HyperTracer extends CustomLoader {
  private static final I18N I18N = I18NFactory.createI18N(HyperTracer.class);
  private static final String PROPERTY_MEASUREMENT_CHECKPOINT = "ibus.probe.timer";

  /**
   * Installs a HyperTracer instance into the given ObjectLoader instance. Checkpoint creation is controlled by the
   * system property "ibus.probe.timer" (STANDARD to enable).
   * 
   * @param loader
   *          ObjectLoader instance to enable
   * @param hyperTracerSupport
   *          HyperTracer state (see above)
   */
  public static void enable(ObjectLoader loader, String hyperTracerSupport) {
    String checkpointSupport = System.getProperty(PROPERTY_MEASUREMENT_CHECKPOINT, "DISABLED");

    if (hyperTracerSupport == null) {
      hyperTracerSupport = "DISABLED";
    }
    // Matching ignores case, EXCLUDE_VALUES also turns tracing on, and any other value, including
    // null, leaves tracing off.
    boolean tracingEnabled = "NORMAL".equalsIgnoreCase(hyperTracerSupport) || "EXCLUDE_VALUES".equalsIgnoreCase(hyperTracerSupport);
    boolean tracingExcludeValues = "EXCLUDE_VALUES".equalsIgnoreCase(hyperTracerSupport);
    boolean checkpointEnabled = "STANDARD".equalsIgnoreCase(checkpointSupport);

    // With both features off, the default instantiator is installed and no proxies are created at
    // all.
    if (tracingEnabled || checkpointEnabled) {
      loader.INSTANTIATOR = new HyperInstantiator(tracingEnabled, tracingExcludeValues, checkpointEnabled);
    } else {
      loader.INSTANTIATOR = ObjectLoader.DEFAULT_INSTANTIATOR;
    }

    I18N.trace("Tracing enabled: ({0}) Checkpoints enabled({1})",
            new Object[] { String.valueOf(tracingEnabled), String.valueOf(checkpointEnabled) });
  }

  /**
   * Removes a HyperTracer instance from the given ObjectLoader instance.
   * 
   * @param loader
   *          ObjectLoader instance from which to unbind
   */
  public static void disable(ObjectLoader loader) {
    // Remove custom instantiator
    loader.INSTANTIATOR = ObjectLoader.DEFAULT_INSTANTIATOR;
  }

  /**
   * @see CustomLoader#lookup(Class, ObjectLoader, CustomLoader.LoaderContext)
   */
  @Override
  protected <C> C lookup(Class<C> klass, ObjectLoader initial, LoaderContext context) throws Exception {
    // N/A
    return null;
  }

  /**
   * CustomInstantiator implementation that creates CGLIB proxy objects for tracing.
   */
  private static class HyperInstantiator extends CustomInstantiator {
    private final boolean hyperTracerEnabled;
    private final boolean hyperTracerExcludeValues;
    private final boolean checkpointEnabled;

    private HyperInstantiator(boolean tracerEnabled, boolean tracingExcludeValues, boolean checkpointEnabled) {
      hyperTracerEnabled = tracerEnabled;
      this.checkpointEnabled = checkpointEnabled;
      hyperTracerExcludeValues = tracingExcludeValues;
    }

    /**
     * @see {@link CustomInstantiator#newInstance(ObjectLoader, LoaderContext, Constructor, Object[])}
     */
    @Override
    public Object newInstance(ObjectLoader loader, LoaderContext context, Constructor<?> constructor,
            Object... params) throws Exception {
      /*
       * Private constructors cannot be proxied; fall back to default instantiation
       */
      if (Modifier.isPrivate(constructor.getModifiers())) {
        return ObjectLoader.DEFAULT_INSTANTIATOR.newInstance(loader, context, constructor, params);
      }

      /*
       * Create enhanced instance
       */
      Enhancer enhancer = new Enhancer();
      enhancer.setSuperclass(constructor.getDeclaringClass());

      // Method timer name
      String eventName = null;
      // The timer name is looked up only for classes declaring a Probe.Time method, and stays null
      // otherwise.
      if (loader != null && loader.hasMethodWith(constructor.getDeclaringClass(), new Class[] { Probe.Time.class })) {
    	  eventName = loader.lookupByAnnotation(ProbeName.class);
      }
      
      enhancer.setCallback(new HyperInterceptor(hyperTracerEnabled, hyperTracerExcludeValues, checkpointEnabled, eventName, loader));
      // Passing the constructor's own parameter types makes the proxy run that same superclass
      // constructor overload.
      return enhancer.create(constructor.getParameterTypes(), params);

    }
  }

  /**
   * Context of executing tracer/timer for a single invocation on current thread.
   */
  private static class TracerMaterial {
    private int indent = 1;
    private StringBuilder buffer = new StringBuilder();
    private boolean disable = false;

    /**
     * Just append indentation level to current buffer (and returns mutated buffer).
     * 
     * @return MutatedBuffer
     */
    private StringBuilder appendIndent() {
      // Writes four dots per level plus two spaces, e.g. indent 2 gives "........  ".
      for (int i = indent; i > 0; i--) {
        buffer.append("....");
      }
      buffer.append("  ");
      return buffer;
    }
  }

  /**
   * Interceptor implementation that traces parameters and return values. On completion of top-level intercepted
   * element, dumps tracing info to log.
   */
  private static class HyperInterceptor implements MethodInterceptor {
    private final static String MEASUREMENT_ID_KEY = "MeasurementId";
    private final static String MEASUREMENT_DURATION_KEY = "MeasurementDuration";
    private final static String SUBEVENT_NAME = "MethodTimer";
    /**
     * One TracerMaterial per thread, shared by every interceptor, so nested calls across different
     * proxied objects end up in a single log entry.
     */
    private static final ThreadLocal<TracerMaterial> local = new ThreadLocal<TracerMaterial>() {
      /**
       * @see java.lang.ThreadLocal#initialValue()
       */
      @Override
      protected TracerMaterial initialValue() {
        return new TracerMaterial();
      }
    };

    private final boolean hyperTracerEnabled;
    private final boolean hyperTracerExcludeValues;
    private final boolean checkpointEnabled;
    private final String timerName;
    private final ObjectLoader objectLoader;

    private HyperInterceptor(boolean hyperTracerEnabled, boolean hyperTracerExcludeValues, boolean checkpointEnabled,
            String timerName, ObjectLoader loader) {
      this.hyperTracerEnabled = hyperTracerEnabled;
      this.checkpointEnabled = checkpointEnabled;
      this.hyperTracerExcludeValues = hyperTracerExcludeValues;
      this.timerName = timerName;
      this.objectLoader = loader;
    }

    /**
     * @see net.sf.cglib.proxy.MethodInterceptor#intercept(java.lang.Object, java.lang.reflect.Method, java.lang.Object[],
     *      net.sf.cglib.proxy.MethodProxy)
     */
    @Override
    public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
      TracerMaterial material = local.get();
      // While a parameter or return value is being rendered, every intercepted call on this thread
      // goes straight to the superclass untraced, so methods the serializer invokes on proxies
      // neither recurse nor write into the half-built trace.
      if (material.disable) {
        return proxy.invokeSuper(obj, args);
      }

      // Tracer enabled macro
      if (hyperTracerEnabled) {
        // Render pre-call to buffer
        material.appendIndent().append("at ").append(System.currentTimeMillis()).append(" called ")
                .append(method);
        material.buffer.append(" on @").append(Integer.toHexString(System.identityHashCode(obj))).append(
                "\r\n");
        for (int i = 0; i < args.length; i++) {
          // An argument that is the receiver itself prints as "this" instead of being serialized
          // again.
          material.appendIndent().append("  param" + (i + 1) + ": ").append(obj == args[i] ? "this" : this.toString(material, args[i])).append(
                  "\r\n");
        }
        material.indent++;
      }

      // Process method and capture results
      long start = System.nanoTime();
      try {
        Object retValFromSuper = proxy.invokeSuper(obj, args);
        long duration = System.nanoTime() - start;

        if (hyperTracerEnabled) {
          // Flush return param to buffer
          material.indent--;
          // duration is in nanoseconds and printed as whole milliseconds, e.g. 2,500,000 ns shows
          // as 2.
          material.appendIndent().append("at ").append(System.currentTimeMillis()).append(" (duration=").append(
                  duration / 1000000).append(") returned ").append((obj == retValFromSuper) ? "this"
                  : this.toString(material, retValFromSuper));
        }

        // create the checkpoint if feature on, timer name supplied and probe annotation present.
        boolean timerNameSupplied = (timerName != null && timerName.length() > 0);
        // timerName is null unless the class declares a Probe.Time method, so checkpoints need the
        // feature flag, a non-empty name and the annotation on this specific method.
        if (checkpointEnabled && timerNameSupplied && method.isAnnotationPresent(Probe.Time.class)) {
          // The checkpoint receives the raw nanosecond duration, not the millisecond value shown
          // in the trace.
          createCheckpoint(method, duration);
        }
        return retValFromSuper;
      } catch (Throwable t) {
        if (hyperTracerEnabled) {
          material.indent--;
          // Flush throw to buffer and forward throw
          material.appendIndent().append("at ").append(System.currentTimeMillis()).append(" (duration=").append(
                  (System.nanoTime() - start) / 1000000).append(") threw ").append(t);
        }
        // Rethrows the same Throwable, keeping the trace captured where it was first thrown.
        throw t;
      } finally {
        // Complete structures/return value to log
        if (hyperTracerEnabled) {
          material.buffer.append("\r\n");

          // Log one top level method at a time
          if (material.indent == 1) {
            I18N.log("log.hyperTracing", "Hyper Tracing: {0}", new Object[] { material.buffer.insert(0, "\r\n") });
            material.buffer = new StringBuilder();
          }
        }
      }
    }

    private void createCheckpoint(Method method, Long duration) {
      Map<String, String> metaData = new HashMap<String, String>();
      // Id is canonical class name, "#" and method name, e.g. "a.b.Foo#run"; getCanonicalName
      // returns null for anonymous and local classes, giving "null#run".
      metaData.put(MEASUREMENT_ID_KEY, method.getDeclaringClass().getCanonicalName() + "#" + method.getName());
      metaData.put(MEASUREMENT_DURATION_KEY, String.valueOf(duration));

      I18N.getTracer().trace("ibus.checkpoint.logger", new Object[] { "Logging Timer {0} for method {1} with subevent {2}", timerName,
              method.getDeclaringClass().getCanonicalName() + "#" + method.getName(), SUBEVENT_NAME });
      IBusCheckpoint.capture(objectLoader, "", "", timerName, SUBEVENT_NAME, metaData);
    }

    /**
     * String supplier, respects current tracing level.
     * 
     * @param material
     * @param object
     * @return just a string
     */
    private String toString(TracerMaterial material, Object object) {
      return hyperTracerExcludeValues ? toSystemString(material, object) : toFullString(material, object);
    }

    /**
     * Reflective String supplier using XStream, yielding XML output.
     * 
     * @param object
     * @return just a string
     */
    private static String toFullString(TracerMaterial material, Object object) {
      material.disable = true;
      try {
        // Serializer failures become text in the trace and never reach the caller; a null message
        // yields "Object threw null".
        return "\r\n" + (object == null ? "<null/>" : XStream131Serializer.toXML(object));
      } catch (Throwable e) {
        return "Object threw " + e.getMessage();
      } finally {
        material.disable = false;
      }
    }

    /**
     * String supplier yielding just class name and identity hash code.
     * 
     * @param object
     * @return just a string
     */
    private static String toSystemString(TracerMaterial material, Object object) {
      material.disable = true;
      try {
        // Prints only type and identity hash, so no object state appears in the log.
        return object == null ? "null"
                : (object.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(object)));
      } catch (Throwable e) {
        return "Object threw " + e.getMessage();
      } finally {
        material.disable = false;
      }
    }
  }
}
