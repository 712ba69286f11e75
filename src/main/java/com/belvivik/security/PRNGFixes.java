/*
 * Seeds the platform OpenSSL random generator on the affected releases. It reads a block from
 * /dev/urandom and passes it to the native seeding call through reflection. It then asks the
 * generator to load the same number of bytes from the device itself. Every failure, including a
 * short load, ends in one SecurityException, so callers see a single outcome.
 */
package com.belvivik.security;

import android.os.Build;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * On Android 4.1 to 4.3 (API 16 to 18) the OpenSSL random generator behind SecureRandom was not
 * seeded well. apply() seeds it from /dev/urandom there and does nothing on other releases.
 */
public final class PRNGFixes {

	/**
	 * The seed is this many bytes, and the same count is requested from RAND_load_file, whose
	 * return value must match it.
	 */
	private static final int SEED_BYTES = 1024;

	private PRNGFixes() {
	}

	/**
	 * @throws SecurityException if the generator could not be seeded.
	 */
	public static void apply() {
		if (Build.VERSION.SDK_INT < 16 || Build.VERSION.SDK_INT > 18)
			return;
		try {
			byte[] seed = new byte[SEED_BYTES];
			DataInputStream in = new DataInputStream(new FileInputStream("/dev/urandom"));
			try {
				in.readFully(seed);
			} finally {
				in.close();
			}
			Class<?> nativeCrypto = Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto");
			nativeCrypto.getMethod("RAND_seed", byte[].class).invoke(null, (Object) seed);
			int loaded = (Integer) nativeCrypto.getMethod("RAND_load_file", String.class, long.class)
					.invoke(null, "/dev/urandom", (long) SEED_BYTES);
			if (loaded != SEED_BYTES)
				throw new IOException("Read " + loaded + " bytes from /dev/urandom");
		} catch (Exception e) {
			throw new SecurityException("Failed to seed the OpenSSL PRNG", e);
		}
	}
}
