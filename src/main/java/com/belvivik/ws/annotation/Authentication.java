/*
 * Runtime-visible class-level annotation whose required flag defaults to true and whose params
 * list defaults to empty.
 */
package com.belvivik.ws.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Authentication {
	boolean required() default true;
	String[] params() default {};
}
