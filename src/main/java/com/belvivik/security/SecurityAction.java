package com.belvivik.security;

/**
 * Security service recognized actions.
 * 
 */
public enum SecurityAction {
	/**
	 * Inserting a constant shifts the ordinal of every later one.
	 */
	CREATE_CERT,
	ENCRYPT,
	DECRYPT,
	SIGN,
	VERIFY,
	HMAC,
	LOCK,
	UNLOCK
}
