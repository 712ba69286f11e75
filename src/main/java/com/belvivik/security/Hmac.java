/*
 * Computes an HMAC over a byte array or a stream with SHA-1, SHA-256 or SHA-512. loadKey must key
 * the HMac before getMac is called. Each getMac resets the shared HMac, so one keyed instance can
 * be reused across messages.
 */
package com.belvivik.security;

import java.io.InputStream;

import org.spongycastle.crypto.Digest;
import org.spongycastle.crypto.digests.SHA1Digest;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.digests.SHA512Digest;
import org.spongycastle.crypto.macs.HMac;
import org.spongycastle.crypto.params.KeyParameter;

/**
 * Hash-signed message auth code for integrity check
 *
 */
public class Hmac {

    private Digest digest;
    private HMac mac;

    public Hmac(String algorithm) {

        if (algorithm == null)
            algorithm = HashFunction.ALGO_SHA;

        // Null and "SHA" both become SHA-256. Unlike HashFunction, MD5 is rejected here.
        if (algorithm.equals(HashFunction.ALGO_SHA))
            algorithm = HashFunction.ALGO_SHA_256;

        if (algorithm.equals(HashFunction.ALGO_SHA_1)) {
            digest = new SHA1Digest();
        }
        else if (algorithm.equals(HashFunction.ALGO_SHA_256)) {
            digest = new SHA256Digest();
        }
        else if (algorithm.equals(HashFunction.ALGO_SHA_512)) {
            digest = new SHA512Digest();
        }
        else {
            throw new IllegalArgumentException("Unsupported HMAC algorithm");
        }
        mac = new HMac(digest);
    }

    public void loadKey(CryptoKey key) {
        // Only a key whose type is HASH is accepted; its raw bytes from getHashKey become the HMAC
        // key.
        if ((key == null) || (key.getKeyType() != CryptoKeyType.HASH))
            throw new IllegalArgumentException("Invalid key or key type");
        KeyParameter kp = new KeyParameter(key.getHashKey());
        mac.init(kp);
    }

    public byte[] getMac(byte[] message) {
        int mac_size = mac.getMacSize();
        // This local array shadows the field, so the following lines use this.mac to reach the
        // HMac.
        byte[] mac = new byte[mac_size];

        this.mac.reset();
        // A null message fails here on message.length.
        this.mac.update(message, 0, message.length);
        this.mac.doFinal(mac, 0);

        return mac;
    }

    public byte[] getMac(InputStream in) throws HmacException {

        mac.reset();
        try {
            int nb;
            byte[] buf = new byte[16384];

            // Reads stop when read returns 0 or -1.
            while ((nb = in.read(buf)) > 0) {
                mac.update(buf, 0, nb);
            }

            byte[] result = new byte[mac.getMacSize()];
            mac.doFinal(result, 0);
            return result;
        }
        catch (Exception e) {
            // Any failure, including an IOException from the stream, becomes an HmacException
            // without the original exception attached.
            throw new HmacException();
        }

    }

    public class HmacException extends Exception {
        private static final long serialVersionUID = 1L;

    }
}
