/*
 * A create-certificate command carrying the requested key type, id, passphrase and expiry. prepare
 * sets all four at once and the full constructor calls it. The no-argument constructor leaves the
 * type SYMMETRIC and the expiry null until the setters run.
 */
package com.belvivik.security;

import java.util.Date;

public class CertificateCommand extends CryptoCommand {

	protected CryptoKeyType certType = CryptoKeyType.SYMMETRIC;
	private Date expiry = null;
	
	public CertificateCommand() {
		super(SecurityAction.CREATE_CERT);
	}
		
	public CertificateCommand(CryptoKeyType type, String id, String passphrase, Date expiry) {
		super(SecurityAction.CREATE_CERT);
		prepare(type, id, passphrase, expiry);
	}

	public void prepare(CryptoKeyType type, String id, String passphrase, Date expiry) {
		setPassphrase(passphrase);
		this.certType = type;
		// The id goes into the inherited id field; the passphrase goes to the parent command.
		this.id = id;
		this.expiry = expiry;
	}
	
	public void setExpiry(Date expiry) {
		this.expiry = expiry;
	}
	
	public Date getExpiry() {
		return expiry;
	}
	
	public void setCertificateType(CryptoKeyType type) {
		this.certType = type;
	}
	
	public CryptoKeyType getCertificateType() {
		return certType;
	}
}
