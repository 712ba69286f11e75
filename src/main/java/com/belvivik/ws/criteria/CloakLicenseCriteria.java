/*
 * Narrows license searches to a recipient and a resource, with a flag that chooses how much of
 * each license comes back; each value starts null.
 */
package com.belvivik.ws.criteria;

/**
 * Filter for cloak license listings by recipient and resource. infoOnly is boxed so that null
 * (not given) stays distinct from false; false asks for the license data too.
 */
public class CloakLicenseCriteria extends ListCriteria {

	private String recipient;
	private String resource;
	/**
	 * Because the type is boxed, getInfoOnly can return null, so callers must check it before
	 * unboxing to boolean.
	 */
	private Boolean infoOnly;

	/**
	 * @return the recipient
	 */
	public String getRecipient() {
		return recipient;
	}

	/**
	 * @param recipient the recipient to set
	 */
	public void setRecipient(
		String recipient) {
		this.recipient = recipient;
	}

	/**
	 * @return the resource
	 */
	public String getResource() {
		return resource;
	}

	/**
	 * @param resource the resource to set
	 */
	public void setResource(
		String resource) {
		this.resource = resource;
	}

	/**
	 * @return the infoOnly
	 */
	public Boolean getInfoOnly() {
		return infoOnly;
	}

	/**
	 * @param infoOnly the infoOnly to set
	 */
	public void setInfoOnly(
		Boolean infoOnly) {
		this.infoOnly = infoOnly;
	}

}
