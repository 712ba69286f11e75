package com.belvivik.ws.criteria;

/**
 * Filter for license listings. No field is derived, so each getter returns exactly what was set.
 */
public class LicenseCriteria extends ListCriteria {

	private String itemId;
	private String certId;
	private String user;
	private String endpointId;
	/**
	 * Boxed so that null (not given) stays distinct from false.
	 */
	private Boolean infoOnly;
	
	/**
	 * @return the itemId
	 */
	public String getItemId() {
		return this.itemId;
	}
	
	/**
	 * @param itemId the itemId to set
	 */
	public void setItemId(
		String itemId) {
		this.itemId = itemId;
	}
	
	/**
	 * @return the certId
	 */
	public String getCertId() {
		return certId;
	}
	
	/**
	 * @param certId the certId to set
	 */
	public void setCertId(
		String certId) {
		this.certId = certId;
	}
	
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
	
	/**
	 * @return the endpointId
	 */
	public String getEndpointId() {
		return endpointId;
	}
	
	/**
	 * @param endpointId the endpointId to set
	 */
	public void setEndpointId(
		String endpointId) {
		this.endpointId = endpointId;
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
