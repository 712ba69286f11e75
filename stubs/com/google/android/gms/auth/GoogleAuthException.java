// Stand-in for Google Play services auth (Google sign-in can't be had here): a failed token request.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
	public GoogleAuthException(String message) {
		super(message);
	}
}
