/*
 * Extends the result with a single message text, stored under the message key beside the inherited
 * error code and error message.
 */
package com.belvivik.ws.cmp.params.sap;

import com.belvivik.ws.cmp.params.CmpResult;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class CreateAbsenceResult extends CmpResult {

	public final static String P_MESSAGE = "message";

	@JsonIgnore
	public String getMessage() {

		return getString(P_MESSAGE);
	}

	@JsonIgnore
	public void setMessage(String message) {

		set(P_MESSAGE, message);
	}
}
