/*
 * Picks a new cipher per call. Both PGP key types get PgpCipher. A symmetric key gets XtsAesCipher
 * for the name "xts" in any letter case and AesCipher otherwise. Other types get null.
 */
package com.belvivik.security;

public class CipherFactory {
	
	public static Cipher get(CryptoKeyType keyType, String cipherName) {
		Cipher cipher = null;		
		switch(keyType) {

		case PUBLIC:
		case SECRET:
			cipher = new PgpCipher();
			break;

        case SYMMETRIC: {
            if(cipherName != null && cipherName.toLowerCase().equals("xts")) {
                cipher = new XtsAesCipher();
            } else {
                cipher = new AesCipher();
            }
        }
		break;
		default:
			cipher = null;
		}
		return cipher;
	}

	public static boolean isTweaked(String cipherName) {
		// A null name throws NullPointerException here, while get treats null as AES.
		return cipherName.toLowerCase().equals("xts");
	}
}
