/*
 * Keeps a certificate's owner id, status and public certificate text for JSON. On the client it
 * also links the full Certificate object, which JSON never reads or writes.
 */
package com.belvivik.ws.data;

import com.belvivik.security.Certificate;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A user certificate. The id is the certificate id, publicKey is the JSON text of the public
 * certificate, and status holds a SecurityCredentialStatus name. The full certificate is attached
 * on the client from the query result by equal id, and is left out of JSON.
 */
public class UserCertificateInfo extends EntityInfo {
	private String userId;
	/**
	 * A plain string, so any status name is kept unchecked.
	 */
	private String status;
	/**
	 * Kept as JSON text; nothing here parses it or compares it with the attached certificate.
	 */
	private String publicKey;
	private Certificate certificate;

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}

	public String getPublicKey() {
		return publicKey;
	}
	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	@JsonIgnore
	public Certificate getCertificate() { return certificate; }
	@JsonIgnore
	public void setCertificate(Certificate certificate) { this.certificate = certificate; }
}
