package com.belvivik.ws.criteria;

import com.belvivik.util.StringUtil;

import java.util.Date;

/**
 * Filter for certificate listings. The three range strings validFrom, issued and expiry can be set
 * directly, or built from their start and end dates.
 */
public class CertificateCriteria extends ListCriteria {

	private String companyId;
	private String user;
	private String endpointId;
	private String issuer;
	private String validFrom;
	private String issued;
	private String expiry;
	private String status;
	/**
	 * These are boxed so that null (not given) stays distinct from false.
	 */
	private Boolean publicKeyOnly;
	private Boolean idOnly;
	
	/**
	 * These bounds are read only while the matching range string is null or empty.
	 */
	private Date issuedStart;
	private Date issuedEnd;
	private Date validFromStart;
	private Date validFromEnd;
	private Date expiryStart;
	private Date expiryEnd;
	
	
	/**
	 * @return the validFrom
	 */
	public String getValidFrom() {
		// A range set directly wins. Only a null or empty one is built from validFromStart and
		// validFromEnd. The result is then stored in the field, so later changes to those dates go
		// unseen until validFrom is cleared.
		if (StringUtil.isNullOrEmpty(this.validFrom)) {
			this.validFrom = StringUtil.getRange(validFromStart, validFromEnd);
		}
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
		// Same rule as getValidFrom, built from expiryStart and expiryEnd and stored once built.
		if (StringUtil.isNullOrEmpty(this.expiry)) {
			this.expiry = StringUtil.getRange(this.expiryStart, this.expiryEnd);
		}
		return expiry;
	}

	/**
	 * @param expiry the expiry to set
	 */
	public void setExpiry(
		String expiry) {
		this.expiry = expiry;
	}

	/**
	 * @return the issued
	 */
	public String getIssued() {
		// Same rule as getValidFrom, built from issuedStart and issuedEnd and stored once built.
		if (StringUtil.isNullOrEmpty(this.issued)) {
			this.issued = StringUtil.getRange(this.issuedStart, this.issuedEnd);
		}
		return issued;
	}

	/**
	 * @param issued the issued to set
	 */
	public void setIssued(
		String issued) {
		this.issued = issued;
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
	 * @return the issuer
	 */
	public String getIssuer() {
		return issuer;
	}

	/**
	 * @param issuer the issuer to set
	 */
	public void setIssuer(
		String issuer) {
		this.issuer = issuer;
	}

	public Boolean getPublicKeyOnly() {
		return publicKeyOnly;
	}

	public void setPublicKeyOnly(Boolean publicKeyOnly) {
		this.publicKeyOnly = publicKeyOnly;
	}

	public Boolean getIdOnly() {
		return idOnly;
	}

	public void setIdOnly(Boolean idOnly) {
		this.idOnly = idOnly;
	}

	
	/**
	 * @return the issuedStart
	 */
	public Date getIssuedStart() {
		return issuedStart;
	}

	/**
	 * @param issuedStart the issuedStart to set
	 */
	public void setIssuedStart(
		Date issuedStart) {
		this.issuedStart = issuedStart;
	}

	/**
	 * @return the issuedEnd
	 */
	public Date getIssuedEnd() {
		return issuedEnd;
	}

	/**
	 * @param issuedEnd the issuedEnd to set
	 */
	public void setIssuedEnd(
		Date issuedEnd) {
		this.issuedEnd = issuedEnd;
	}

	/**
	 * @return the validFromStart
	 */
	public Date getValidFromStart() {
		return validFromStart;
	}

	/**
	 * @param validFromStart the validFromStart to set
	 */
	public void setValidFromStart(
		Date validFromStart) {
		this.validFromStart = validFromStart;
	}

	/**
	 * @return the validFromEnd
	 */
	public Date getValidFromEnd() {
		return validFromEnd;
	}

	/**
	 * @param validFromEnd the validFromEnd to set
	 */
	public void setValidFromEnd(
		Date validFromEnd) {
		this.validFromEnd = validFromEnd;
	}

	/**
	 * @return the expiryStart
	 */
	public Date getExpiryStart() {
		return expiryStart;
	}

	/**
	 * @param expiryStart the expiryStart to set
	 */
	public void setExpiryStart(
		Date expiryStart) {
		this.expiryStart = expiryStart;
	}

	/**
	 * @return the expiryEnd
	 */
	public Date getExpiryEnd() {
		return expiryEnd;
	}

	/**
	 * @param expiryEnd the expiryEnd to set
	 */
	public void setExpiryEnd(
		Date expiryEnd) {
		this.expiryEnd = expiryEnd;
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

	
}
