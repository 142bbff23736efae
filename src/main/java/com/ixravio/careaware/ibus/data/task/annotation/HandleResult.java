/*
 * Method-level marker annotation with no elements, kept at runtime so reflection can see it.
 */
package com.ixravio.careaware.ibus.data.task.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface HandleResult {
}
