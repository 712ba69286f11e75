// Stand-in for Google Play services auth (Google sign-in can't be had here): gives an account a token at once.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {
	private GoogleAuthUtil() {
	}

	/**
	 * The same token each time for the account and scope.
	 */
	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		// Never asks the user's consent, while Play services may throw
		// UserRecoverableAuthException for that.
		return UUID.nameUUIDFromBytes((accountName + " " + scope).getBytes("UTF-8")).toString();
	}
}
