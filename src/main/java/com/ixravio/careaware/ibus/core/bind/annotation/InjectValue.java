package com.ixravio.careaware.ibus.core.bind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an injection point, filled by type or, when a value is given, by binding name.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface InjectValue {
    /** @return the binding name; empty to inject by type */
    String value() default "";

    /** @return false to leave the field untouched when nothing resolves */
    boolean required() default true;
}
