/*
 * Provides one process-wide engine that dispatches crypto commands (certificate creation,
 * encryption, signing, HMAC, and license lock/unlock) to private handlers, plus static helpers for
 * dates relative to now. Callers either build a command and pass it to doCrypto or use convenience
 * methods that build the command for them. Each handler picks a Cipher, Signer or Hmac from its
 * factory by certificate type and attaches it to the Certificate before use. All "now" timestamps
 * from getSystemDate come from a shared clock that never moves backward. The nested exception
 * classes are inner classes, so they are created through the singleton instance.
 */
package com.belvivik.security;

import com.belvivik.data.DataObject;
import com.belvivik.logging.Log;
import com.belvivik.logging.ServiceLogger;
import com.belvivik.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Date;

import javax.crypto.SecretKey;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public final class CryptoEngine {
	
	/**
	 * Shared by static and instance methods, so static helpers can log without an instance.
	 */
	private static ServiceLogger logger = Log.getLogger(CryptoEngine.class);
	
	/**
	 * Volatile so the double-checked read in getInstance never sees a partly constructed engine.
	 */
	private static volatile	CryptoEngine ce = null;
	private static Object singleton_lock = new Object();
	
	/**
	 * Latest time seen by getSystemDate; it only ever moves forward.
	 */
	private Date sysdate = null;
	
	/**
	 * 512 KiB, that is 524,288 bytes.
	 */
	public static final int GOB_SIZE = 512*1024;
	
	public static final long ONE_MINUTE = 60*1000;
	public static final long ONE_HOUR = 60*60*1000;
	public static final long ONE_DAY = 24*60*60*1000;
	public static final long ONE_WEEK = 7*24*60*60*1000;
	/**
	 * 30 days is 2,592,000,000 ms, which exceeds Integer.MAX_VALUE (2,147,483,647), so the long
	 * literal 30L is needed to avoid int overflow. Months and years are fixed lengths and ignore
	 * calendar months and leap days.
	 */
	public static final long ONE_MONTH = 30L*24*60*60*1000;
	public static final long ONE_YEAR = 365L*24*60*60*1000;
	
	public static final int MIN_XTS_BLOCK = 16;
	
	/**
	 * Span added to the current time by getDefaultExpiry.
	 */
	private long default_expiry = ONE_HOUR;
	
	/**
	 * Registers the SpongyCastle provider at position 1, giving it highest priority, but only when
	 * no provider named "SC" exists, so it is never added twice. sysdate must be set before
	 * getSystemDate runs, because that method compares against it.
	 */
	private CryptoEngine() {
		if (Security.getProvider("SC") == null) {
			Security.insertProviderAt(new BouncyCastleProvider(), 1);				
		}
		sysdate = new Date();
		getSystemDate();
	}
	
	/**
	 * Double-checked locking: the lock is taken only while the instance is still null, and the
	 * second check inside stops two threads from each building an engine.
	 */
	public static CryptoEngine getInstance() {
		if (ce == null) {
			synchronized (singleton_lock) {
				if (ce == null) {
					ce = new CryptoEngine();
				}
			}
		}
		return ce;
	}
	
	
	/**
	 * Returns the later of the current clock and the last value seen. If the system clock is set
	 * back, the earlier, later timestamp keeps being returned until real time passes it.
	 */
	private Date getSystemDate() {
		Date date = new Date();
		if (date.after(sysdate)) {
			sysdate = date;
		}
		return sysdate;
	}
	
	/**
	 * diff may be negative, which gives a date in the past.
	 */
	public static Date getDateFromNow(long diff) {
		Date now = CryptoEngine.getInstance().getSystemDate();
		return new Date(now.getTime() + diff);
	}
	
	/**
	 * Counts of zero or less are treated as 1, so getHoursFromNow(0) and getHoursFromNow(-3) both
	 * return one hour ahead.
	 */
	public static Date getHoursFromNow(int n) {
		return CryptoEngine.getDateFromNow(ONE_HOUR*(n <= 0 ? 1 : n));
	}
	
	public static Date getDaysFromNow(int n) {
		return CryptoEngine.getDateFromNow(ONE_DAY*(n <= 0 ? 1 : n));
	}
	
	public static Date getWeeksFromNow(int n) {
		return CryptoEngine.getDateFromNow(ONE_WEEK*(n <= 0 ? 1 : n));
	}
	
	public static Date getMonthsFromNow(int n) {
		return CryptoEngine.getDateFromNow(ONE_MONTH*(n <= 0 ? 1 : n));
	}
	
	public static Date getYearsFromNow(int n) {
		return CryptoEngine.getDateFromNow(ONE_YEAR*(n <= 0 ? 1 : n));
	}

	/**
	 * Every action except CREATE_CERT needs a certificate on the command. That check runs outside
	 * the try, so it surfaces as IllegalArgumentException. Any failure inside the try, including
	 * IllegalArgumentException from the handlers, is logged and wrapped in CryptoEngineException.
	 * The cast matching each action to its command subclass relies on callers building the right
	 * command type.
	 */
	public DataObject doCrypto(CryptoCommand cmd) throws CryptoEngineException {
		if (cmd == null || (cmd.getAction() != SecurityAction.CREATE_CERT) && cmd.getCertificate() == null) {
			throw new IllegalArgumentException("Invalid crypto command!");
		}
		
		DataObject obj = new DataObject();
		
		byte [] out = null;
		try {
			switch (cmd.getAction()) {
				// These branches return their own result objects; Certificate and License are
				// assignable to DataObject.
				case CREATE_CERT: {	
					obj = createCert((CertificateCommand)cmd);
					return obj;
				}
				case ENCRYPT:
				case DECRYPT: {
					obj = doEncryption((EncryptionCommand)cmd);
					return obj;
				}
				// SIGN and VERIFY share doSignature, which reads the action again to choose its
				// direction.
				case SIGN: {
					//fall through
				}
				case VERIFY: {
					out = doSignature(cmd);
					break;
				}
				case HMAC: {
					out = doHmac(cmd);
					break;
				}
				case LOCK: {
					obj = _createLicense((LicenseCommand)cmd);
					return obj;
				}
				case UNLOCK: {
					out = _unlockLicense((LicenseCommand)cmd);
					break;
				}
			}
		} catch (Exception e) {
			logger.error("Unable to execute crypto command.", e);
			CryptoEngineException ex = ce.new CryptoEngineException(e);
			throw ex;
		}
		
		// Byte-producing actions put their output into the fresh DataObject. That output may be
		// null when no signer exists or the HMAC fails.
		obj.setData(out);
		return obj;
	}
	
	/**
	 * Computed at call time, so each call returns the current time plus one hour.
	 */
	public Date getDefaultExpiry() {
		return CryptoEngine.getDateFromNow(default_expiry);
	}
	
	/**
	 * Only SECRET certificates keep a passphrase; the HASH and SYMMETRIC variants below pass null.
	 */
	public Certificate createSecretCert(String id, String pass, Date expiry) throws CryptoEngineException {
		CertificateCommand cmd = new CertificateCommand();
		cmd.prepare(CryptoKeyType.SECRET, id, pass, expiry);
		return (Certificate)doCrypto(cmd);
	}
	
	public Certificate createHmacCert(String id, Date expiry) throws CryptoEngineException {
		CertificateCommand cmd = new CertificateCommand();
		cmd.prepare(CryptoKeyType.HASH, id, null, expiry);
		return (Certificate)doCrypto(cmd);
	}
	
	public Certificate createSymmetricCert(String id, Date expiry) throws CryptoEngineException {
		CertificateCommand cmd = new CertificateCommand();
		cmd.prepare(CryptoKeyType.SYMMETRIC, id, null, expiry);
		return (Certificate)doCrypto(cmd);
	}
	
	/**
	 * HASH and SYMMETRIC are initialized the same way, with no passphrase; any other type is
	 * rejected. The creation date comes from the monotonic clock, and the expiry is copied
	 * unchanged from the command.
	 */
	private Certificate createCert(CertificateCommand cmd) 
		throws Certificate.CertException, InvalidCertTypeException {
		
		CryptoKeyType certType = cmd.getCertificateType();
		Certificate cert = new Certificate(certType);
		switch (certType) {
			case SECRET: {
				cert.init(cmd.getId(), cmd.getPassphrase());
				break;
			}
			case HASH: {
				//fall through
			}
			case SYMMETRIC: {
				cert.init(cmd.getId(), null);
				break;
			}
			default: {
				throw new InvalidCertTypeException();
			}
		}
		
		Date now = getSystemDate();
		cert.setCreationDate(now);
		cert.setExpiryDate(cmd.getExpiry());
		
		return cert;
	}
	
	/**
	 * Public entry that wraps every failure, including argument errors, into
	 * CryptoEngineException.
	 */
	public License createLicense(LicenseCommand cmd) throws CryptoEngineException {
		try {
			return _createLicense(cmd);
		} catch (Exception ex) {
			CryptoEngineException e = ce.new CryptoEngineException("Failed to create license.", ex);
			throw e;
		}
	}
	
	/**
	 * Encrypts the payload with the recipient's certificate, fills in the license metadata, then
	 * optionally signs it. The creator certificate is optional. If it is absent, or no signer
	 * exists for its type, the license is returned unsigned, and the unsigned case only logs a
	 * warning.
	 */
	private License _createLicense(LicenseCommand cmd) 
		throws Certificate.CertException, Cipher.CipherException, Signer.SignerException,
			IOException, NoSuchAlgorithmException, HashFunction.HashException, InvalidCertTypeException {
		
		Certificate cert = cmd.getCertificate();
		License lic = cmd.getLicense();
		byte [] data = cmd.getData();
		if (cert == null || data == null || data.length == 0 || lic == null) {
			throw new IllegalArgumentException("No encryption cert or no data to create license.");
		}
		Certificate creatorCert = cmd.getCreatorCert(); /* Certificate type must support signing & verification*/
		
		//set cipher
		Cipher cipher = CipherFactory.get(cert.getCertType(), null);
		if (cipher == null) {
			logger.error("Could not determine cipher for cert type {}", cert.getCertType());
			throw new InvalidCertTypeException();
		}
		cert.setCipher(cipher);
		
		//Encrypt data using cert
		byte [] out = cert.encrypt(data);
		
		//initialize license
		lic.setRecipient(cert.getId());
		if (creatorCert != null) {
			lic.setCreator(creatorCert.getId());
		}
		lic.setCreation(new Date());
		lic.setData(out);
		lic.setResourceId(cmd.getResourceId());
		lic.setResourceName(cmd.getResourceName());
		lic.setRecipientUsername(cmd.getRecipientUsername());
		lic.setCreatorUsername(cmd.getCreatorUsername());
		
		//Sign license using creatorCert
		if (creatorCert != null) {
			Signer signer = SignerFactory.get(creatorCert.getCertType());
			if (signer != null) {
				creatorCert.setSigner(signer);
				
				/*Sign hash of authdata*/
				byte [] to_hash = lic.getAuthData();
				HashFunction h = new HashFunction();
				byte [] to_sign = h.hash(to_hash);
				byte [] sig = creatorCert.sign(to_sign, cmd.getPassphrase());
				lic.setSignature(sig);
			} else {
				logger.warn("No signer available for creator cert type: {}", creatorCert.getCertType());
			}
		}
		
		return lic;
	}
	
	/**
	 * Public entry that wraps every failure into CryptoEngineException.
	 */
	public byte[] unlockLicense(LicenseCommand cmd) throws CryptoEngineException {
		try {
			return _unlockLicense(cmd);
		} catch (Exception ex) {
			CryptoEngineException e = ce.new CryptoEngineException("Failed to unlock license.", ex);
			throw e;
		}
	}
	
	/**
	 * Checks run in a fixed order: arguments, then validity dates, then signature, and only then
	 * decryption. Decryption therefore never runs for an expired, not-yet-valid or unverified
	 * license, unless the command allows unsigned licenses, which skips only the signature step.
	 */
	private byte[] _unlockLicense(LicenseCommand cmd) 
		throws Certificate.CertException, Signer.SignerException, LicenseExpiredException, InvalidLicenseException, 
			Cipher.CipherException, IOException, NoSuchAlgorithmException, HashFunction.HashException, InvalidCertTypeException {
		
		Certificate cert = cmd.getCertificate(); /*Private certificate (cipher key) */
		License lic = cmd.getLicense(); /* The license to unlock */
		if (cert == null) {
			throw new IllegalArgumentException("Certificate wasn't set.");
		}
		
		if (lic == null || lic.getData() == null) {
			throw new IllegalArgumentException("No data to unlock.");
		}
		
		/* Check license dates */
		Date expiry = lic.getExpiry();
		if (expiry != null && expiry.before(getSystemDate())) {
			throw new LicenseExpiredException();
		}
		Date validFrom = lic.getValidFrom();
		if (validFrom != null && validFrom.after(getSystemDate())) {
			throw new InvalidLicenseException();
		}
		
		byte [] data = lic.getData(); /*This will be our encrypted data*/
		Certificate creatorCert = cmd.getCreatorCert(); /*Public cert, verification only */
		
		/* Verify license by comparing hash of authdata with signed digest */
		if (!cmd.isAllowUnsigned()) {
			if (!lic.isSigned() || creatorCert == null) {
				throw new InvalidLicenseException("License not signed or creator certificate not specified.");
			}
			
			Signer signer = SignerFactory.get(creatorCert.getCertType());
			if (signer != null) {
				creatorCert.setSigner(signer);
	
				/* Get signed digest */
				byte [] sig = lic.getSignature();
				// Verification recovers the signed digest from the signature; a null result means
				// it could not be recovered.
				byte [] verified = creatorCert.verify(sig);
				
				/* Compare signed digest with hash(authdata) */
				if (verified == null) {
					throw new InvalidLicenseException();
				}
				byte [] to_hash = lic.getAuthData();
				byte [] digest = new HashFunction().hash(to_hash);
				// Only the first digest.length bytes of the recovered value are compared. For
				// example, with a 20-byte digest and 24 recovered bytes, bytes 0 to 19 must match
				// and the last 4 are ignored. A shorter recovered value is rejected outright.
				if (digest == null || verified.length < digest.length) {
					throw new InvalidLicenseException();
				}
				boolean ok = true;
				// The loop stops at the first mismatching byte.
				for (int i=0; ok && i<digest.length; i++) {
					if (verified[i] != digest[i]) {
						ok = false;
					}
				}
				if (!ok) {
					throw new InvalidLicenseException();
				}
			} else {
				logger.warn("No signer available for creator cert type {}", creatorCert.getCertType());
				throw new InvalidLicenseException("No signer available to verify license.");
			}
		}
		
		//Set cipher
		Cipher cipher = CipherFactory.get(cert.getCertType(), null);
		if (cipher == null) {
			logger.error("No cipher can handle cert type {}", cert.getCertType());
			throw new InvalidCertTypeException();
		}
		cert.setCipher(cipher);
		
		return cert.decrypt(data, cmd.getPassphrase());
	}
	
	/**
	 * The certificate must be a HASH key. A null HMAC result is only logged and passed back as
	 * null output, not thrown.
	 */
	private byte[] doHmac(CryptoCommand cmd) throws Certificate.CertException {
		Certificate cert = cmd.getCertificate();
		CryptoKeyType certType = cert.getCertType();
		if (certType != CryptoKeyType.HASH) {
			throw new IllegalArgumentException("Only hash keys can be used for HMAC.");
		}
		
		//initialize hmac and compute message digest 
		Hmac hmac = new Hmac(null);
		cert.setHmac(hmac);
		
		byte [] out = cert.getHmac(cmd.getData());
		if (out == null) {
			logger.error("Unable to compute HMAC");
		}
		return out;
	}
	
	
	/**
	 * Only SIGN with a PUBLIC key is refused. If no signer exists for the key type, null is
	 * returned with a warning instead of an exception. For VERIFY, the returned bytes are whatever
	 * cert.verify recovers from the input.
	 */
	private byte[] doSignature(CryptoCommand cmd) throws Certificate.CertException, Signer.SignerException {
		Certificate cert = cmd.getCertificate();
		CryptoKeyType certType = cert.getCertType();
		
		if (cmd.getAction() == SecurityAction.SIGN && certType == CryptoKeyType.PUBLIC) {
			throw new IllegalArgumentException("Public keys cannot be used to sign.");
		}

		byte [] signature = null;
		Signer signer = SignerFactory.get(certType);
		if (signer == null) {
			logger.warn("No signer available for key type {}", certType);
		} else {
			cert.setSigner(signer);
			
			if (cmd.getAction() == SecurityAction.SIGN) {
				signature = cert.sign(cmd.getData(), cmd.getPassphrase());
			} else if (cmd.getAction() == SecurityAction.VERIFY) {
				signature = cert.verify(cmd.getData());
			} else {
				throw new IllegalArgumentException("Invalid security action.");
			}
		}
		
		return signature;
	}
	
	/**
	 * Tweaked mode passes a position offset and no passphrase; the plain mode passes the command
	 * passphrase. isEncryption selects the direction in both modes.
	 */
	private DataObject doEncryption(EncryptionCommand cmd) throws Certificate.CertException, Cipher.CipherException {
		Certificate cert = cmd.getCertificate();
		CryptoKeyType certType = cert.getCertType();
		
		Cipher cipher = CipherFactory.get(certType, cmd.getCipherName());
		if (cipher == null) {
			throw new IllegalArgumentException("Unable to get cipher for name " + cmd.getCipherName());
		}
		cert.setCipher(cipher);
		
		DataObject obj = new DataObject();
		if (cmd.isTweaked()) {
			obj.setData(cert.processTweakedEncryption(cmd.getData(), cmd.getOffset(), cmd.isEncryption()));
		} else {
			obj.setData(cert.processEncryption(cmd.getData(), cmd.getPassphrase(), cmd.isEncryption()));
		}
		return obj;
	}
	
	/**
	 * Derives a symmetric key from the password and salt, and stores the salt with it. The
	 * passphrase is not set on the command, so the plain path receives none. Failures are logged,
	 * and the exception thrown carries no cause.
	 */
	public byte[] simplePbe(byte[] input, String pass, String salt, boolean encrypt) throws CryptoEngineException {
		try {
			SecretKey key = RandomGenerator.generatePbeKey(pass, salt);
			Certificate cert = new Certificate(CryptoKeyType.SYMMETRIC);
			cert.setSymmetricKey(key, salt);
			
			EncryptionCommand cmd = new EncryptionCommand(encrypt);
			cmd.setData(input);
			cmd.setCertificate(cert);
			
			DataObject out = ce.doCrypto(cmd);
			return out.getData();
		} catch (Exception e) {	
			logger.error("Unable to perform simple PBE. ", e);
			throw ce.new CryptoEngineException();
		}
	}
	
	/**
	 * Same shape as simplePbe with the stronger key derivation, but routed through the static
	 * encrypt and decrypt helpers. Those return null for null or empty input instead of throwing.
	 */
	public byte[] strongPbe(byte[] input, String pass, String salt, boolean encrypt) throws CryptoEngineException {
		try {
			SecretKey key = RandomGenerator.generateStrongPbeKey(pass, salt);
			Certificate cert = new Certificate(CryptoKeyType.SYMMETRIC);
			cert.setSymmetricKey(key, salt);
			
			return encrypt ? encrypt(cert, input) : decrypt(cert, input);
		} catch (Exception e) {
			logger.error("Unable to perform strong PBE. ", e);
			throw ce.new CryptoEngineException();
		}
	}
	
	/**
	 * Uses the raw bytes of the password-derived key as the HMAC key and returns a hex string.
	 */
	public String simplePbHmac(String msg, String pass, String salt) throws CryptoEngineException {
		try {
			SecretKey key = RandomGenerator.generatePbeKey(pass, salt);
			logger.debug("msg: {}", msg);
			return simpleHmac(msg, key.getEncoded());
		} catch (Exception e) {
			logger.error("Unable to perform simple password based HMAC.", e);
			throw ce.new CryptoEngineException();
		}
	}
	
	/**
	 * Builds a throwaway HASH certificate around the given key and runs it through the HMAC
	 * action.
	 */
	public byte[] simpleHmac(byte[] msg, byte[] key) throws CryptoEngineException {
		try {
			Certificate hmac_cert = new Certificate(CryptoKeyType.HASH);
			hmac_cert.setHmacKey(key, null);
			
			CryptoCommand cmd = new CryptoCommand(SecurityAction.HMAC);
			cmd.setData(msg);
			cmd.setCertificate(hmac_cert);
			byte [] hmac = ce.doCrypto(cmd).getData();
			return hmac;
			
		} catch (Exception e) {
			logger.error("Unable to perform simple HMAC.", e);
			throw ce.new CryptoEngineException();
		}
	}
	
	/**
	 * The message is encoded as UTF-8 before hashing, and the digest is hex-encoded.
	 */
	public String simpleHmac(String msg, byte[] key) throws CryptoEngineException {
		try {
			return StringUtil.getHexString(simpleHmac(msg.getBytes("UTF8"), key));
		} catch (UnsupportedEncodingException e) {
			throw ce.new CryptoEngineException("Unable to convert to UTF8 string");
		}
	}
	
	//helper methods
	public static byte [] encrypt(Certificate key, byte[] data) throws CryptoEngineException {
		// A null key, null data or empty data returns null rather than throwing.
		if (key != null && data != null && data.length != 0) {
			EncryptionCommand cmd = new EncryptionCommand(true);
			cmd.setCertificate(key);
			cmd.setData(data);
			return getInstance().doCrypto(cmd).getData();
		}
		return null;
	}
	
	public static byte [] decrypt(Certificate key, byte [] data) throws CryptoEngineException {
		if (key != null && data != null && data.length != 0) {
			EncryptionCommand cmd = new EncryptionCommand(false);
			cmd.setCertificate(key);
			// Decryption reuses the certificate's own passphrase.
			cmd.setPassphrase(key.getPassphrase());
			cmd.setData(data);
			return getInstance().doCrypto(cmd).getData();
		}
		return null;
	}
	
	/**
	 * Null or empty input is rejected with IllegalArgumentException. Any other failure is logged
	 * and yields null, so callers must check the result.
	 */
	public static byte[] computeTextSignature(String msg, Certificate cert) {
		if (msg == null || msg.length() <= 0 || cert == null) {
			throw new IllegalArgumentException("Message/cert cannot be null/empty.");
		}
		byte [] signature = null;
		try {
			signature = CryptoEngine.computeSignature(msg.getBytes("utf-8"), cert);
		} catch (Exception ex) {
			logger.warn("Failed to compute singature.", ex);
		}
		return signature;
	}
	
	/**
	 * The message is hashed first and the hash is what gets signed, using the certificate's stored
	 * passphrase. The local ce holds the same singleton as the static field.
	 */
	public static byte[] computeSignature(byte[] msg, Certificate cert) {
		if (msg == null || msg.length <= 0 || cert == null) {
			throw new IllegalArgumentException("Message/cert cannot be null.");
		}
		byte [] signature = null;
		try {
			HashFunction f = new HashFunction();
			byte [] hash = f.hash(msg);
			
			CryptoEngine ce = CryptoEngine.getInstance();
			CryptoCommand cmd = new CryptoCommand(SecurityAction.SIGN);
			cmd.setCertificate(cert);
			cmd.setData(hash);
			cmd.setPassphrase(cert.getPassphrase());
			signature = ce.doCrypto(cmd).getData();
		} catch (Exception ex) {
			logger.warn("Failed to compute singature.", ex);
		}
		return signature;
	}
	

///////////////////////////////////////////////////////////////////////////////
	
	//Inner classes
	public class CryptoEngineException extends Exception {

		private static final long serialVersionUID = 1L;

		public CryptoEngineException() {
			super();
		}

		public CryptoEngineException(String msg) {
			super(msg);
		}

		public CryptoEngineException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public CryptoEngineException(Throwable throwable) {
			super(throwable);
		}
		
	}
	
	/**
	 * Thrown by unlock when the license expiry date is before the current time.
	 */
	public class LicenseExpiredException extends Exception {
		
		private static final long serialVersionUID = 1L;

		public LicenseExpiredException() {
			super();
		}
		
		public LicenseExpiredException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public LicenseExpiredException(String detailMessage) {
			super(detailMessage);
		}

		public LicenseExpiredException(Throwable throwable) {
			super(throwable);
		}
		
	}
	
	/**
	 * Thrown by unlock for a license that is not yet valid, is unsigned when a signature is
	 * required, or has a signature that does not match.
	 */
	public class InvalidLicenseException extends Exception {
		
		private static final long serialVersionUID = 1L;

		public InvalidLicenseException() {
			super();
		}
		
		public InvalidLicenseException(String msg) {
			super(msg);
		}

		public InvalidLicenseException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public InvalidLicenseException(Throwable throwable) {
			super(throwable);
		}
		
	}
	
	/**
	 * Thrown when no cipher is available for a certificate type, or when certificate creation
	 * meets a type other than SECRET, HASH or SYMMETRIC.
	 */
	public class InvalidCertTypeException extends Exception {

		private static final long serialVersionUID = 1L;

		public InvalidCertTypeException() {
			super();
		}
		
		public InvalidCertTypeException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public InvalidCertTypeException(String detailMessage) {
			super(detailMessage);
		}

		public InvalidCertTypeException(Throwable throwable) {
			super(throwable);
		}
		
	}
}
