// Stand-in for the Dropbox Android SDK v1 (not served by any registry): a call made on a session with no linked account.
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {
	public DropboxUnlinkedException() {
		super("The session is not linked to a Dropbox account.");
	}
}
