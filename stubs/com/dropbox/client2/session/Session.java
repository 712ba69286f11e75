// Stand-in for the Dropbox Android SDK v1 (not served by any registry): a session, linked or not to an account.
package com.dropbox.client2.session;

public interface Session {
	enum AccessType { DROPBOX, APP_FOLDER }

	boolean isLinked();
}
