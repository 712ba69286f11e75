/*
 * Adds one optional username to the paging inherited from ListCriteria.
 */
package com.belvivik.ws.criteria;

/**
 * Filter for endpoint listings by user (username).
 */
public class EndpointCriteria extends ListCriteria {

	private String user;

	/**
	 * @return the user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @param user the user to set
	 */
	public void setUser(
		String user) {
		this.user = user;
	}

}
