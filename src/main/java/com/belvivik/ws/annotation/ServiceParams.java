/*
 * Class-level container holding an array of ServiceParam entries; ServiceParam itself is not
 * marked @Repeatable.
 */
package com.belvivik.ws.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface ServiceParams {
	ServiceParam[] value() default {};
}
