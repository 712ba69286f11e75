/*
 * Base for all results: adds an error code and an error message to the bundle, and getErrorCode
 * passes 0 as its default argument.
 */
package com.belvivik.ws.cmp.params;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class CmpResult extends CmpParamBase {

	final public static String P_ERROR_CODE = "errorCode";
	final public static String P_ERROR_MESSAGE = "errorMessage";
	
	@JsonIgnore
	public int getErrorCode() {

		return getInt(P_ERROR_CODE, 0);
	}

	@JsonIgnore
	public void setErrorCode(int code) {

		set(P_ERROR_CODE, code);
	}

	@JsonIgnore
	public String getErrorMessage() {

		return getString(P_ERROR_MESSAGE);
	}

	@JsonIgnore
	public void setErrorMessage(String message) {

		set(P_ERROR_MESSAGE, message);
	}
}
