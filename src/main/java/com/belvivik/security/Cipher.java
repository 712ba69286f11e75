/*
 * The operations that Certificate drives: setCipher loads the certificate's key once through
 * loadKey, then each encrypt or decrypt call begins with reset. getBlockSize is the unit that
 * tweaked offsets must be a multiple of.
 */
package com.belvivik.security;

public interface Cipher {
	
	int status();
	
	void loadKey(final CryptoKey key) throws CipherException;

	int getBlockSize();

	byte[] encrypt(byte[] in) throws Cipher.CipherException;
	/**
	 * The passphrase is whatever the caller handed to Certificate.decrypt.
	 */
	byte[] decrypt(byte[] in, String passphrase) throws Cipher.CipherException;
	
	void reset();
	
	/**
	 * Base cipher exception:
	 */
	class CipherException extends Exception {

		private static final long serialVersionUID = 1L;

		public CipherException() {
			super();
		}
		
		public CipherException(String msg) {
			super(msg);
		}
	}
	
	/**
	 * Cipher key exception:
	 */
	class CipherKeyNotLoadedException extends CipherException {

		private static final long serialVersionUID = 1L;
		
		/**
		 * Being a CipherException subtype, it is caught by any handler for the base type.
		 */
		public CipherKeyNotLoadedException() {
			super();
		}
		
		public CipherKeyNotLoadedException(String msg) {
			super(msg);
		}
	}
	
	/**
	 * Cipher type missmatch exception:
	 */
	class CipherTypeMissmatchException extends CipherException {

		private static final long serialVersionUID = 1L;
		
		public CipherTypeMissmatchException() {
			super();
		}
		
		public CipherTypeMissmatchException(String msg) {
			super(msg);
		}
	}
}
