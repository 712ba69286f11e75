/*
 * Adds user filters by name, company, circle and status to the inherited paging and sort fields.
 * Each value is stored as given, with no checks, and is null until set.
 */
package com.belvivik.ws.criteria;

/**
 * Filter for user listings. includeSubCircles is boxed so that null (not given) stays distinct
 * from false.
 */
public class UserCriteria extends ListCriteria {

	private String username;
	private String companyId;
	/**
	 * circleId and includeSubCircles relate to each other but are set separately; the flag can be
	 * set with no circle id, and nothing here rejects that.
	 */
	private String circleId;
	private Boolean includeSubCircles;
	/**
	 * Status is a plain string, not an enum, so unknown names are kept.
	 */
	private String status;

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @param username the username to set
	 */
	public void setUsername(
		String username) {
		this.username = username;
	}

	/**
	 * @return the companyId
	 */
	public String getCompanyId() {
		return companyId;
	}

	/**
	 * @param companyId the companyId to set
	 */
	public void setCompanyId(
		String companyId) {
		this.companyId = companyId;
	}

	/**
	 * @return the circleId
	 */
	public String getCircleId() {
		return circleId;
	}

	/**
	 * @param circleId the circleId to set
	 */
	public void setCircleId(
		String circleId) {
		this.circleId = circleId;
	}

	/**
	 * @return the includeSubCircles
	 */
	public Boolean getIncludeSubCircles() {
		return includeSubCircles;
	}

	/**
	 * @param includeSubCircles the includeSubCircles to set
	 */
	public void setIncludeSubCircles(
		Boolean includeSubCircles) {
		this.includeSubCircles = includeSubCircles;
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(
		String status) {
		this.status = status;
	}

}
