// Stand-in for the Dropbox Android SDK v1 (not served by any registry): a key and its secret.
package com.dropbox.client2.session;

public abstract class TokenPair {
	public final String key;
	public final String secret;

	public TokenPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
