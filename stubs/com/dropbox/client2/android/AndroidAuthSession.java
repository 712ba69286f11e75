// Stand-in for the Dropbox Android SDK v1 (not served by any registry): the session, whose sign-in is granted at once with fresh tokens.
package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

public class AndroidAuthSession implements Session {
	/**
	 * The sign-in started and not yet finished: false for the token-pair flow, true for the
	 * OAuth2 flow, null for none. Static, as the activity that finishes it may be a new instance.
	 */
	private static Boolean pendingOAuth2;

	private AccessTokenPair accessTokenPair;
	private String oauth2AccessToken;

	public AndroidAuthSession(AppKeyPair appKeyPair) {
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType, AccessTokenPair accessTokenPair) {
		this.accessTokenPair = accessTokenPair;
	}

	public void startAuthentication(Context context) {
		start(context, false);
	}

	public void startOAuth2Authentication(Context context) {
		start(context, true);
	}

	private static void start(Context context, boolean oauth2) {
		pendingOAuth2 = oauth2;
		context.startActivity(new Intent(context, AuthActivity.class));
	}

	public boolean authenticationSuccessful() {
		return pendingOAuth2 != null;
	}

	/**
	 * Takes the tokens of the sign-in and returns the account's user id.
	 */
	public String finishAuthentication() throws IllegalStateException {
		if (pendingOAuth2 == null) {
			throw new IllegalStateException("No Dropbox sign-in to finish.");
		}
		if (pendingOAuth2) {
			oauth2AccessToken = UUID.randomUUID().toString();
		} else {
			accessTokenPair = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
		}
		pendingOAuth2 = null;
		return "1";
	}

	@Override
	public boolean isLinked() {
		return accessTokenPair != null || oauth2AccessToken != null;
	}

	public void unlink() {
		accessTokenPair = null;
		oauth2AccessToken = null;
	}

	public AccessTokenPair getAccessTokenPair() {
		return accessTokenPair;
	}

	public String getOAuth2AccessToken() {
		return oauth2AccessToken;
	}
}
