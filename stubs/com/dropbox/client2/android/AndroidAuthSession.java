// Stand-in for the Dropbox Android SDK v1 (not served by any registry): the session, signed in on the stand-in's sign-in screen with fresh tokens for the account given there.
package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AndroidAuthSession implements Session {
	/**
	 * The sign-in started and not yet finished: false for the token-pair flow, true for the
	 * OAuth2 flow, null for none. Static, as the activity that finishes it may be a new instance.
	 */
	private static Boolean pendingOAuth2;
	/** The account given on the sign-in screen for the pending sign-in. */
	private static String pendingAccount;
	/** The account of each access token handed out, as Dropbox's server keeps it. */
	private static final Map<String, String> accounts = new HashMap<>();

	private AccessTokenPair accessTokenPair;
	private String oauth2AccessToken;

	/**
	 * In this stub every constructor ignores the app key pair and access type, while the SDK's
	 * session keeps them for its requests and the sign-in.
	 */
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
		pendingAccount = null;
		context.startActivity(new Intent(context, AuthActivity.class));
	}

	/**
	 * The sign-in screen's answer: the account's e-mail address, or null when the user left it.
	 */
	static void signedIn(String email) {
		pendingAccount = email;
		if (email == null) {
			pendingOAuth2 = null;
		}
	}

	public boolean authenticationSuccessful() {
		return pendingOAuth2 != null && pendingAccount != null;
	}

	/**
	 * Takes the tokens of the sign-in and returns the account's user id.
	 */
	public String finishAuthentication() throws IllegalStateException {
		if (!authenticationSuccessful()) {
			throw new IllegalStateException("No Dropbox sign-in to finish.");
		}
		if (pendingOAuth2) {
			oauth2AccessToken = UUID.randomUUID().toString();
		} else {
			accessTokenPair = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
		}
		accounts.put(token(), pendingAccount);
		pendingOAuth2 = null;
		pendingAccount = null;
		// The user id here is the hex hash code of the typed e-mail address, not the id Dropbox's
		// server gives for the account, as in the SDK.
		return Integer.toHexString(accounts.get(token()).hashCode());
	}

	/**
	 * The e-mail address of the account this session's token was handed out for.
	 */
	public String getAccountEmail() {
		return accounts.get(token());
	}

	private String token() {
		return oauth2AccessToken != null ? oauth2AccessToken : accessTokenPair == null ? null : accessTokenPair.key;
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
