package com.belvivik.ws.data;

import com.belvivik.security.License;
import com.belvivik.util.JsonUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Date;

public class CloakLicenseInfo extends Expirable implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String data;
	private Date date;
	private String ownerId;
	private String resourceId;
	private String resourceName;
	private String recipientId;
	private License license;
	
	public CloakLicenseInfo() {
	}
	
	/**
	 * Copies the display fields from the license. With a null license every field stays null. data
	 * is not filled here, so it stays null until setData or setLicense is called.
	 */
	public CloakLicenseInfo(License license) {
		if (license != null) {
			this.license = license;
			this.date = license.getCreation();
			this.ownerId = license.getCreator();
			this.resourceId = license.getResourceId();
			this.resourceName = license.getResourceName();
			this.recipientId = license.getRecipientUsername();
		}
	}
	
	/**
	 * @return the date
	 */
	public Date getDate() {
		return date;
	}
	/**
	 * @param date the date to set
	 */
	public void setDate(
		Date date) {
		this.date = date;
	}
	/**
	 * @return the ownerId
	 */
	public String getOwnerId() {
		return ownerId;
	}
	/**
	 * @param ownerId the ownerId to set
	 */
	public void setOwnerId(
		String ownerId) {
		this.ownerId = ownerId;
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
	 * @return the recipientId
	 */
	public String getRecipientId() {
		return recipientId;
	}
	/**
	 * @param recipientId the recipientId to set
	 */
	public void setRecipientId(
		String recipientId) {
		this.recipientId = recipientId;
	}
	
	/**
	 * @return the resourceName
	 */
	public String getResourceName() {
		return resourceName;
	}

	/**
	 * @param resourceName the resourceName to set
	 */
	public void setResourceName(
		String resourceName) {
		this.resourceName = resourceName;
	}
	
	/**
	 * @return the data
	 */
	public String getData() {
		return data;
	}

	/**
	 * @param data the data to set
	 */
	public void setData(
		String data) {
		this.data = data;
		// Keeps license in step with data: each new JSON string is parsed again. Because data is
		// not @JsonIgnore, deserialization rebuilds license through this setter.
		this.license = JsonUtil.forJsonString(data, License.class);
	}

	
	/**
	 * @return the license
	 */
	@JsonIgnore
	public License getLicense() {
		return license;
	}

	
	/**
	 * @param license the license to set
	 */
	@JsonIgnore
	public void setLicense(
		License license) {
		this.license = license;
		// The reverse direction: license is the source, and data is rewritten from it.
		this.data = JsonUtil.toJsonString(license);
	}

	/**
	 * Derived from the license creator. Null when no license is held.
	 */
	@JsonIgnore
	public String getOwnerUsername() { return this.license == null ? null : this.license.getCreatorUsername(); }
	/**
	 * The value is accepted and discarded. The owner username is always read from the license.
	 */
	@JsonIgnore
	public void setOwnerUsername( String username ) {}
	
}
