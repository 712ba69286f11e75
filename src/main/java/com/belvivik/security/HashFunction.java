/*
 * Computes a message digest over a byte array or a stream, using an algorithm chosen by name at
 * construction. Both hash methods reset the single digest field before use, so one instance can be
 * reused for successive inputs. The digest is instance state, so calls must not overlap on one
 * instance.
 */
package com.belvivik.security;

import com.belvivik.logging.Log;
import com.belvivik.logging.ServiceLogger;

import java.io.IOException;
import java.io.InputStream;

import org.spongycastle.crypto.Digest;
import org.spongycastle.crypto.digests.MD5Digest;
import org.spongycastle.crypto.digests.SHA1Digest;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.digests.SHA512Digest;

public class HashFunction {

    private ServiceLogger logger = Log.getLogger(getClass());


    public static final String ALGO_SHA = "SHA";
    public static final String ALGO_MD5 = "MD5";
    public static final String ALGO_SHA_1 = "SHA-1";
    public static final String ALGO_SHA_256 = "SHA-256";
    public static final String ALGO_SHA_512 = "SHA-512";

    Digest digest = null;

    public HashFunction() {
        this(ALGO_SHA);
    }

    /**
     * Names are matched exactly with equals. Null, "SHA" and "SHA-256" all select SHA-256, which
     * gives 32 bytes of output. Any name outside the four constants throws.
     */
    public HashFunction(String algorithm) {
        // Default to SHA-256
        if ((algorithm == null) || 
                algorithm.equals(ALGO_SHA) || 
                algorithm.equals(ALGO_SHA_256)) {
            digest = new SHA256Digest();
        }
        else if (algorithm.equals(ALGO_SHA_1)) {
            digest = new SHA1Digest();
        }
        else if (algorithm.equals(ALGO_SHA_512)) {
            digest = new SHA512Digest();
        }
        else if (algorithm.equals(ALGO_MD5)) {
            digest = new MD5Digest();
        }
        else {
            throw new IllegalArgumentException("Unsupported hash: " + algorithm);
        }
    }

    public byte[] hash(byte[] in) {
        // Null or empty input throws instead of returning the digest of no data.
        if ((in == null) || (in.length == 0)) {
            throw new IllegalArgumentException("Nothing to hash.");
        }
        digest.reset();
        digest.update(in, 0, in.length);
        byte[] result = new byte[digest.getDigestSize()];
        digest.doFinal(result, 0);
        return result;
    }

    public byte[] hash(InputStream in) {
        digest.reset();
        // Reads in 16 KB chunks. For example, a 40000-byte stream is fed as 16384, 16384 and 7232
        // bytes. A read returning 0 or -1 ends the loop, and an empty stream yields the digest of
        // no data.
        byte[] buf = new byte[16384];
        int nb;
        boolean ok = true;
        while (ok) {
            try {
                nb = in.read(buf);
            }
            catch (IOException e) {
                logger.warn("Unable to read from stream: ", e);
                // A read failure is logged and turns into a null result, not an exception.
                return null;
            }
            if (nb > 0) {
                digest.update(buf, 0, nb);
            }
            else {
                ok = false;
            }
        }
        byte[] result = new byte[digest.getDigestSize()];
        digest.doFinal(result, 0);
        return result;
    }

    public class HashException extends Exception {
        private static final long serialVersionUID = 1L;

    }
}
