package com.belvivik.security;

import android.text.TextUtils;

import com.belvivik.data.DataObject;
import com.belvivik.enumeration.DataObjectType;
import com.belvivik.logging.Log;
import com.belvivik.logging.ServiceLogger;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.security.Security;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPSecretKey;

/**
 * cipher, signer and hmac are runtime helpers, so they are left out of JSON. They must be set
 * again after the certificate is read back.
 */
@JsonIgnoreProperties({"cipher", "signer", "hmac"})
@JsonPropertyOrder({ "type", "id","certType", "userId", "key", "data", "passphrase"})

public class Certificate extends DataObject implements Cloneable {
	
	// This one shared instance is returned by getPublicCert for every DUMMY certificate, so a
	// change to it is seen by all callers.
	public static Certificate dummyCertificate = new Certificate(CryptoKeyType.DUMMY);
	
	private ServiceLogger LOG = Log.getLogger(getClass());
	
	// certificate type:
	protected CryptoKeyType certType = null;
	
	// user information:
	protected String userId = null;
	protected String passphrase = null;
	
	// keys:
	protected CryptoKey key = null;
	
	// cipher:
	protected Cipher cipher = null;
	
	// signer:
	protected Signer signer = null;

    // hmac:
    protected Hmac hmac = null;
	
	// cert dates:
	protected Date creationDate = null;
	protected Date expiryDate = null;
	
	protected List<License> licenses = new LinkedList<>();

	// signatures to others certificates:
	protected Map<String, byte[]> signatures = new HashMap<String, byte[]>();


	public Certificate() {
		super(DataObjectType.CERTIFICATE, null);
	}
	
	public Certificate(CryptoKeyType type) { 
		super(DataObjectType.CERTIFICATE, null);
		this.certType = type;
		
		// register the SpongyCastle provider if missing:
		if (Security.getProvider("SC") == null) {
			// Inserts the provider at position 1, the highest priority, only when "SC" is absent.
			// Only this constructor registers it.
			Security.insertProviderAt(new BouncyCastleProvider(), 1);
		}
	}
	
	public Certificate(String id) { 
		super(DataObjectType.CERTIFICATE, id); 
	}

	@JsonIgnore
	public String getKeyId(){
		return key != null ? key.getId() : null;
	}

	public CryptoKeyType getCertType() {
		return certType;
	}

	public void setCertType(CryptoKeyType certType) {
		this.certType = certType;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String id) {
		userId = id;
	}

	@Override
	public String getId() {
		// The id is built lazily from userId and the key id. It stays null until both are set.
		if (id == null) buildCertId();
		return id;
	}

	protected String buildCertId() {	
		
		if (userId != null && key != null) {			
			// For example, userId "u1" and key id "k9" give "u1/k9".
			StringBuilder builder = new StringBuilder(1024);
			builder.append(userId).append("/").append(key.getId());
			id = builder.toString();
			return id;
		}
		
		return null;
	}	
	
	/**
	 * Initialize a certificate with user id and passphrase. 
	 * 
	 * @param user_id the user id of the certificate, must not be empty
	 * @param passphrase passphrase handed to the key generation
	 * @throws CertException if the key cannot be created
	 */
	public Certificate init(String user_id, String passphrase) throws CertException {
		
		// A DUMMY certificate gets fixed ids and no key. Every crypto method then returns null
		// instead of throwing.
		if (certType == CryptoKeyType.DUMMY) {
			this.userId = "dummy";
			this.id = "dummy";
		}
		else {

			// The user id is checked before key generation, so no key is created for a blank id.
			if (user_id == null || TextUtils.isEmpty(user_id) ) {
				throw (new IllegalArgumentException("Cannot initialize certificate with empty user id"));
			}

			try {
				key = RandomGenerator.getInstance().generateKey(certType, user_id, passphrase);
			} catch (Exception e) {
				LOG.error("Unable to create crypto key: ", e, user_id);
				throw new CertException("Unable to create crypto key.");
			}
			// userId is assigned only after the key was generated, so a failed init leaves it
			// unchanged.
			this.userId = user_id;
		}

		return this;
	}

	/**
	 * Used to create a public certificate from a secret certificate.
	 * 
	 * @return the public certificate, or null if this is not an initialized secret certificate
	 */
	@JsonIgnore
	public Certificate getPublicCert() {
		Certificate publicCert = null;
		
		if (certType == CryptoKeyType.DUMMY) {
			publicCert = dummyCertificate;
		}
		else if (certType == CryptoKeyType.SECRET && key != null) {
			publicCert = new Certificate(CryptoKeyType.PUBLIC);
			publicCert.setUserId(userId);
			// This copies the id field as it stands. If it was never built, the public certificate
			// builds its own id from its userId and key id.
			publicCert.setId(id);
			// setPublicKey switches the new certificate to PUBLIC and overwrites its userId with
			// the key's first user id.
			publicCert.setPublicKey(key.getPublicKey());
		}
		else {
			LOG.warn("Public cert can only be created from an initialized secret cert.");
		}
		
		return publicCert;
	}
	
	/**
	 * Sets a symmetric key to a certificate and set cert type to symmetric.
	 * If id is not null sets the user id of the certificate.
	 * 
	 * @param symmetricKey
	 * @param id
	 * @return this certificate
	 */
	@JsonIgnore
	public Certificate setSymmetricKey(SecretKey symmetricKey, String id) {
		// DUMMY certificates ignore key setters. Other types switch to SYMMETRIC and reuse any
		// existing CryptoKey, so key parts set earlier stay in it.
		if (certType != CryptoKeyType.DUMMY) {
			certType = CryptoKeyType.SYMMETRIC;
			if (key == null) {
				key = new CryptoKey();
			}

			key.setSymmetricKey(symmetricKey);

			if (id != null) {
				this.userId = id;
			}
		}
		return this;
	}

	/**
	 * Sets certificate's public key, sets cert type to public and takes the user id from the key.
	 * 
	 * @param publicKey The public key part of any pgp type 
	 */
	@JsonIgnore
	public Certificate setPublicKey(PGPPublicKey publicKey) {
		if (certType != CryptoKeyType.DUMMY) {
			certType = CryptoKeyType.PUBLIC;
			// An existing CryptoKey is reused rather than replaced.
			if (key == null) key = new CryptoKey();
			this.key.setPublicKey(publicKey);
			setIdFromPublicKey();
		}
		
		return this;
	}

	/**
	 * Sets certificate's secret key, sets cert type to secret and takes the user id from the key. 
	 */
	@JsonIgnore
	public Certificate setSecretKey(PGPSecretKey secretKey) {
		if (certType != CryptoKeyType.DUMMY) {
			certType = CryptoKeyType.SECRET;
			if (key == null) key = new CryptoKey();
			this.key.setSecretKey(secretKey);
			// userId is overwritten from the key's first user id, even if it was set before.
			setIdFromPublicKey();
		}
		
		return this;
	}
	
	/**
	 * Sets an HMAC key to a certificate and set cert type to hash.
	 * If id is not null sets the user id of the certificate.
	 * 
	 * @param key
	 * @param id
	 * @return this certificate
	 */
    @JsonIgnore
	public Certificate setHmacKey(byte[] key, String id) {
		if (certType != CryptoKeyType.DUMMY) {
			this.certType = CryptoKeyType.HASH;
			if (this.key == null) {
				this.key = new CryptoKey();
			}

			this.key.setHashKey(key);

			if (id != null) {
				this.userId = id;
			}
		}
		return this;
	}

	/**
	 * Set the user id from public key. Public key must be set first
	 */
	protected void setIdFromPublicKey() {
		if (certType != CryptoKeyType.DUMMY) {
			// add user id:
			userId = (String) key.getPublicKey().getUserIDs().next();
		}
	}

	// The cipher loads the key when it is set. If the key is replaced later, the cipher keeps the
	// old key until setCipher is called again.
	public void setCipher(Cipher cipher) throws CertException, Cipher.CipherException {
		if (certType != CryptoKeyType.DUMMY) {			
			if (cipher == null) {
				throw (new IllegalArgumentException());
			}
			if (key == null) {
				throw (new CertException("Keys have to be set before cipher"));
			}
			this.cipher = cipher;
			this.cipher.loadKey(this.key);
		}
	}

    public byte[] encrypt(final byte[] in) throws CertException, Cipher.CipherException {		
		return (certType == CryptoKeyType.DUMMY) ? null : processEncryption(in, null, true);
	}

	public byte[] decrypt(final byte[] in, String passphrase) throws CertException, Cipher.CipherException {
		return (certType == CryptoKeyType.DUMMY) ? null : processEncryption(in, passphrase, false);
	}

	// DUMMY returns null. Empty input is rejected, and the cipher is reset before every operation
	// so no state carries over from the last one.
	public byte[] processEncryption(final byte[] in, String passphrase, boolean encrypt) throws CertException, Cipher.CipherException {
		byte[] out = null;
		
		if (certType == CryptoKeyType.DUMMY) {
			return null;
		}
		else if (in == null || in.length == 0) {
			throw (new IllegalArgumentException());
		}
		else if (cipher == null) {
			throw (new CertException("Cipher not set."));
		}

		cipher.reset();

		// perform the process:
		out = encrypt ? cipher.encrypt(in) : cipher.decrypt(in, passphrase);
	
		return out;
	}


	public byte[] encrypt(byte[] in, long sectorId) throws  CertException, Cipher.CipherException {
		return certType == CryptoKeyType.DUMMY ? null : processTweakedEncryption(in, sectorId, true);
	}

	public byte[] decrypt(byte[] in, long sectorId) throws CertException, Cipher.CipherException {
		return  certType == CryptoKeyType.DUMMY ? null : processTweakedEncryption(in, sectorId, false);
	}

    public byte[] processTweakedEncryption(byte[] in, long startSector, boolean encrypt) throws CertException, Cipher.CipherException {
        byte[] out = null;

        if (certType == CryptoKeyType.DUMMY) {
            return null;
        } else if (in == null || in.length == 0 || startSector < 0 ) {
            throw (new IllegalArgumentException());
        } else if (cipher == null) {
            throw (new CertException("Cipher not set."));
        } else if (!(cipher instanceof TweakableBlockCipher)) {
            LOG.warn("tweaked encryption is requested but cipher is of type {}", cipher.getClass());
            throw (new CertException("Cipher is not tweakble."));
        } else if((startSector % cipher.getBlockSize() != 0) ) {
            throw (new IllegalArgumentException("Offset must be multiples of cipher block size."));
        }

        TweakableBlockCipher tweakableCipher = (TweakableBlockCipher) cipher;
        tweakableCipher.reset();

        // perform the process; the offset is split into a 524288 byte group index and a block index within it:
        int tweak = (int) (startSector / 524288L);
        int sectorId = (int) (startSector % 524288L);
        int blockId = sectorId / cipher.getBlockSize();

        out = encrypt ?
                tweakableCipher.encrypt(in, tweak, blockId) :
                tweakableCipher.decrypt(in, tweak, blockId);

        return out;
    }

	// SIGNER METHODS ******************************************************************************/
	
	public void setSigner(Signer signer) throws CertException, Signer.SignerException {

		if (certType != CryptoKeyType.DUMMY) {
			if (signer == null) {
				throw (new IllegalArgumentException());
			}

			// Only PGP key pair types can sign or verify.
			if (certType != CryptoKeyType.SECRET && certType != CryptoKeyType.PUBLIC) {
				throw (new CertException("Signing certificate must be asymmetric."));
			}

			if (key == null) {
				throw (new CertException("Keys have to be set before signer"));
			}

			this.signer = signer;
			this.signer.loadKey(this.key);
		}

	}
	
	public byte[] sign(final byte[] in, String passphrase) throws CertException, Signer.SignerException {		
		byte[] out = null;
		
		if (certType == CryptoKeyType.DUMMY) {
			return null;
		}
		else if (signer == null) {
			throw (new CertException("Signer not set."));
		}
		
		// The signer is reset before each call so state from the previous operation does not carry
		// over.
		signer.reset();
		// perform the process:
		out = signer.sign(in, passphrase);
	
		return out;		
	}
	
	public byte[] verify(final byte[] in) throws CertException, Signer.SignerException {		
		byte[] out = null;
		
		if (certType == CryptoKeyType.DUMMY) {
			return null;
		}
		else if (signer == null) {
			throw (new CertException("Signer not set."));
		}
		
		signer.reset();
		// perform the process:
		out = signer.verify(in);
	
		return out;		
	}

	/** Creating HMAC ****************************************************************************/

	/**
	 * Sets the HMAC object and loads the cert key
	 * @param hmac
	 * @throws CertException
	 */
	public void setHmac(Hmac hmac) throws CertException {

		if (certType != CryptoKeyType.DUMMY) {
			if (hmac == null) {
				throw (new IllegalArgumentException());
			}

			// HMAC is only allowed for certificates set up through setHmacKey, which switches the
			// type to HASH.
			if (certType != CryptoKeyType.HASH) {
				throw (new CertException("Hashing certificate must be of type HMAC"));
			}

			if (key == null) {
				throw (new CertException("Keys have to be set before HMAC"));
			}

			this.hmac = hmac;
			this.hmac.loadKey(this.key);
		}

	}

	public byte[] getHmac(final byte[] in) throws CertException {
		byte[] out = null;

		if (certType == CryptoKeyType.DUMMY) {
			return null;
		}
		else if (hmac == null) {
			throw (new CertException("HMAC not set."));
		}

		// perform the process:
		out = hmac.getMac(in);

		return out;
	}

	/** Setters / Getters ************************************************************************/
	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}
	
	public Date getCreationDate() {
		return creationDate;
	}
	
	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}
	
	public Date getExpiryDate() {
		return expiryDate;
	}
	
	public CryptoKey getKey() {
		return key;
	}
	
	public void setKey(CryptoKey key) {
		this.key = key;
	}
	
	public String getPassphrase() {
		return passphrase;
	}
	
	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}

	public List<License> getLicenses() { return licenses; }

	public void setLicenses(List<License> licenses) { this.licenses = licenses; }

	@JsonIgnore
	public void addLicense(License license) {
		// Null licenses are skipped. The list set through setLicenses is appended to directly.
		if (license != null) {
			licenses.add(license);
		}
	}

	// CLONE *******************************************************************************************

	@Override
	public Certificate clone() {
		return (Certificate)super.clone();
	}
	


	// exceptions *******************************************************************************************

	public class CertException extends Exception {
		private static final long serialVersionUID = 1L;

		public CertException(String msg) {
			super(msg);
		}
	}	
	
}
