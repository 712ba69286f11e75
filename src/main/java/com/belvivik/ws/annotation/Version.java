/*
 * Runtime-retained class-level annotation with two double values, value and supported, both
 * defaulting to 0.0.
 */
package com.belvivik.ws.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Version {
	double value() default 0.0;
	double supported() default 0.0;
}
