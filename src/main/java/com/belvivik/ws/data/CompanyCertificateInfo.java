/*
 * Keeps the issuer id for JSON and, on the client side, links the certificate object and the
 * issuer's UserInfo, which JSON never reads or writes.
 */
package com.belvivik.ws.data;

import com.belvivik.security.Certificate;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A company root key. The id is the certificate id. The certificate and the issuer are attached on
 * the client from the lists of the query result, and are left out of JSON; a null certificate
 * means the root key is not set up.
 */
public class CompanyCertificateInfo extends EntityInfo {
	private String issuerId;
	private Certificate certificate;
	private UserInfo issuerInfo;

	public String getIssuerId() {
		return issuerId;
	}
	public void setIssuerId(String issuerId) {
		this.issuerId = issuerId;
	}

	@JsonIgnore
	public Certificate getCertificate() { return certificate; }
	@JsonIgnore
	public void setCertificate(Certificate certificate) { this.certificate = certificate; }

	/**
	 * Setter only: the issuer info is stored but cannot be read back through this class.
	 */
	@JsonIgnore
	public void setIssuerInfo(UserInfo issuerInfo) { this.issuerInfo = issuerInfo; }
}
