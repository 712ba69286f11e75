/*
 * Adds to the key-value bundle an encrypted-parameter byte array that is held as a plain field,
 * not under a bundle key.
 */
package com.belvivik.ws.cmp.params;

import com.belvivik.data.CBundle;

public class CmpParamBase extends CBundle {

	private byte[] encryptedParams;

	public byte[] getEncryptedParams() {
		return encryptedParams;
	}

	public void setEncryptedParams(byte[] encryptedParams) {
		this.encryptedParams = encryptedParams;
	}
	
}
