/*
 * Deprecated runtime annotation for fields and parameters; its group and name elements are mapped
 * through NamedAnnotation to the binding names dataGroup and dataName, and it also carries the
 * BindToNameAnnotation and InjectableAnnotation meta-annotations.
 */
package com.ixravio.careaware.ibus.data.task.annotation;

import com.ixravio.careaware.ibus.core.bind.annotation.BindToNameAnnotation;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectableAnnotation;
import com.ixravio.careaware.ibus.core.bind.annotation.NamedAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Deprecated
@BindToNameAnnotation
@InjectableAnnotation
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface InjectTaskBoard {
	@NamedAnnotation("dataGroup")
	public String group();
	@NamedAnnotation("dataName")
	public String name();
}
