package com.ixravio.careaware.ibus.data.transaction.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a task handler method that runs in an atomic {@link com.ixravio.careaware.ibus.data.transaction.DataTransaction}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Transacted {
}
