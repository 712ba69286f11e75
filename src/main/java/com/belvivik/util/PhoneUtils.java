/*
 * Reads facts about the device through Android system services. From them it derives a repeatable
 * secret: the package name and ANDROID_ID are joined, hashed a chosen number of times and
 * hex-encoded. Network state and the local IPv4 address come from separate lookups.
 */
package com.belvivik.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.belvivik.security.HashFunction;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.util.Collections;

public final class PhoneUtils {

	private PhoneUtils() {
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network.
		return info != null && info.isConnected();
	}

	/**
	 * The device's ANDROID_ID, which stays the same for this app on this device.
	 */
	public static String getMachineId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getMachinePassword(Context context) {
		return getMachinePassword(context, 1);
	}

	/**
	 * A device-bound secret: SHA-256 applied the given number of times to the package name and
	 * machine id, in hex. The same install always gets the same value.
	 */
	public static String getMachinePassword(Context context, int iterations) {
		HashFunction hash = new HashFunction(HashFunction.ALGO_SHA_256);
		// For example, package a.b with id 123 hashes the UTF-8 bytes of "a.b:123".
		byte[] value = (context.getPackageName() + ":" + getMachineId(context)).getBytes(Charset.forName("UTF-8"));
		// With 0 iterations the loop is skipped, and the hex of the plain input is returned.
		for (int i = 0; i < iterations; i++) {
			value = hash.hash(value);
		}
		return StringUtil.getHexString(value);
	}

	/**
	 * The first IPv4 address of an interface other than loopback, or null.
	 */
	public static String getIpAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address)
						return address.getHostAddress();
				}
			}
		} catch (Exception e) {
			// no address to report
		}
		// Reached when no interface has an IPv4 address that is not loopback, or when listing the
		// interfaces throws.
		return null;
	}
}
