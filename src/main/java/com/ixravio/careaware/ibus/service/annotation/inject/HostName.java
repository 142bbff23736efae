package com.ixravio.careaware.ibus.service.annotation.inject;

import com.ixravio.careaware.ibus.core.bind.annotation.NamedAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The host name of the container in which the service is operating
 */
@NamedAnnotation
@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface HostName {
}
