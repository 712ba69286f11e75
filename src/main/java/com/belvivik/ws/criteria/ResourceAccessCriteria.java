/*
 * Adds six string filters to the inherited ListCriteria fields: the resource, who it is shared
 * with, and its owner and circle. Each is a plain mutable string with a getter and setter, stored
 * as given and null until set.
 */
package com.belvivik.ws.criteria;

/**
 * Filter for resource access listings. The request sends each field as its own parameter, and no
 * paging. resourceType takes DOCUMENT or FOLDER, targetType USER or CIRCLE.
 */
public class ResourceAccessCriteria extends ListCriteria {

	/**
	 * Free text: DOCUMENT or FOLDER is not enforced, so any string, including an unknown one, is
	 * kept.
	 */
	private String resourceType;
	private String resourceId;
	/**
	 * Like resourceType, USER or CIRCLE is expected but not checked.
	 */
	private String targetType;
	private String targetId;
	/**
	 * resourceOwner and resourceCircle are independent of resourceId and targetId; setting one
	 * pair does not clear the other.
	 */
	private String resourceOwner;
	private String resourceCircle;

	/**
	 * @return the resourceType
	 */
	public String getResourceType() {
		return resourceType;
	}

	/**
	 * @param resourceType the resourceType to set
	 */
	public void setResourceType(
		String resourceType) {
		this.resourceType = resourceType;
	}

	/**
	 * @return the resourceId
	 */
	public String getResourceId() {
		return resourceId;
	}

	/**
	 * @param resourceId the resourceId to set
	 */
	public void setResourceId(
		String resourceId) {
		this.resourceId = resourceId;
	}

	/**
	 * @return the targetType
	 */
	public String getTargetType() {
		return targetType;
	}

	/**
	 * @param targetType the targetType to set
	 */
	public void setTargetType(
		String targetType) {
		this.targetType = targetType;
	}

	/**
	 * @return the targetId
	 */
	public String getTargetId() {
		return targetId;
	}

	/**
	 * @param targetId the targetId to set
	 */
	public void setTargetId(
		String targetId) {
		this.targetId = targetId;
	}

	/**
	 * @return the resourceOwner
	 */
	public String getResourceOwner() {
		return resourceOwner;
	}

	/**
	 * @param resourceOwner the resourceOwner to set
	 */
	public void setResourceOwner(
		String resourceOwner) {
		this.resourceOwner = resourceOwner;
	}

	/**
	 * @return the resourceCircle
	 */
	public String getResourceCircle() {
		return resourceCircle;
	}

	/**
	 * @param resourceCircle the resourceCircle to set
	 */
	public void setResourceCircle(
		String resourceCircle) {
		this.resourceCircle = resourceCircle;
	}

}
