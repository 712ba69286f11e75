/*
 * Creates salts and short passwords from RandomGenerator, and computes and checks salted password
 * hashes as hex strings, where the hash is taken over the salt text followed by the password.
 * verifyPassword recomputes the hash with hashPassword and compares strings, so a stored hash only
 * verifies if it was produced the same way.
 */
package com.belvivik.security;

import com.belvivik.logging.Log;
import com.belvivik.logging.ServiceLogger;
import com.belvivik.util.StringUtil;

import java.security.SecureRandom;
import java.util.Random;

public class PasswordUtil
{
	public static final int SALT_LENGTH = 32;
	private static ServiceLogger logger = Log.getLogger(PasswordUtil.class);

	/**
	 * Generates a salt for use as preamble to a password before hashing
	 * 
	 * @return a hex string containing 32 hex digits
	 */
	public static String getSalt()
	{
		// SALT_LENGTH counts hex digits, so half as many random bytes are drawn: 16 bytes give the
		// documented 32 hex digits.
		byte[] bin_salt = new byte[SALT_LENGTH/2];
		try
		{
			RandomGenerator.getInstance().generateRandom(bin_salt);
		}
		catch (RandomGenerator.RandomGeneratorException e)
		{
			logger.warn("getSalt: Unable to generate salt with RandomGenerator: {}", e);
			// If RandomGenerator fails, the salt is filled from java.util.Random instead, so the
			// call still returns a salt.
			Random r = new Random();
			r.nextBytes(bin_salt);
		}
		return StringUtil.getHexString(bin_salt);
	}

	/**
	 * Generates a password consisting of eight characters
	 * 
	 * @return a string consisting of eight alfanumeric characters
	 */
	public static String getSimplePassword()
	{
        String s;
		try
		{
			// Keeps the first eight characters of the generated passphrase. If generation fails,
			// four SecureRandom bytes become eight hex digits instead, so both paths give eight
			// characters.
			s = RandomGenerator.getInstance().generateSimplePassphrase().substring(0, 8);
		}
		catch (RandomGenerator.RandomGeneratorException e)
		{
			logger.warn("getSalt: Unable to generate salt with RandomGenerator: {}", e);
			byte buf[] = new byte[4];
			Random r = new SecureRandom();
			r.nextBytes(buf);
            s = StringUtil.getHexString(buf);
		}
		return s;
	}

	
	public static String hashPassword(String salt, String pass)
	{
		String s = null;
		try
		{
			HashFunction h = new HashFunction();
			// The salt is prepended before encoding: salt "ab" and password "pw" hash the UTF-8
			// bytes of "abpw". Any failure yields null instead of an exception.
			byte[] salted = (salt + pass).getBytes("utf-8");
			byte[] hash = h.hash(salted);
			s = StringUtil.getHexString(hash);
		}
		catch (Exception e)
		{
			logger.error("getSalt: Unable to compute hash: {}", e);
			s = null;
		}
		return s;
	}

	public static String hashPasswordOld(String salt, String pass)
	{
		String s = null;
		try
		{
			HashFunction h = new HashFunction();
			// Same as hashPassword except that the bytes come from StringUtil.getByteArray;
			// verifyPassword never uses this variant.
			byte[] salted = StringUtil.getByteArray(salt + pass);
			byte[] hash = h.hash(salted);
			s = StringUtil.getHexString(hash);
		}
		catch (Exception e)
		{
			logger.error("getSalt: Unable to compute hash: {}", e);
			s = null;
		}
		return s;
	}

	/**
	 * Performs the salted hashing of the password and compares the generated
	 * hash value against the presented hash.
	 * 
	 * @param salt: salt to prepend to the password.
	 * @param pass: Password for which a hash value should be computed.
	 * @param hash: hash value to compare the generated hash value with.
	 * @return true, if the generated hash of the password comparest to the presented hash.
	 */
	public static boolean verifyPassword(String salt, String pass, String hash)
	{
		boolean valid = false;
		if (salt == null || pass == null || hash == null)
		{
			logger.warn("cannot verify null String.");
		}
		else
		{
			String hashed_pass = hashPassword(salt, pass);
			// A null result from hashPassword counts as a mismatch. The comparison is exact string
			// equality, so the hex letter case must match the stored hash.
			if (hashed_pass != null && hashed_pass.equals(hash))
			{
				valid = true;
			}
		}
		return valid;
	}
}
