/*
 * Returns two texts, the echoed text and a response text, as bundle keys on top of the inherited
 * error fields.
 */
package com.belvivik.ws.cmp.params.sap;

import com.belvivik.ws.cmp.params.CmpResult;

public class EchoResult extends CmpResult {

	public final static String P_ECHO_TEXT = "echoText";
	public final static String P_RESP_TEXT = "respText";
	
	public void setEchoText(String echoText) {
		
		set(P_ECHO_TEXT, echoText);
	}
	
	public String getEchoText() {
		
		return getString(P_ECHO_TEXT);
	}

	public void setRespText(String respText) {
		
		set(P_RESP_TEXT, respText);
	}
	
	public String getRespText() {
		
		return getString(P_RESP_TEXT);
	}
}
