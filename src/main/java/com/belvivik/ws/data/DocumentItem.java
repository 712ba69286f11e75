/*
 * Plain holder for one stored document version with its own id, a version number and three dates.
 * It does not extend EntityInfo, so every field lives here.
 */
package com.belvivik.ws.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * One stored item (version) of a document, as listed in DocumentMetadata. Unknown JSON properties
 * are skipped instead of failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentItem {

	private String id;
	/**
	 * Boxed, so a missing version stays null rather than 0.
	 */
	private Integer version;
	/**
	 * created, lastModified and uploaded are set independently, and nothing checks their order;
	 * the Date objects are kept by reference.
	 */
	private Date created;
	private Date lastModified;
	private Date uploaded;

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(
		String id) {
		this.id = id;
	}

	/**
	 * @return the version
	 */
	public Integer getVersion() {
		return version;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(
		Integer version) {
		this.version = version;
	}

	/**
	 * @return the created
	 */
	public Date getCreated() {
		return created;
	}

	/**
	 * @param created the created to set
	 */
	public void setCreated(
		Date created) {
		this.created = created;
	}

	/**
	 * @return the lastModified
	 */
	public Date getLastModified() {
		return lastModified;
	}

	/**
	 * @param lastModified the lastModified to set
	 */
	public void setLastModified(
		Date lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * @return the uploaded
	 */
	public Date getUploaded() {
		return uploaded;
	}

	/**
	 * @param uploaded the uploaded to set
	 */
	public void setUploaded(
		Date uploaded) {
		this.uploaded = uploaded;
	}

}
