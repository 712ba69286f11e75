// Stand-in for the Box Android SDK (not served by any registry): the sign-in listener and the sign-in data of a session.
package com.box.androidsdk.content.auth;

import com.box.androidsdk.content.models.BoxUser;

public class BoxAuthentication {

	public interface AuthListener {
		void onRefreshed(BoxAuthenticationInfo info);

		void onAuthCreated(BoxAuthenticationInfo info);

		void onAuthFailure(BoxAuthenticationInfo info, Exception ex);

		void onLoggedOut(BoxAuthenticationInfo info, Exception ex);
	}

	public static class BoxAuthenticationInfo {
		private BoxUser user;
		private String accessToken;
		private String refreshToken;
		private Long refreshTime;
		private Long expiresIn;

		public BoxUser getUser() {
			return user;
		}

		public void setUser(BoxUser user) {
			this.user = user;
		}

		public String accessToken() {
			return accessToken;
		}

		public void setAccessToken(String accessToken) {
			this.accessToken = accessToken;
		}

		public String refreshToken() {
			return refreshToken;
		}

		public void setRefreshToken(String refreshToken) {
			this.refreshToken = refreshToken;
		}

		/**
		 * When the access token was issued, in epoch milliseconds.
		 */
		public Long getRefreshTime() {
			return refreshTime;
		}

		public void setRefreshTime(Long refreshTime) {
			this.refreshTime = refreshTime;
		}

		/**
		 * How long the access token lasts, in milliseconds.
		 */
		public Long expiresIn() {
			return expiresIn;
		}

		public void setExpiresIn(Long expiresIn) {
			this.expiresIn = expiresIn;
		}

		public void wipeOutAuth() {
			user = null;
			accessToken = null;
			refreshToken = null;
			refreshTime = null;
			expiresIn = null;
		}
	}
}
