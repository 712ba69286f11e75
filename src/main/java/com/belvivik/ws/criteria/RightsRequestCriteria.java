/*
 * Adds thirteen string filters for rights requests to the inherited paging and sort fields. Only
 * getters exist and nothing here writes the fields, so each stays null unless it is set from
 * outside this class.
 */
package com.belvivik.ws.criteria;

/**
 * Filter for rights request listings. The request sends each field as its own parameter;
 * requested and approved are range strings.
 */
public class RightsRequestCriteria extends ListCriteria {

	/**
	 * requestor, approver, targetUser and targetCircle are separate strings; nothing here ties a
	 * target user to a target circle.
	 */
	private String requestor;
	private String approver;
	private String targetUser;
	private String targetCircle;
	private String company;
	private String status;
	private String owner;
	private String type;
	private String resourceType;
	private String resourceId;
	private String reason;
	/**
	 * requested and approved are range strings held raw; their format is left to whoever consumes
	 * the criteria.
	 */
	private String requested;
	private String approved;

	/**
	 * @return the requestor
	 */
	public String getRequestor() {
		return requestor;
	}

	/**
	 * @return the approver
	 */
	public String getApprover() {
		return approver;
	}

	/**
	 * @return the targetUser
	 */
	public String getTargetUser() {
		return targetUser;
	}

	/**
	 * @return the targetCircle
	 */
	public String getTargetCircle() {
		return targetCircle;
	}

	/**
	 * @return the company
	 */
	public String getCompany() {
		return company;
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @return the owner
	 */
	public String getOwner() {
		return owner;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return the resourceType
	 */
	public String getResourceType() {
		return resourceType;
	}

	/**
	 * @return the resourceId
	 */
	public String getResourceId() {
		return resourceId;
	}

	/**
	 * @return the reason
	 */
	public String getReason() {
		return reason;
	}

	/**
	 * @return the requested
	 */
	public String getRequested() {
		return requested;
	}

	/**
	 * @return the approved
	 */
	public String getApproved() {
		return approved;
	}

}
