package com.belvivik.security;

import com.belvivik.data.DataObject;
import com.belvivik.enumeration.DataObjectType;
import com.belvivik.logging.Log;
import com.belvivik.logging.ServiceLogger;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.StringUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPPublicKeyRing;
import org.spongycastle.openpgp.PGPPublicKeyRingCollection;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSecretKeyRing;
import org.spongycastle.openpgp.PGPSecretKeyRingCollection;
import org.spongycastle.openpgp.PGPUtil;

/**
 * Key material fields are kept out of JSON. The key travels only as encodedKey, and the format of
 * encodedKey depends on keyType.
 */
@JsonIgnoreProperties({ "data", 
                        "symmetricKey",
                        "secretKey",
                        "publicKey",
                        "hashKey",
                        "diffieHellmanKey"})
@JsonPropertyOrder({"type", "id", "keyType", "encodedKey"})
public class CryptoKey extends DataObject {

    private ServiceLogger logger = Log.getLogger(getClass());

    protected CryptoKeyType keyType = null;
    protected SecretKey symmetricKey = null;
    protected PGPSecretKey secretKey = null;
    protected PGPPublicKey publicKey = null;
    protected byte[] hashKey = null;
    protected DHKeyInfo dhKey = null;

    // Get key temporarily during read
    private byte[] tmpKey = null;
    
    // keyType stays null until a key setter or setKeyType supplies it, so encoded bytes read
    // before then are deferred.
    public CryptoKey() {
        this.type = DataObjectType.KEY;
    }
    

    /**
     * For I/O.
     * 
     * Don't call directly unless you know what you are doing.
     * @return The byte array form (in whatever format) held in the Key object.
     */
    public byte[] getEncodedKey() {
        // Returns null when keyType is null, when the matching key is unset, or when encoding
        // fails. Failures are logged, not thrown.
        byte[] key = null;
        if (keyType != null) {
            try {
                switch (keyType) {
                case PUBLIC:
                    if (publicKey != null)
                        key = publicKey.getEncoded();
                    break;
                case SECRET:
                    if (secretKey != null)
                        key = secretKey.getEncoded();
                    break;
                case HASH:
                    // The held array is returned itself, not a copy, so changing it changes this
                    // key.
                    key = hashKey;
                    break;
                case SYMMETRIC:
                    if (symmetricKey != null)
                        key = symmetricKey.getEncoded();
                    break;
                // Both DH types encode as the JSON of dhKey. On read, the type is recomputed from
                // whether x is present.
                case DH_PRIVATE:
                case DH_PUBLIC:
                    if (dhKey != null)
                        key = JsonUtil.toJson(dhKey);
                    break;
                // DUMMY ends up here. The exception is caught below, so the result is null.
                default:
                    throw new IllegalArgumentException("CryptoKeyType not serializable? FIX IT.");
                }
            }
            catch (Exception e) {
                logger.error("Unable to get encoded key. ", e);
            }
        }
        if (key == null)
            key = null;

        return key;
    }

    /**
     * For I/O.
     *
     * Don't call directly unless you know what you are doing.
     * @param data The byte array form (in whatever format) to hold in the Key object.
     */
    public void setEncodedKey(byte[] data) {
        // If no data, ensure null key held
        if ((data == null) || (data.length <= 1)) {
            // Arrays of length 0 or 1 count as no data and clear the PGP, symmetric and hash keys.
            // dhKey and keyType are left as they are.
            publicKey = null;
            secretKey = null;
            symmetricKey = null;
            hashKey = null;
        }
        else {
            // If encodedKey arrives before keyType, the bytes wait in tmpKey until setKeyType
            // replays them.
            if (this.keyType == null) {
                // We'll get to this when key type is available
                tmpKey = data;
            }
            else {
                // Each branch replaces keyType and id with values taken from the parsed key. Parse
                // errors are logged and leave the previous key in place.
                try {
                    if (keyType == CryptoKeyType.PUBLIC) {
                        ByteArrayInputStream s = new ByteArrayInputStream(data);
                        this.setPublicKey(readPublicKey(s));
                    }
                    else if (keyType == CryptoKeyType.SECRET) {
                        ByteArrayInputStream s = new ByteArrayInputStream(data);
                        setSecretKey(readSecretKey(s));
                    }
                    else if (keyType == CryptoKeyType.HASH) {
                        setHashKey(data);
                    }
                    else if (keyType == CryptoKeyType.SYMMETRIC) {
                        // The bytes are wrapped as an AES key without a length check, and the id
                        // is then derived from them.
                        SecretKey skey = new SecretKeySpec(data, "AES");
                        this.setSymmetricKey(skey);
                    }
                    else if (keyType == CryptoKeyType.DH_PUBLIC || keyType == CryptoKeyType.DH_PRIVATE) {
                        setDiffieHellmanKey(data);
                    }
                    else {
                        throw new IllegalArgumentException("CryptoKeyType with unknown type? FIX IT.");
                    }
                }
                catch (Exception e) {
                    logger.error("Unable to set encoded key. ", e);
                }
            }
        }
    }
    
    // Reads only the first key of the first ring, which must be a signing key. Empty input, a
    // parse failure or a non-signing key all end in IllegalArgumentException.
    public static PGPSecretKey readSecretKey(InputStream input) throws IOException {
        PGPSecretKey key = null;
        try {
            PGPSecretKeyRingCollection pgpSec = new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(input));
            PGPSecretKeyRing  keyRing = (PGPSecretKeyRing) pgpSec.getKeyRings().next();
            key =  (PGPSecretKey) keyRing.getSecretKeys().next();
            if (! key.isSigningKey() )
                throw new IllegalArgumentException("The key is not a secret key.");
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Cannot find secret key in the input stream.");
        }
        return key;
    }

    // Reads only the first key of the first ring, which must be encryption-capable. Any failure
    // ends in IllegalArgumentException.
    public static PGPPublicKey readPublicKey(InputStream input) throws IOException {
        PGPPublicKey key = null;
        try {
            PGPPublicKeyRingCollection pgpPub = new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(input));
            PGPPublicKeyRing  keyRing = (PGPPublicKeyRing) pgpPub.getKeyRings().next();
            key = (PGPPublicKey) keyRing.getPublicKeys().next();
            if (! key.isEncryptionKey() )
                throw new IllegalArgumentException("The key is not a public key.");
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Cannot find public key in the input stream.");
        }
        return key;
    }
    
    /**
     *  
     * @return CryptoKeyType of this key
     */
    public CryptoKeyType getKeyType() {
        return keyType;
    }

    /**
     * Set crypto key type explicitly; can only be done once if null.
     * @param type
     */
    public void setKeyType(CryptoKeyType type) {
        // Only set once
        if ( (keyType == null) && (type != null)) {
            this.keyType = type;
            
            // If we used this key on read, set the data from previous read.
            if (this.tmpKey != null) {
                // Replays bytes deferred by setEncodedKey. tmpKey is cleared afterwards so they
                // are applied only once.
                setEncodedKey(tmpKey);
                tmpKey = null;
            }
        }
    }

    /**
     * 
     * @return the symmetric key if one is set, else null
     */
    @JsonIgnore
    public SecretKey getSymmetricKey() {
        return symmetricKey;
    }

    /**
     * Set symmetric key to use
     * @param symmetricKey
     */
    @JsonIgnore
    public void setSymmetricKey(SecretKey symmetricKey) {
        // A null key, or one with no encoding, is ignored, so the previous key and id stay as they
        // were.
        if (symmetricKey != null) {
            // Set hash value to use as ID
            byte[] encoded = symmetricKey.getEncoded();
            if ((encoded != null) && (encoded.length > 0)) {
                this.symmetricKey = symmetricKey;
                keyType = CryptoKeyType.SYMMETRIC;
                
                // The id is the first 8 hex characters of the SHA-256 of the key bytes, e.g. a
                // hash beginning 12 34 56 78 gives 12345678.
                setIdByHash(encoded);
            }
        }
    }

    /**
     * 
     * @return the underlying PGP secret key data if one is set, else null
     */
    @JsonIgnore
    public PGPSecretKey getSecretKey() {
        return secretKey;
    }

    /**
     * Set secret key to use
     * @param secretKey
     */
    @JsonIgnore
    public void setSecretKey(PGPSecretKey secretKey) {
        if (secretKey != null) {
            this.secretKey = secretKey;
            // The public part is taken from the secret key, so getPublicKey also works for SECRET
            // keys. The id is the key id in unpadded hex, e.g. 255 gives "ff".
            this.publicKey = secretKey.getPublicKey();
            this.keyType = CryptoKeyType.SECRET;
            // Set ID with hex-encoded key id
            this.id = Long.toHexString(secretKey.getKeyID());
        }
    }

    /**
     * 
     * @return the underlying PGP public key data if one is set, else null
     */
    @JsonIgnore
    public PGPPublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * Set public key to use
     * @param publicKey
     */
    @JsonIgnore
    public void setPublicKey(PGPPublicKey publicKey) {
        if (publicKey != null) {
            this.publicKey = publicKey;
            this.keyType = CryptoKeyType.PUBLIC;
            // Set ID with hex-encoded key id
            this.id = Long.toHexString(publicKey.getKeyID());
        }
    }
    
    /**
     * 
     * @return the hash (HMAC) key bytes if set, else null
     */
    @JsonIgnore
    public byte[] getHashKey() {
        return hashKey;
    }

    /**
     * Set hash key to use
     * @param hashKey
     */
    @JsonIgnore
    public void setHashKey(byte[] hashKey) {
        // Empty arrays are ignored. The array is kept by reference, not copied.
        if ( (hashKey != null) && (hashKey.length != 0) ) {
            this.hashKey = hashKey;
            this.keyType = CryptoKeyType.HASH;
            setIdByHash(hashKey);
        }
    }
    
    /**
     * Sets the ID by hashing the supplied data.
     * @param key
     */
    @JsonIgnore
    protected void setIdByHash(byte[] key) {
        // Generate hash from the key material
        if ((key != null) && (key.length > 0)) {
            HashFunction hashFunction = new HashFunction();
            byte[] hash = hashFunction.hash(key);
            if (hash != null) {
                this.id = StringUtil.getHexString(hash).substring(0,8);
            }
            else {
                this.id = "ffffffff" + Integer.toHexString(key.hashCode());
            }
        }
    }
    

    /**
     * Set ID and DH key from its JSON bytes
     * @param key
     */
    @JsonIgnore
    public void setDiffieHellmanKey(byte[] key) {
        if ((key != null) && (key.length > 0)) {
            // The bytes are expected to be DHKeyInfo JSON, as written by getEncodedKey.
            DHKeyInfo keyInfo = JsonUtil.forJsonString(key, DHKeyInfo.class);
            setDiffieHellmanKey(keyInfo);
        }
    }
    

    /**
     * Set ID (by hash of DH key) and DH key
     * @param keyInfo
     */
    @JsonIgnore
    public void setDiffieHellmanKey(DHKeyInfo keyInfo) {
        // Need p, g, and either x or y
        if ( (keyInfo == null) || 
                (keyInfo.p == null) || 
                (keyInfo.g == null) ||
                (keyInfo.x == null) && (keyInfo.y == null)) {
            // Unlike the other setters, this throws instead of ignoring bad input. setEncodedKey
            // catches the exception and logs it.
            throw new IllegalArgumentException("Invalid Diffie-Hellman key.");
        }
        // Save ref
        dhKey = keyInfo;
        // The presence of x decides the type, so a key holding both x and y is DH_PRIVATE. The id
        // is hashed from the key's JSON.
        if (dhKey.x != null)
            keyType = CryptoKeyType.DH_PRIVATE;
        else
            keyType = CryptoKeyType.DH_PUBLIC;
        // Hash
        setIdByHash(JsonUtil.toJson(keyInfo));
    }
    


}
