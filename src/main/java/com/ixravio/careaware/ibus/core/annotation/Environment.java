package com.ixravio.careaware.ibus.core.annotation;

import com.ixravio.careaware.ibus.core.bind.annotation.NamedAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The environment name, bound by name as "environment".
 */
@NamedAnnotation
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface Environment {
}
