/*
 * Element-free marker annotation for methods, separate from AutoSwapConfiguration.
 */
package com.ixravio.careaware.ibus.service.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so reflection can see it.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CanSwapConfiguration {
}
