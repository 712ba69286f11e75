/*
 * Holds an authentication reply as keys of the inherited bundle: whether the token was accepted, a
 * session token and its id, the user's name and email, and a map of extra details. The error
 * fields from CmpResult sit beside them.
 */
package com.belvivik.ws.cmp.params;

import com.belvivik.util.StringUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

public class CmpAuthResult extends CmpResult {

	public static String P_TOKEN_ACCEPTED = "tokenAccepted";
	public static String P_SESSION_TOKEN_ID = "sessionTokenId";
	public static String P_SESSION_TOKEN = "sessionToken";
	public static String P_FIRST_NAME = "firstName";
	public static String P_LAST_NAME = "lastName";
	public static String P_EMAIL = "email";
	public static String P_DETAILS = "details";
	
	@JsonIgnore
	public boolean isTokenAccepted() {
		
		return getBoolean(P_TOKEN_ACCEPTED, false);
	}
	
	/**
	 * Stores the flag as the text "true" or "false", which isTokenAccepted reads back through
	 * getBoolean with false as the default argument.
	 */
	@JsonIgnore
	public void setTokenAccepted(boolean accepted) {
		
		set(P_TOKEN_ACCEPTED, Boolean.toString(accepted));
	}

	@JsonIgnore
	public String getSessionTokenId() {
		
		return getString(P_SESSION_TOKEN_ID);
	}
	
	@JsonIgnore
	public void setSessionTokenId(String tokenId) {
		
		set(P_SESSION_TOKEN_ID, tokenId);
	}

	@JsonIgnore
	public String getSessionToken() {
		
		return getString(P_SESSION_TOKEN);
	}
	
	@JsonIgnore
	public void setSessionToken(String token) {
		
		set(P_SESSION_TOKEN, token);
	}
	
	@JsonIgnore
	public String getFirstName() {
		
		return getString(P_FIRST_NAME);
	}
	
	@JsonIgnore
	public void setFirstName(String firstName) {
		
		set(P_FIRST_NAME, firstName);
	}

	@JsonIgnore
	public String getLastName() {
		
		return getString(P_LAST_NAME);
	}
	
	@JsonIgnore
	public void setLastName(String lastName) {
		
		set(P_LAST_NAME, lastName);
	}

	
	@JsonIgnore
	public String getEmail() {
		
		return getString(P_EMAIL);
	}
	
	@JsonIgnore
	public void setEmail(String email) {
		
		set(P_EMAIL, email);
	}
	
	@JsonIgnore
	public Map<String, Object> getDetails() {
		
		return getMap(P_DETAILS);
	}
	
	@JsonIgnore
	public void setDetails(Map<String, Object> details) {
		
		set(P_DETAILS, details);
	}
	
	/**
	 * Adds one entry to the details map. A null or empty name, or a null value, is ignored, and
	 * Map.put overwrites an existing name.
	 */
	public void addDetail(String name, Object value) {
		
		if (!StringUtil.isNullOrEmpty(name) && value != null) {
			
			Map<String, Object> details = getDetails();
			if (details == null) {
				
				details = new HashMap<>();
			}
			
			details.put(name, value);
			// Writing the map back is what puts a newly created map into the bundle; e.g. a first
			// addDetail("role", "admin") starts {role=admin} and stores it under details.
			setDetails(details);
		}
	}
}
