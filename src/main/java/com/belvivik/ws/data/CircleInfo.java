/*
 * Holds a circle's name, type, status and the ids of its parent circle and company, plus object
 * links to both that JSON never reads or writes.
 */
package com.belvivik.ws.data;

import com.belvivik.enumeration.CircleStatus;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A circle of users within a company. type holds a CircleType name. The parent circle and the
 * company are attached on the client from the lookup maps of a result, and are left out of JSON.
 */
public class CircleInfo extends EntityInfo {
	private String name;
	private String type;
	private CircleStatus status;
	/**
	 * parentCircleId and companyId are the serialized links; parentCircle and company only mirror
	 * them once attached, and nothing keeps the two in step.
	 */
	private String parentCircleId;
	private String companyId;
	private CircleInfo parentCircle;
	private CompanyInfo company;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

	public CircleStatus getStatus() {
		return status;
	}
	public void setStatus(CircleStatus status) {
		this.status = status;
	}

	public String getParentCircleId() {
		return parentCircleId;
	}
	public void setParentCircleId(String parentCircleId) {
		this.parentCircleId = parentCircleId;
	}

	public String getCompanyId() {
		return companyId;
	}
	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	/**
	 * The attached objects have setters but no getters, so this class stores them without exposing
	 * them again.
	 */
	@JsonIgnore
	public void setParentCircle(CircleInfo parentCircle) { this.parentCircle = parentCircle; }

	@JsonIgnore
	public void setCompany(CompanyInfo company) { this.company = company; }
}
