package com.ixravio.careaware.ibus.connection.request;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specify the client transaction handled by a handler method. Defined by annotating the handling
 * method with the transaction class.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface HandleTransaction
{
	/** Specifies the client transaction class supported by the annotated method. */
	Class<? extends ClientTransaction<?>> value();

}
