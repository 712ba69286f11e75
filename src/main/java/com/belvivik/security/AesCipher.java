/*
 * Encrypts and decrypts byte arrays with AES in CBC mode and PKCS7 padding using the SpongyCastle
 * lightweight API. A symmetric key must be loaded first through loadKey; encrypt and decrypt then
 * reinitialize the shared buffered cipher for their direction and hand the input to process. One
 * cipher instance is reused across calls, so calls on a single object must not overlap.
 */
package com.belvivik.security;

import com.belvivik.logging.Log;
import com.belvivik.logging.ServiceLogger;

import org.spongycastle.crypto.BlockCipher;
import org.spongycastle.crypto.BufferedBlockCipher;
import org.spongycastle.crypto.engines.AESFastEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.BlockCipherPadding;
import org.spongycastle.crypto.paddings.PKCS7Padding;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

public class AesCipher implements Cipher {

	private ServiceLogger logger = Log.getLogger(this.getClass());
	private CBCBlockCipher bc = null;
	private BufferedBlockCipher bbc = null;
	private CryptoKey key = null;
	
	public AesCipher() {
		BlockCipher engine = new AESFastEngine();
		bc = new CBCBlockCipher(engine);
        BlockCipherPadding blockCipherPadding = new PKCS7Padding();
        bbc = new PaddedBufferedBlockCipher(bc, blockCipherPadding);
	}
	
	@Override
	public void loadKey(CryptoKey key) 
			throws CipherTypeMissmatchException, IllegalArgumentException {
		
		if (key == null) {
			throw new IllegalArgumentException("Cannot load null key!");
		}
		
		// Only keys reporting SYMMETRIC are accepted; others raise CipherTypeMissmatchException
		// and leave any previously loaded key in place.
		if (key.getKeyType() != CryptoKeyType.SYMMETRIC) {
			throw new CipherTypeMissmatchException();
		}
		
		this.key = key;
	}
	
	@Override
	public int getBlockSize() {
		return (bbc != null)? bbc.getBlockSize() : 128;
	}

	@Override
	public byte[] encrypt(byte[] in) throws CipherException {
		
		if (in == null) {
			throw new IllegalArgumentException("Cannot encrypt null input!");
		}
		
		if (key == null) {
			throw new CipherKeyNotLoadedException();
		}
		
        byte[] raw_key = key.getSymmetricKey().getEncoded();
		byte[] iv = new byte[16];
		
		for (int i = 0; i < 16; i++) {
			iv[i] = (byte) 0x00;
		}
               
        // Reinitializing before each call resets the buffered state, so leftover bytes from an
        // earlier operation are not carried into this one.
        bbc.init(true, new ParametersWithIV(
        		new KeyParameter(raw_key), iv));
        return process(in);
	}

	@Override
	public byte[] decrypt(byte[] in, String passphrase) 
			throws CipherException {

		if (in == null) {
			throw new IllegalArgumentException("Cannot decrypt null input!");
		}
		
		if (key == null) {
			throw new CipherKeyNotLoadedException();
		}
		
        byte[] raw_key = key.getSymmetricKey().getEncoded();
		
        bbc.init(false, new KeyParameter(raw_key));
        return process(in);
	}
	
	/**
	 * getOutputSize is an upper bound, so the result is trimmed to the bytes actually written.
	 * Example: encrypting 20 bytes sizes 32 and writes 16 plus 16; decrypting those 32 sizes 32,
	 * writes 16 then 4 in doFinal, and returns 20 bytes. Any library failure, including bad
	 * padding, becomes a CipherException.
	 */
	private byte[] process(byte[] in) throws CipherException {
		int out_size = bbc.getOutputSize(in.length);
		byte[] out = new byte[out_size];
		int nb = 0, f = 0;
		
		try {
			nb = bbc.processBytes(in, 0, in.length, out, 0);
			f = bbc.doFinal(out, nb);
		} catch (Exception e) {
			logger.warn("Unable to process AES block(s) : {}", e.toString());
			e.printStackTrace();
			throw new CipherException();
		}
		
		nb += f;
		if (nb != out.length) {
			byte[] truncated = new byte[nb];
			System.arraycopy(out, 0, truncated, 0, nb);
			out = truncated;
		}
		
		return out;
	}
	
	@Override
	public int status() {
		return 0;
	}

	@Override
	public void reset() {
		bbc.reset();
	}
}
