/*
 * Result that adds one flag, false until set, to the inherited status and request id.
 */
package com.belvivik.ws.proxy.parameter;

public class RegisterUserResult extends ServiceProxyResult {

	private boolean userExists = false;

	public boolean isUserExists() {
		return userExists;
	}

	public void setUserExists(boolean userExists) {
		this.userExists = userExists;
	}

}
