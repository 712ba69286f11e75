package com.belvivik.security;

import android.annotation.SuppressLint;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.bcpg.HashAlgorithmTags;
import org.spongycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.generators.DHKeyPairGenerator;
import org.spongycastle.crypto.generators.DHParametersGenerator;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.params.DHKeyGenerationParameters;
import org.spongycastle.crypto.params.DHParameters;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.operator.PGPDigestCalculator;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.spongycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;

/**
 * Random generator.  Generate keys of various types.
 * 
 */
public class RandomGenerator {

	private static Logger logger = LoggerFactory.getLogger(RandomGenerator.class);

	/**
	 * Singleton; the generators below are static and shared by every caller once init has run.
	 */
	private static volatile RandomGenerator g = null;
	private static KeyPairGenerator kpg = null;
	private static KeyGenerator kg = null;
	private static SecureRandom sr = null;
	
	public static final int RSA_KEY_SIZE = 2048;
	public static final int AES_KEY_SIZE = 256;
	public static final int DH_KEY_SIZE = 1024;
	public static final int PASSPHRASE_SIZE = 32;
	public static final int PAILLIER_KEY_SIZE = 1024;
	public static final int HMAC_KEY_SIZE = 32;

	/* Diffie-Hellman 1024 bit key parameters */
	private static BigInteger DH_P = new BigInteger("157745347060232774502298427136899268918648023524898860874927465249994746798513655431973027160669858930212424196037154329887141953161438721754567953520695764853344540614839251124401675909465054941030594133309345615393522725637667844226831811471296699797566212447891900745592382691008687825500161267817123216963");
	/**
	 * The shared group is DH_P with generator 2, and both sides of an exchange must use the same
	 * values.
	 */
	private static BigInteger DH_G = new BigInteger("2");
	private static DHParameters dhParams = null;

	/**
	 * Sizes in bytes: 32 bytes is 256 bits, matching AES_KEY_SIZE, and 256 bytes is 2048 bits,
	 * matching RSA_KEY_SIZE.
	 */
	public static int symmetricKeySize() { return HMAC_KEY_SIZE; };
	public static int asymmetricKeySize() { return 256; }
	
	/**
	 * Return permissible alphabet for passphrases.
	 */
	public static final String alphabet = new String("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890`~!@#$%^&*()-=_+[]{}|:',./<>?");
	public static final String simpleAlphabet = new String("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890");
	/**
	 * With 32 characters each one carries 5 bits, so a 32-character simple passphrase carries 160
	 * bits.
	 */
	public static final String base32Alphabet = new String("abcdefghijklmnopqrstuvwxyz234567");
	
	/**
	 * Random generator exception.
	 */
	public static class RandomGeneratorException extends Exception {
		private static final long serialVersionUID = 1L;
		public RandomGeneratorException() { super(); }
		public RandomGeneratorException(String msg) { super(msg); }
	}
			
	/**
	 * Private constructor.
	 * @throws RandomGeneratorException Thrown if initialization fails.
	 */
	private RandomGenerator() throws RandomGeneratorException {
		init();
	}
	
	/**
	 * Initialize the precious generators.
	 * @throws RandomGeneratorException Thrown if something goes wrong.
	 */
	@SuppressLint("TrulyRandom")
	private static void init() throws RandomGeneratorException {
		// kpg stays null until initialization succeeds, so a null kpg means init has not yet
		// completed.
		if (kpg == null) {
			
			try {
				// A failure here is only logged, and generation continues with the platform
				// SecureRandom.
				PRNGFixes.apply();
			} catch (Exception e) {
				logger.warn("Unable to appy PRNG fixes.");
			}

			try {
				if (Security.getProvider("SC") == null) {
					Security.insertProviderAt(new BouncyCastleProvider(), 1);
				}
				kpg = KeyPairGenerator.getInstance("RSA", "SC");
				kg = KeyGenerator.getInstance("AES", "SC");
				// This one SecureRandom serves raw bytes, passphrases and DH keys.
				sr = new SecureRandom();
				// Installs the default DH parameters; the static setters can later replace them
				// for all callers.
				dhParams = new DHParameters(DH_P, DH_G);
			} catch (Exception e) {
				logger.error("RandomGenerator: Unable to initialize: ", e);
				throw new RandomGeneratorException();
			}

			kpg.initialize(RandomGenerator.RSA_KEY_SIZE);
			kg.init(RandomGenerator.AES_KEY_SIZE);
		}
	}
	
	private static Object singleton_lock = new Object();
	
	/**
	 * Get the singleton instance.
	 * @return The instance.
	 * @throws RandomGeneratorException Thrown if there is a problem creating the instance.
	 */
	public static RandomGenerator getInstance() throws RandomGeneratorException {
		// Double-checked under singleton_lock, so concurrent first calls build only one instance.
		if (RandomGenerator.g == null) {
			synchronized (singleton_lock) {				
				if (RandomGenerator.g == null) {
					g = new RandomGenerator();
				}
			}
		}
		return g;
	}

	/**
	 * Generate an RSA key pair.
	 * @return An RSA key pair.
	 */
	public KeyPair generateKeyPair() { return kpg.generateKeyPair(); }
	
	/**
	 * Generate an AES key.
	 * @return An AES key.
	 */
	public SecretKey generateSymmetricKey() {
		return kg.generateKey(); 
	}
	
	/**
	 * Generate a flood of random bytes.
	 * @param out An allocated block of memory to fill.
	 */
	public void generateRandom(byte[] out) {
		sr.nextBytes(out);
	}

	/**
	 * Generate a simple passphrase.
	 * @return A 32-character simple passphrase.
	 */
	public String generateSimplePassphrase() {
		return generateSimplePassphrase(PASSPHRASE_SIZE);
	}

	/**
	 * Generate a simple passphrase of size len.
	 * @param len The size of the passphrase to generate.
	 * @return A length len simple passphrase.
	 */
	public String generateSimplePassphrase(int len) {
		// Uses base32Alphabet, not simpleAlphabet.
		return generatePassphrase(base32Alphabet, len);
	}

	/**
	 * Generates a 32-character passphrase.
	 * @return A 32-character passphrase.
	 */
	public String generatePassphrase() {
		return generatePassphrase(alphabet, PASSPHRASE_SIZE);
	}

	/**
	 * Generates a passphrase of specified length.
	 * @param alphabet A legal alphabet.  Null for default.
	 * @param length Desired length.  0 for default.
	 * @return The randomly generated passhrase.
	 */
	public String generatePassphrase(String alphabet, int length) {
		// A null alphabet gives the default, but an empty one makes nextInt(0) throw
		// IllegalArgumentException.
		if (alphabet == null) { alphabet = RandomGenerator.alphabet; }
		if (length <= 0) { length = PASSPHRASE_SIZE; }
		StringBuilder s = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each index is equally likely, so a character listed twice in the alphabet is picked
			// twice as often.
			s.append(alphabet.charAt(sr.nextInt(alphabet.length())));
		}
		return s.toString();
	}
	
	/**
	 * Generate an HMAC key.
	 * @return A new random symmetric key of the standard size.
	 */
	public byte[] generateHmacKey() {
		byte[] key = new byte[HMAC_KEY_SIZE];
		generateRandom(key);
		return key;
	}
	
	/**
	 * Generate a key of the specified type.  Return a CryptoKey instance.
	 * @param type The desired key type.
	 * @param id User ID to tag the key or null.  Mandatory for secret key.
	 * @param passphrase Passphrase to protect secret key.  Mandatory for secret key.
	 * @return A newly generated key.
	 * @throws RandomGeneratorException Thrown if the key cannot be created.
	 */
	public CryptoKey generateKey(CryptoKeyType type, String id, String passphrase) throws RandomGeneratorException {
		// Only SECRET needs an id and a passphrase; the other types ignore them.
		if (type == null || (type == CryptoKeyType.SECRET && (id == null || id.isEmpty() || passphrase == null || passphrase.length() == 0))) {
			throw new IllegalArgumentException("Invalid key generation parameters.");
		}
		CryptoKey key = new CryptoKey();
		try {
			switch (type) {
			case SECRET:
				PGPSecretKey secretKey = generatePGPSecretKey(id, passphrase);
				key.setSecretKey(secretKey);
				break;
			case SYMMETRIC:
				SecretKey symmetricKey = generateSymmetricKey();
				key.setSymmetricKey(symmetricKey);
				break;
			case HASH:
				byte[] hkey = generateHmacKey();
				key.setHashKey(hkey);
				break;
			case DH_PRIVATE:
				DHKeyInfo dhKey = generateDHKey(null);
				key.setDiffieHellmanKey(dhKey);
				break;
			case DH_PUBLIC:
				// Public halves are not generated on their own; these cases surface as
				// RandomGeneratorException.
				throw new Exception();
			case PUBLIC:
				throw new Exception();
			default:
				throw new Exception();
			}
		} catch (Exception e) {
			logger.error("Unable to generate key.", e);
			throw new RandomGeneratorException();
		}
		return key;
	}
	
	/**
	 * Generate a PGP secret key.
	 * @param id User ID to tag the key.  Cannot be null or empty.
	 * @param passphrase Private key protection passphrase.  Cannot be null or empty.
	 * @return A newly generated PGP secret key.
	 * @throws RandomGeneratorException Thrown if a new key cannot be created.
	 * @throws NoSuchProviderException Thrown if the desired crypto provider is not available.
	 * @throws PGPException Thrown if PGP calls fail.
	 */
	public static PGPSecretKey generatePGPSecretKey(String id, String passphrase) throws RandomGeneratorException, NoSuchProviderException, PGPException {
		if (id == null || id.isEmpty() || passphrase == null || passphrase.length() == 0) {
			throw new IllegalArgumentException("Invalid PGP secret key generation parameters.");
		}
		RandomGenerator rg = RandomGenerator.getInstance();
		KeyPair kp = rg.generateKeyPair();
		// SHA-1 is used for the key checksum and the passphrase hashing, while the certification
		// signature uses SHA-256.
		PGPDigestCalculator sha1Calc = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);
		JcaPGPKeyPair keyPair = null;
		PGPSecretKey secretKey = null;
		// The creation time feeds the OpenPGP key ID, so every call produces a different key ID.
		keyPair = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, kp, new Date());
		// Self-certifies id and encrypts the private key with AES-256 under the passphrase.
		secretKey = new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION, keyPair,
				id, sha1Calc, null, null,
				new JcaPGPContentSignerBuilder(keyPair.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256),
				new JcePBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256, sha1Calc).setProvider("SC")
														 .build(passphrase.toCharArray()));
		return secretKey;
	}

	/**
	 * Generates a standard password-based encryption key using PBKDF2 with 2000 iterations.
	 * SecretKeySpec assumes AES.
	 * @param password Password.
	 * @param salt A salt string.  Required.
	 * @return
	 */
	public static SecretKey generatePbeKey(String password, String salt) throws RandomGeneratorException {
		return generatePbeKey(password, salt, 2000);
	}
	
	/**
	 * Same as above, but uses the stronger iteration count.
	 * @param password Password.
	 * @param salt A salt string.  Required.
	 * @return
	 */
	public static SecretKey generateStrongPbeKey(String password, String salt) throws RandomGeneratorException {
		return generatePbeKey(password, salt, 327661);
	}
	
	/**
	 * Explicit version of the above.
	 * @param password Password.
	 * @param salt The salt string.
	 * @param interations The number of iterations. Values below 1001 will be raised to 327661.
	 * @return
	 */
	public static SecretKey generatePbeKey(String password, String salt, int interations) throws RandomGeneratorException {
		try {
			// Any count of 1000 or less, including 0 and negative values, becomes 327661, so 1000
			// gives 327661 while 1001 stays 1001.
			if (interations <= 1000) interations = 327661;
			PKCS5S2ParametersGenerator pkcs5gen = new PKCS5S2ParametersGenerator();
			byte[] ba = PKCS5S2ParametersGenerator.PKCS5PasswordToBytes(password.toCharArray());
			// A null password or salt throws here, and the catch below turns that into
			// RandomGeneratorException.
			pkcs5gen.init(ba, salt.getBytes("utf-8"), interations);
			// AES_KEY_SIZE is in bits, so 256 bits gives a 32-byte key.
			KeyParameter param = (KeyParameter) pkcs5gen.generateDerivedParameters(AES_KEY_SIZE);
			SecretKeySpec spec = new SecretKeySpec(param.getKey(), "AES");
			return spec;
		} catch (Exception e) {
			logger.error("Unable to generate PBE key", e);
			throw new RandomGeneratorException();
		}
	}
	
	/**
	 * Generate a new set of Diffie-Hellman parameters of the default size.
	 * @return A new Diffie-Hellman parameter set.
	 */
	public static DHParameters generateDHParameters() {
		return generateDHParameters(DH_KEY_SIZE);
	}
	
	/**
	 * Generate a new set of Diffie-Hellman parameters.
	 * @param keySize The bit size for the DH exchange.
	 * @return A new set of DH parameters.
	 */
	public static DHParameters generateDHParameters(int keySize) {
		DHParametersGenerator gen = new DHParametersGenerator();
		// Certainty 80 applies to the prime tests, so generation can be slow.
		gen.init(keySize, 80, new SecureRandom());
		// This also replaces the shared parameters used by generateDHKey and getDHParameters.
		dhParams = gen.generateParameters();
		return dhParams;
	}
	
	/**
	 * Set the parameters.
	 * @param params The parameters to use.  Please ensure the setting matches on all systems!
	 */
	public static void SetDHParameters(DHParameters params) {
		// A null argument is ignored and the current parameters are kept.
		if (params != null) {
			dhParams = params;
		}
	}
	
	/**
	 * (Somewhat arbitrarily) generates a new Diffie-Hellman key pair.
	 * @param params A set of DH parameters or null for default.
	 * @return A new key pair or null if it cannot be generated.
	 */
	public DHKeyInfo generateDHKey(DHParameters params) {
		if (params == null) {
			params = dhParams;
		}
		if (params == null) {
			return null;
		}
		// Uses the shared SecureRandom, so the instance must come from getInstance.
		DHKeyGenerationParameters keyParam = new DHKeyGenerationParameters(sr, params);
		DHKeyPairGenerator keyGen = new DHKeyPairGenerator();
		keyGen.init(keyParam);
		AsymmetricCipherKeyPair keyPair = keyGen.generateKeyPair();
		DHKeyInfo key = new DHKeyInfo();
		key.setKey(keyPair);
		return key;
	}
	
	/**
	 * Get the default set of Diffie-Hellman parameters.
	 * @return The default set.
	 */
	public static DHParameters getDefaultDHParameters() {
		// Returns a new object built from the constants each time, so the setters do not affect
		// it.
		return new DHParameters(DH_P, DH_G);
	}
	
	/**
	 * Get a copy of the current domain-specific DH parameters.
	 * @return A copy of the current domain-specific parameters.
	 */
	public static DHParamInfo getDHParameters() {
		DHParamInfo info = new DHParamInfo();
		// Needs dhParams to have been set by init, generateDHParameters or a setter.
		info.setP(dhParams.getP());
		info.setQ(dhParams.getQ());
		info.setG(dhParams.getG());
		info.setJ(dhParams.getJ());
		info.setL(dhParams.getL());
		info.setM(dhParams.getM());
		return info;
	}
	
	
	/**
	 * Set the DH parameters.
	 * @param info The parameters.  P and G are required.
	 */
	public static void setDHParameters(DHParamInfo info) {
		// Missing P or G only logs a warning and leaves the current parameters unchanged.
		if (info == null || info.getP() == null || info.getG() == null) {
			logger.warn("Invalid public DH key for parameter initialization.");
			return;
		}
		// DHParameters takes (p, g, q, m, l, j, validation), an order different from the getters
		// used, so keep this argument order.
		DHParameters params = new DHParameters(info.getP(),
				info.getG(), 
				info.getQ(), 
				info.getM(),
				info.getL(),
				info.getJ(),
				null);
		setDHParameters(params);
	}
	
	/**
	 * Set the parameters.
	 * @param params The parameters.  Must match for both sides of the exchange.
	 */
	public static void setDHParameters(DHParameters params) {
		if (params != null) {
			dhParams = params;
		}
	}
}
