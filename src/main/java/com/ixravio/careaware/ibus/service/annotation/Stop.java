/*
 * Element-free method marker shaped like Start, kept at runtime and itself tagged with
 * DestructiveAnnotation.
 */
package com.ixravio.careaware.ibus.service.annotation;

import com.ixravio.careaware.ibus.core.bind.annotation.DestructiveAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Start carries no such meta-annotation, so the two can be told apart.
 */
@DestructiveAnnotation
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Stop {

}
