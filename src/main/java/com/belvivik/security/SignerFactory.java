package com.belvivik.security;

public class SignerFactory {
	
	/**
	 * The factory method for getting a signer of the appropriate type.
	 * @param keyType The type of key.
	 * @return A PGP signer for secret or public keys, null otherwise.
	 */
	public static Signer get(CryptoKeyType keyType) {
		PgpSigner signer = null;
		// A null keyType throws NullPointerException here; every type other than PUBLIC and SECRET
		// yields null.
		switch (keyType) {
		case PUBLIC:
		case SECRET:
			signer = new PgpSigner();
			break;
		default:
		};
		return signer;
	}
}
