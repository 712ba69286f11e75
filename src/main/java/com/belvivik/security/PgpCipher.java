/*
 * Encrypts and decrypts byte arrays as OpenPGP messages through the Spongy Castle provider
 * registered as "SC", after loadKey has set a public or secret key. encrypt wraps the input in a
 * literal data packet, compresses it and encrypts it to the key's public part under a random
 * session key, optionally ASCII-armored. decrypt reverses this with the secret key and its
 * passphrase: it finds the encrypted packet by key ID, unwraps compression and the literal packet,
 * and checks the integrity packet when one is present. Fields hold the armor, compression,
 * symmetric algorithm and internal file name settings used by both directions.
 */
package com.belvivik.security;

import android.annotation.SuppressLint;

import com.belvivik.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.bcpg.ArmoredOutputStream;
import org.spongycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openpgp.PGPCompressedData;
import org.spongycastle.openpgp.PGPCompressedDataGenerator;
import org.spongycastle.openpgp.PGPEncryptedDataGenerator;
import org.spongycastle.openpgp.PGPEncryptedDataList;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPLiteralData;
import org.spongycastle.openpgp.PGPLiteralDataGenerator;
import org.spongycastle.openpgp.PGPObjectFactory;
import org.spongycastle.openpgp.PGPOnePassSignatureList;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPPublicKeyEncryptedData;
import org.spongycastle.openpgp.PGPUtil;
import org.spongycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;
import org.spongycastle.util.io.Streams;

public class PgpCipher implements Cipher
{
	private static Logger logger = LoggerFactory.getLogger(PgpCipher.class);
	private CryptoKey key = null;
	private boolean enable_armor = false;
	/**
	 * When true, encrypt adds an integrity packet, which decrypt then verifies after reading the
	 * content.
	 */
	private boolean enable_integrity_check = true;
	private int compression = PGPCompressedData.ZIP;
	/**
	 * Symmetric session cipher used by encrypt; it also drives getBlockSize, which gives 64 for
	 * this default.
	 */
	private int symmetric = SymmetricKeyAlgorithmTags.CAST5;
	private String file_name = "data";
  
  public PgpCipher()
	{
		// Registers the provider at the highest priority only when no "SC" provider exists yet, so
		// creating many instances adds it once.
		if (Security.getProvider("SC") == null) Security.insertProviderAt(new BouncyCastleProvider(),1);
	}

  @Override public void loadKey(CryptoKey key) throws CipherTypeMissmatchException
  {
    if (key == null) throw new IllegalArgumentException();
    // Either key type is accepted here; decrypt later demands SECRET, and encrypt needs the key's
    // public part.
    if (key.getKeyType() != CryptoKeyType.PUBLIC && key.getKeyType() != CryptoKeyType.SECRET) throw new CipherTypeMissmatchException();
    this.key = key;
  }
  
  /**
   * Gets the block size for the current symmetric cipher in bits
   * 
   * @return the symmetric cipher's block size in bits
   */
  @Override public int getBlockSize()
  {
  	// 128 bits applies to any algorithm not listed below; each listed cipher uses 64-bit blocks.
  	int blockSize = 128;
  	switch (symmetric)
  	{
  	case SymmetricKeyAlgorithmTags.CAST5:
  	case SymmetricKeyAlgorithmTags.TRIPLE_DES:
  		blockSize = 64;
  		break;
  	case SymmetricKeyAlgorithmTags.IDEA:
  		blockSize = 64;
  		break;
  	case SymmetricKeyAlgorithmTags.BLOWFISH:
  		blockSize = 64;
  		break;
  	case SymmetricKeyAlgorithmTags.SAFER:
  		blockSize = 64;
  		break;
  	case SymmetricKeyAlgorithmTags.DES:
  		blockSize = 64;
  		break;
  	}
  	return blockSize;
  }

	/**
	 * Builds a literal data packet inside a compressed data packet, recording file_name and the
	 * current time. The literal stream must be closed before the compression stream so its content
	 * is flushed and finished before bout is read.
	 */
	protected byte[] makeCompressedLiteralData(byte[] in) throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		PGPCompressedDataGenerator comData = new PGPCompressedDataGenerator(compression);
		OutputStream comOut = comData.open(bout);
		PGPLiteralDataGenerator lData = new PGPLiteralDataGenerator();
		OutputStream pOut = lData.open(comOut, PGPLiteralData.BINARY, file_name, in.length, new Date());
		pOut.write(in);
		pOut.close();
		comOut.close();
		byte[] out = bout.toByteArray();
		return out;
	}	
	  
		@SuppressLint("TrulyRandom")
    @Override public byte[] encrypt(byte[] in) throws CipherException {
			
	    if (key == null || in == null) throw new IllegalArgumentException();
      CryptoKeyType keyType = key.getKeyType();
      if (keyType != CryptoKeyType.PUBLIC && keyType != CryptoKeyType.SECRET) throw new CipherTypeMissmatchException();
      if (key.getPublicKey() == null) {
        throw new CipherException();
      }
	    // The session key comes from a fresh SecureRandom, and the integrity packet follows
	    // enable_integrity_check.
	    PGPEncryptedDataGenerator encGen = new PGPEncryptedDataGenerator(new JcePGPDataEncryptorBuilder(symmetric).setWithIntegrityPacket(enable_integrity_check).setSecureRandom(new SecureRandom()).setProvider("SC"));
	    try {
	      byte[] com_in = makeCompressedLiteralData(in);
	      
	      encGen.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(key.getPublicKey()).setProvider("SC"));
	      
	      ByteArrayOutputStream bout = new ByteArrayOutputStream();

	      OutputStream out = bout;
	      // With armor on, the encrypted stream writes through the armor encoder into bout.
	      if (enable_armor) {
	          ArmoredOutputStream aout = new ArmoredOutputStream(bout);
	          out = aout;
	      }
	      
	      // The length given is that of the compressed literal data, not the original input.
	      // Closing cout completes the encrypted packet, and closing out then ends the armor when
	      // it is used, so both closes must happen before bout is read.
	      OutputStream cout = encGen.open(out, com_in.length);

	      cout.write(com_in);

	      cout.close();

	      out.close();
	      
	      return bout.toByteArray();
	    } catch (Exception e) {
	        logger.warn("Failed to encrypt: ", e);
	        throw new CipherException();
	    }
	}

	/**
	 * Decrypts PGP encoded data with the loaded secret key. If the message
	 * fails its integrity check, a CipherException is thrown.
	 *   
	 * @param in	PGP encoded data
	 * @param passphrase	passphrase of the secret key
	 * @return decrypted data
	 * @throws Cipher.CipherException
	 * @throws IllegalArgumentException
	 */
	@Override public byte[] decrypt(byte[] in, String passphrase) throws CipherException
	{
		// Null or empty input and passphrase are rejected outside the try, so this
		// IllegalArgumentException reaches the caller unchanged.
		if (	in == null || 
				passphrase == null	||
				in.length == 0 ||
				passphrase.length() == 0)
		{
			throw new IllegalArgumentException("No input or no passphrase!");
		}
		if (key.getKeyType() != CryptoKeyType.SECRET) throw new CipherTypeMissmatchException();
		ByteArrayInputStream b_in = new ByteArrayInputStream(in);
		ByteArrayOutputStream b_out = new ByteArrayOutputStream();

		try 
		{	
			// Accepts both armored and binary input.
			InputStream d_in = PGPUtil.getDecoderStream(b_in);
			
			PGPObjectFactory pgpF = new PGPObjectFactory(d_in);
			PGPEncryptedDataList enc;
			
			// When the first object is not the encrypted data list, the next object is read and
			// cast; a wrong type there fails the cast and ends as a CipherException.
			Object first = pgpF.nextObject();
			if (first instanceof PGPEncryptedDataList) 
			{
			    enc = (PGPEncryptedDataList)first;
			} 
			else 
			{
				// otherwise the encrypted data list is expected as the next object
				enc = (PGPEncryptedDataList)pgpF.nextObject();
			}
			
			if (enc == null)
			{
				throw new CipherException("Invalid input.");
			}
			
			PGPPublicKeyEncryptedData pbe = null;
	
			// find the encrypted data packet addressed to our key
			Iterator pbeIterator = enc.getEncryptedDataObjects();
			boolean pub_key_found = false;
			// Stops at the first packet whose key ID equals the loaded key's public key ID,
			// logging each packet that does not match.
			while (!pub_key_found && pbeIterator.hasNext())
			{
				pbe = (PGPPublicKeyEncryptedData)pbeIterator.next();
				if (pbe.getKeyID() == key.getPublicKey().getKeyID())
				{
					pub_key_found = true;
				}
				else 
				{
					logger.warn("keyid {} doesn't match incoming keyid {}.",
							StringUtil.getHexString(key.getPublicKey().getKeyID()), 
							StringUtil.getHexString(pbe.getKeyID()));
				}
			}
			
			if (!pub_key_found) 
			{
			    // This exception is thrown inside the try, so it is caught below and reaches the
			    // caller as a CipherException, as does the "Invalid input." one above.
			    throw new IllegalArgumentException("Key ID does not match the secret key");
			}
	
			// Unlocks the private key with the passphrase; if this throws, for example on a wrong
			// passphrase, the caller also gets a CipherException.
			PGPPrivateKey priv = key.getSecretKey().extractPrivateKey (
			    new JcePBESecretKeyDecryptorBuilder().setProvider("SC").build(passphrase.toCharArray()));
	
			InputStream clear = pbe.getDataStream(new JcePublicKeyDataDecryptorFactoryBuilder().setProvider("SC").build(priv));

			Object message = new PGPObjectFactory(clear).nextObject();
			// Unwraps one level of compression, matching what encrypt produces.
			if (message instanceof PGPCompressedData) {
			    PGPCompressedData cData = (PGPCompressedData)message;
			    message = new PGPObjectFactory(cData.getDataStream()).nextObject();
			}
			
			if (message instanceof PGPLiteralData) 
			{
			    PGPLiteralData ld = (PGPLiteralData)message;
	
			    InputStream unc = ld.getInputStream();
			    Streams.pipeAll(unc, b_out);
			} 
			else if (message instanceof PGPOnePassSignatureList) 
			{
			    throw new PGPException("encrypted message contains a signed message - not literal data.");
			} 
			else 
			{
			    throw new PGPException("message is not a simple encrypted file - type unknown.");
			}

			// The integrity check runs only after the whole literal stream has been piped out,
			// because verification needs all decrypted data read first; messages without integrity
			// protection skip it.
			if (pbe.isIntegrityProtected()) {
			    if (pbe.verify() == false) throw new PGPException("message failed integrity check");
			}
		}
		catch (Exception e)
		{
			logger.error("Failed to decrypt: ",e);
			throw new CipherException();
		}
		return b_out.toByteArray();
	}

	@Override
	public void reset() 
	{
		// nothing to do
	}

	@Override public int status()
	{
		return 0;
	}
	
	/**
	 * Returns an archive's internal file name
	 * @return the internal file name
	 */
	public String getFileName()
	{
		return file_name;
	}

	/**
	 * Sets an archive's internal file name; null is ignored
	 * @param file_name the internal file name
	 */
	public void setFileName(String file_name)
	{
		if (file_name != null) this.file_name = file_name;
	}
}
