package com.ixravio.careaware.ibus.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a method for transaction tracing; read by a tracing agent, not by iBus.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface NewRelicTrace {
    String metricName() default "";

    boolean dispatcher() default false;
}
