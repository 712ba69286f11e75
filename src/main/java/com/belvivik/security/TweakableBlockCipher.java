package com.belvivik.security;

/**
 * Decryption needs the same tweak that encryption used.
 */
public interface TweakableBlockCipher extends Cipher {
	
	/**
	 * Decrypt the input using the given tweak.
	 * @param in
	 * @param tweak
	 * @param mid_length
	 * @return
	 */
	public byte[] decrypt(byte[] in, long tweak, int mid_length) throws Cipher.CipherException;

    /**
     * Encrypt the input using the given tweak.
     * @param in
     * @param tweak
     * @param mid_length
     * @return
     */
    public byte[] encrypt(byte[] in, long tweak, int mid_length)
    		throws CipherException;
}
