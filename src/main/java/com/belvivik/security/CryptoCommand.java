/*
 * Bundles a security action, a passphrase and a certificate into a data object of type
 * CRYPTO_COMMAND. Both constructors set the type after super(), so it does not depend on the
 * parent's default.
 */
package com.belvivik.security;

import com.belvivik.data.DataObject;
import com.belvivik.enumeration.DataObjectType;

public class CryptoCommand extends DataObject {

	/**
	 * Stays ENCRYPT unless the action constructor or setAction replaces it.
	 */
	protected SecurityAction action = SecurityAction.ENCRYPT;
	protected String passphrase = null;
	/**
	 * Starts null; nothing here checks that it is set before use.
	 */
	protected Certificate cert = null;

	public CryptoCommand() {
		super();
		this.type = DataObjectType.CRYPTO_COMMAND;
	}
	
	public CryptoCommand(SecurityAction action) {
		super();
		this.type = DataObjectType.CRYPTO_COMMAND;
		this.action = action;
	}
	
	public SecurityAction getAction() {
		return action;
	}

	public void setAction(SecurityAction action) {
		this.action = action;
	}
	
	public Certificate getCertificate() {
		return cert;
	}
	
	public void setCertificate(Certificate cert) {
		this.cert = cert;
	}
	
	public String getPassphrase() {
		return passphrase;
	}
	
	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}
}
