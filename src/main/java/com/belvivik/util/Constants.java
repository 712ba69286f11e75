/*
 * Intent, token and account type identifiers; TokenUtil queries AccountManager by the two account
 * types, and TOKEN_SIGNATURE is the same value as TOKEN_TYPE_SIGNATURE.
 */
package com.belvivik.util;

public class Constants {
	public static final String TOKEN_AUTH_STRING = "com.belvivik.token.auth_string";
	public static final String TOKEN_TYPE_SIGNATURE = "com.belvivik.token.signature";
	public static final String TOKEN_SIGNATURE = TOKEN_TYPE_SIGNATURE;
    public static final String TOKEN_ACCOUNT_TYPE = "com.belvivik.token";
	public static final String OTPAUTH_ACCOUNT_TYPE = "com.belvivik.otpauth";
}
