/*
 * Converts login data between the in-memory UserLoginModel and the stored UserProfile record, in
 * both directions. Each direction copies fields one at a time into a newly created object.
 * getUserProfile builds a profile from the model and stamps it with the current time as the last
 * login. getUserViewModel rebuilds a model from a stored profile. Both return null when given
 * null.
 */
package com.belvivik.util;

import android.content.Context;

import com.belvivik.db.tables.UserProfile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserProfileHelper {
	private static final Logger logger = LoggerFactory.getLogger(UserProfileHelper.class);

	/**
	 * Holds the values of a login: identity, display name, password and the remember/automatic
	 * flags. Its userId field corresponds to the profile's username.
	 */
	public static class UserLoginModel {

		private String userType;
		private String userId;
		private String displayName;
		private String password;
		private String primaryCircleId;
		private String status;
		private boolean remember;
		private boolean isAutomatic;

		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public String getPrimaryCircleId() {
			return primaryCircleId;
		}

		public void setPrimaryCircleId(String primaryCircleId) {
			this.primaryCircleId = primaryCircleId;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public boolean isRemember() {
			return remember;
		}

		public void setRemember(boolean remember) {
			this.remember = remember;
		}

		public boolean isAutomatic() {
			return isAutomatic;
		}

		public void setAutomatic(boolean isAutomatic) {
			this.isAutomatic = isAutomatic;
		}

		public String getUserType() {
			return userType;
		}

		public void setUserType(String userType) {
			this.userType = userType;
		}

		public String getUserId() {
			return userId;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}

	}

	/**
	 * Returns null for a null userInfo. Otherwise it fills a fresh profile, with userId becoming
	 * username. lastLogin is set to System.currentTimeMillis() (epoch milliseconds), so every call
	 * records a new login time.
	 */
	public static UserProfile getUserProfile(Context context, UserLoginModel userInfo) {
		UserProfile userProfile = null;
		if (null != userInfo) {
			userProfile = new UserProfile();
			userProfile.setUsername(userInfo.getUserId());
			userProfile.setDisplayName(userInfo.getDisplayName());
			userProfile.setPassword(userInfo.getPassword());
			userProfile.setRemember(userInfo.isRemember());
			userProfile.setAutomatic(userInfo.isAutomatic());
			userProfile.setUserType(userInfo.getUserType());
			userProfile.setLastLogin(System.currentTimeMillis());
		}
		return userProfile;
	}

	/**
	 * Does the reverse of getUserProfile: username becomes userId. Returns null for a null
	 * userProfile. The profile's lastLogin has no counterpart in the model and is not copied.
	 */
	public static UserLoginModel getUserViewModel(Context context, UserProfile userProfile) {
		UserLoginModel userInfo = null;
		if (null != userProfile) {
			userInfo = new UserLoginModel();
			userInfo.setUserId(userProfile.getUsername());
			userInfo.setUserType(userProfile.getUserType());
			userInfo.setDisplayName(userProfile.getDisplayName());
			userInfo.setPassword(userProfile.getPassword());
			userInfo.setAutomatic(userProfile.isAutomatic());
			userInfo.setRemember(userProfile.isRemember());
		}
		return userInfo;
	}

}
