package com.ixravio.careaware.ibus.connection.request;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used on handler classes to specify the client transaction classes they handle.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface HandleClient
{
	/** Specifies the intended client transaction classes supported by this handler. */
	Class<?> [] value(); 
}
