/*
 * Runtime-visible annotation for fields or methods that describes one parameter: its name, PATH or
 * QUERY placement, requirement mode, dependency and include/exclude name lists, optional regex and
 * an error code. Defaults are empty allowed, no validator, QUERY, Required.DEFAULT and error 1005.
 */
package com.belvivik.ws.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface ServiceParam {
	public static enum Required {	
		ALWAYS,
		NEVER, 
		AUTH, 
		DEFAULT
	};
	public static enum Type {	
		PATH,
		QUERY
	}; 

	String name() default "";
	boolean allowEmpty() default true;
	boolean applyValidator() default false;
	String description() default "";
	Required required() default Required.DEFAULT;
	Type type() default Type.QUERY;
	String[] depends() default {};
	String[] includes() default {};
	String[] excludes() default {};
	String regex() default "";
	int validationError() default 1005;
}
