package com.belvivik.security;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.math.BigInteger;

import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.params.DHParameters;
import org.spongycastle.crypto.params.DHPrivateKeyParameters;
import org.spongycastle.crypto.params.DHPublicKeyParameters;

/**
 * All values are optional. hasPublic and hasPrivate tell which halves are usable.
 */
@JsonPropertyOrder({"p", "g", "x", "y"})
public class DHKeyInfo {


    protected BigInteger g;
    protected BigInteger p;
    protected BigInteger x;
    protected BigInteger y;
    
    public BigInteger getP() {
        return p;
    }
    public void setP(BigInteger p) {
        this.p = p;
    }
    public BigInteger getG() {
        return g;
    }
    public void setG(BigInteger g) {
        this.g = g;
    }
    public BigInteger getX() {
        return x;
    }
    public void setX(BigInteger x) {
        this.x = x;
    }
    public BigInteger getY() {
        // y is derived lazily as g^x mod p and cached. For example, p=23, g=5, x=6 gives y=8.
        if ((y == null) && (p != null) && (g != null) && (x != null))
            y = g.modPow(x, p);
        return y;
    }
    public void setY(BigInteger y) {
        this.y = y;
    }

    @JsonIgnore
    public boolean hasPublic() {
        return (p != null) && (g != null) && (y != null);
    }
    
    @JsonIgnore
    public boolean hasPrivate() {
        return (p != null) && (g != null) && (x != null);
    }
    
    /**
     * Generates a full cert from an agreed key
     * @param key
     * @return the certificate, or null if no key
     */
    @JsonIgnore
    public Certificate getCertificate(byte[] key) {
        Certificate cert = null;
        if (key != null) {
            cert = new Certificate();
            cert.setSymmetricKey(new SecretKeySpec(key, "AES"), null);
        }
        return cert;
    }
    
    /**
     * Creates a cert compatible with the other party from the
     * sender's DH public key
     * @param senderPublic
     * @return the agreed certificate, or null
     */
    @JsonIgnore
    public Certificate getAgreedCert(DHKeyInfo senderPublic) {
        Certificate cert = null; 
        if (senderPublic != null) {
            // Only y is taken from senderPublic. p and x come from this object, and a missing
            // value yields null.
            byte[] key = getAgreedKey(senderPublic.getY());
            cert = getCertificate(key);
        }
        return cert;
    }

    /**
     * Computes the shared secret Y^x mod p
     * @param Y the other party's public value
     * @return the shared secret, or null if values are missing or Y is out of range
     */
    @JsonIgnore
    public BigInteger getAgreement(BigInteger Y) {
        BigInteger agr = null;
        if ((Y != null) && (p != null) && (g != null) && (x != null)
                && (Y.compareTo(BigInteger.ONE) > 0)
                && (Y.compareTo(p.subtract(BigInteger.ONE)) < 0)) {
            // For example, p=23, x=6, Y=19 gives 19^6 mod 23 = 2.
            agr = Y.modPow(x,p);
        }
        return agr;
    }
    
    /**
     * Derives a 32-byte key from the shared secret
     * @param Y the other party's public value
     * @return the key bytes, or null
     */
    @JsonIgnore
    public byte[] getAgreedKey(BigInteger Y) {
        return getAgreedKey(Y, 32);
    }
    
    @JsonIgnore
    public byte[] getAgreedKey(BigInteger Y, int keySize) {
        BigInteger agr = getAgreement(Y);
        byte[] key = null;
        if (agr != null) {
            // toByteArray is big-endian and may carry a leading zero sign byte. Copying from the
            // end keeps the low-order keySize bytes and zero-pads shorter values on the left, e.g.
            // 0x01FF with keySize 4 gives 00 00 01 FF.
            byte[] agrBytes = agr.toByteArray();
            key = new byte[keySize];
            // Copy the lowest-order bytes of the agreement, right-aligned
            int n = (agrBytes.length > key.length) ? key.length : agrBytes.length;
            for (int i = 1 ; i <= n; i++) {
                key[key.length - i] = agrBytes[agrBytes.length - i];
            }
        }
        return key;
    }

    /**
     * 
     * @return the public part including parameters, or null
     */
    @JsonIgnore
    public DHKeyInfo getPublic() {
        return getPublic(false);
    }
    
    @JsonIgnore
    public DHKeyInfo getPublic(boolean yOnly) {
        DHKeyInfo key = null;
        if ((p != null) && (g != null) && (y != null)) {
            key = new DHKeyInfo();
            key.setY(y);
            if (!yOnly) {
                key.setP(p);
                key.setG(g);
            }
        }
         
        return key;
    }

    @JsonIgnore
    public DHKeyInfo getPrivate() {
        DHKeyInfo key = null;
        // The copy never includes y.
        if ((p != null) && (g != null) && (x != null)) {
            key = new DHKeyInfo();
            key.setP(p);
            key.setG(g);
            key.setX(x);
        }
         
        return key;
    }

    
    @JsonIgnore
    public void setKey(AsymmetricCipherKeyPair keyPair) {
        if (keyPair != null) {
            // The casts assume a DH key pair. p, g and x come from the private half, and y comes
            // from the public half.
            setKey((DHPrivateKeyParameters) keyPair.getPrivate());
            DHPublicKeyParameters pub = (DHPublicKeyParameters) keyPair.getPublic();
            y = pub.getY();
        }
    }
    
    @JsonIgnore
    public void setKey(DHPublicKeyParameters pubKey) {
        if (pubKey != null) {
            p = pubKey.getParameters().getP();
            g = pubKey.getParameters().getG();
            y = pubKey.getY();
        }
    }

    @JsonIgnore
    public void setKey(DHPrivateKeyParameters privKey) {
        if (privKey != null) {
            p = privKey.getParameters().getP();
            g = privKey.getParameters().getG();
            x = privKey.getX();
        }
    }

    @JsonIgnore
    public void setParameters(DHParameters dhParams) {
        if (dhParams != null) {
            g = dhParams.getG();
            p = dhParams.getP();
        }
    }
    
    @JsonIgnore
    public DHParameters getParameters() {
        // Built from the current p and g without checking them for null.
        return new DHParameters(p,g);
    }
}
