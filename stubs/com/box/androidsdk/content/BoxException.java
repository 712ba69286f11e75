// Stand-in for the Box Android SDK (not served by any registry): a failed Box request, with its HTTP status and, for a name in use, the item in the way.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxError;

public class BoxException extends Exception {
	private final int responseCode;
	private final BoxError error;

	public BoxException(String message, int responseCode, BoxError error) {
		super(message);
		this.responseCode = responseCode;
		this.error = error;
	}

	public BoxException(String message, Throwable cause) {
		super(message, cause);
		this.responseCode = 0;
		this.error = null;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponse() {
		return getMessage();
	}

	public BoxError getAsBoxError() {
		return error;
	}
}
