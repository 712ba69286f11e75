package com.belvivik.security;

/**
 * A key is loaded first; PgpSigner signs with a secret key and verifies with a public or secret
 * one.
 */
public interface Signer {
	
	/**
	 * Exception thrown for general signer failures.
	 */
	public static class SignerException extends Exception {
		private static final long serialVersionUID = 1L;

		public SignerException(String detailMessage) {
			super(detailMessage);
		}

		/**
		 * Keeps the underlying cause, as PgpSigner.sign does.
		 */
		public SignerException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		/**
		 * The message becomes the cause's toString().
		 */
		public SignerException(Throwable throwable) {
			super(throwable);
		}
	}
	
	/**
	 * Load the key to use for signing or verification.
	 * @param key The key.  May be private or public depending on use direction.
	 */
	public void loadKey(CryptoKey key) throws SignerException;;
	
	/**
	 * Sign the input blob.
	 * @param in The input.
	 * @param passphrase The passphrase to unlock private keys.  Must be provided.
	 * @return The signature.
	 * @throws SignerException 
	 */
	public byte[] sign(byte[] in, String passphrase) throws SignerException;
	
	/**
	 * Verify the signed input.
	 * @param in The signed input.
	 * @return The text of the message.
	 * @throws SignerException 
	 */
	public byte[] verify(byte[] in) throws SignerException;
	
	/**
	 * Get the status of the implementation.  0 means all is well.
	 * @return
	 */
	public int status();
	
	/**
	 * Reset the engine to its default state.
	 */
	public void reset();
}
