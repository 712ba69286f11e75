/*
 * Marks a method with the operation names it handles; runtime retention lets reflection read the
 * names.
 */
package com.belvivik.ui;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface OpHandler {
	
	/**
	 * The operation(s) for which this method will be used.
	 * 
	 * @return the operations
	 */
	String[] value();

}
