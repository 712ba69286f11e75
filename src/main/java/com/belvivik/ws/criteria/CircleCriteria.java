/*
 * Holds optional circle search values on top of the paging in ListCriteria. Every field starts
 * null. All of them, the status and type included, are plain strings that this class passes along
 * without checking.
 */
package com.belvivik.ws.criteria;

/**
 * Filter for circle listings. The request sends each field as its own parameter. registered is a
 * range string; circleStatus and circleType take the enum names.
 */
public class CircleCriteria extends ListCriteria {

	private String name;
	private String user;
	private String role;
	private String companyId;
	private String parentCircleId;
	private String circleStatus;
	/**
	 * As with circleStatus, the enum is stored as text, namely the name() of the chosen constant.
	 */
	private String circleType;
	/**
	 * Kept as one string, so both ends of the range travel in a single value.
	 */
	private String registered;

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @return the role
	 */
	public String getRole() {
		return role;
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
	 * @return the parentCircleId
	 */
	public String getParentCircleId() {
		return parentCircleId;
	}

	/**
	 * @return the circleStatus
	 */
	public String getCircleStatus() {
		return circleStatus;
	}

	/**
	 * @param circleStatus the circleStatus to set
	 */
	public void setCircleStatus(
		String circleStatus) {
		this.circleStatus = circleStatus;
	}

	/**
	 * @return the circleType
	 */
	public String getCircleType() {
		return circleType;
	}

	/**
	 * @return the registered
	 */
	public String getRegistered() {
		return registered;
	}

}
