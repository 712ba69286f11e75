package com.belvivik.security;

/**
 * Types of security tokens.
 * 
 */
public enum SecurityTokenType {
	SESSION,	// Session key.
	/**
	 * init generates a key only for SESSION tokens, so NONCE tokens need setKey.
	 */
	NONCE		// Single use key.
}
