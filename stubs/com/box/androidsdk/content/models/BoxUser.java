// Stand-in for the Box Android SDK (not served by any registry): the signed-in user.
package com.box.androidsdk.content.models;

public class BoxUser {
	private final String login;
	private final String name;

	public BoxUser(String login, String name) {
		this.login = login;
		this.name = name;
	}

	/**
	 * The user's e-mail address.
	 */
	public String getLogin() {
		return login;
	}

	public String getName() {
		return name;
	}
}
