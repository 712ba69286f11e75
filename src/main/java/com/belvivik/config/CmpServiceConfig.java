/*
 * A bean of four properties with getters and setters: the gateway name, the gateway's
 * Diffie-Hellman key and parameters, and an RSA key held as a Certificate.
 */
package com.belvivik.config;

import com.belvivik.security.Certificate;
import com.belvivik.security.DHKeyInfo;
import com.belvivik.security.DHParamInfo;

/**
 * The CMP gateway's parameters, as GetConfig returns them: the gateway name, its Diffie-Hellman
 * public key and parameters, and its RSA public key for encrypting passwords.
 */
public class CmpServiceConfig {
	private String gateway;
	/**
	 * The gateway's Diffie-Hellman key, used together with dhParams; the RSA key is the separate
	 * field below.
	 */
	private DHKeyInfo publicKey;
	private DHParamInfo dhParams;
	private Certificate rsaPubilcKey;

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public DHKeyInfo getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(DHKeyInfo publicKey) {
		this.publicKey = publicKey;
	}

	public DHParamInfo getDhParams() {
		return dhParams;
	}

	public void setDhParams(DHParamInfo dhParams) {
		this.dhParams = dhParams;
	}

	public Certificate getRsaPubilcKey() {
		return rsaPubilcKey;
	}

	public void setRsaPubilcKey(Certificate rsaPubilcKey) {
		this.rsaPubilcKey = rsaPubilcKey;
	}
}
