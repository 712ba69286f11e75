/*
 * Adds company, status and two date-range filters to the inherited ListCriteria fields, each a
 * plain string with a getter and setter, null until set.
 */
package com.belvivik.ws.criteria;

/**
 * Filter for root key listings. status is a JSON array of status names; validFrom and expiry are
 * range strings.
 */
public class RootKeyCriteria extends ListCriteria {

	private String companyId;
	/**
	 * Raw JSON array text: the caller serializes the status names, and no parsing or check happens
	 * here.
	 */
	private String status;
	/**
	 * validFrom and expiry stay unparsed range strings.
	 */
	private String validFrom;
	private String expiry;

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

	/**
	 * @return the validFrom
	 */
	public String getValidFrom() {
		return validFrom;
	}

	/**
	 * @param validFrom the validFrom to set
	 */
	public void setValidFrom(
		String validFrom) {
		this.validFrom = validFrom;
	}

	/**
	 * @return the expiry
	 */
	public String getExpiry() {
		return expiry;
	}

	/**
	 * @param expiry the expiry to set
	 */
	public void setExpiry(
		String expiry) {
		this.expiry = expiry;
	}

}
