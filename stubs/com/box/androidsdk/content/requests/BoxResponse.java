// Stand-in for the Box Android SDK (not served by any registry): the outcome of a session task.
package com.box.androidsdk.content.requests;

public class BoxResponse<E> {
	private final Exception exception;

	/**
	 * @param exception what made the task fail, or null when it succeeded.
	 */
	public BoxResponse(Exception exception) {
		this.exception = exception;
	}

	public boolean isSuccess() {
		return exception == null;
	}
}
