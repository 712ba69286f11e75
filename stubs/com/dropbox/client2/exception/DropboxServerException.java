// Stand-in for the Dropbox Android SDK v1 (not served by any registry): a call the store refused, with its HTTP status.
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {
	public static final int _404_NOT_FOUND = 404;

	public final int error;

	public DropboxServerException(int error, String path) {
		super(error + ": " + path);
		this.error = error;
	}
}
