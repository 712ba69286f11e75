/*
 * Carries an authentication request as keys in the inherited bundle, with the constructor fixing
 * its type to AUTH. Each typed accessor reads or writes one named key.
 */
package com.belvivik.ws.cmp.params;

import com.belvivik.enumeration.CmpAuthMethod;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class CmpAuthRequest extends CmpRequest {

	
	final public static String P_METHOD = "method";

	
	/**
	 * Timestamp, one-time code and nonce are not among the keys that computeSignature joins into
	 * its prefix.
	 */
	final public static String P_TIMESTAMP = "timestamp";
	final public static String P_OTP = "otp";
	final public static String P_NONCE = "nonce";
	
	public CmpAuthRequest() {
		
		super(CmpRequestType.AUTH);
	}

	@JsonIgnore
	public void setTimestamp(long timestamp) {

		set(P_TIMESTAMP, timestamp);
	}
	
	@JsonIgnore
	public long getTimestamp() {
		
		return getLong(P_TIMESTAMP, 0L);
	}

	
	@JsonIgnore
	public void setOtp(long otp) {

		set(P_OTP, otp);
	}
	
	@JsonIgnore
	public long getOtp() {
		
		return getLong(P_OTP, 0l);
	}

	
	@JsonIgnore
	public void setNonce(String nonce) {

		set(P_NONCE, nonce);
	}
	
	@JsonIgnore
	public String getNonce() {
		
		return getString(P_NONCE);
	}


	@JsonIgnore
	public void setMethod(CmpAuthMethod method) {

		set(P_METHOD, method);
	}
	
	@JsonIgnore
	public CmpAuthMethod getMethod() {
		
		// The method is read back as a CmpAuthMethod through the bundle's typed get.
		return get(P_METHOD, CmpAuthMethod.class);
	}
}
