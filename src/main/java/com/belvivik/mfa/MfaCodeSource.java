/*
 * Supplies the numeric code for a second authentication step, given a request id.
 */
package com.belvivik.mfa;

public interface MfaCodeSource {

	/**
	 * Provides the MFA code for the second authentication layer.
	 * @return authentication code
	 */
	public Long getCode(String rid);
}
