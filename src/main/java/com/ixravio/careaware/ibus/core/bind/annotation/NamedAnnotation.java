package com.ixravio.careaware.ibus.core.bind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A value annotation whose bound value is also readable by name (on annotation elements: the element value's name).
 */
@Target({ElementType.ANNOTATION_TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface NamedAnnotation {
    /** @return the binding name; empty for the annotation's simple name, first letter lower case */
    String value() default "";
}
