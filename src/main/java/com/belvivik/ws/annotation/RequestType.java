/*
 * Runtime-visible class-level annotation pairing a request kind with an HTTP method, defaulting to
 * INVALID and DEFAULT. Both enums print their plain constant name. ServiceClient.getResult refuses
 * requests whose type is INVALID, setting status 100002 without sending anything.
 */
package com.belvivik.ws.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface RequestType {
	
    public static enum ServiceRequestType {
    		CREATE,
    		READ,
    		UPDATE,
    		DELETE,
    		INVALID;
    	@Override
        public String toString() {
        	return name();
        }
    };
    public static enum HttpMethod {
    	GET, POST, PUT, DELETE, DEFAULT;
    	@Override
        public String toString() {
        	return name();
        }
    };
    
	ServiceRequestType value() default ServiceRequestType.INVALID;
	HttpMethod method() default HttpMethod.DEFAULT;
	
}
