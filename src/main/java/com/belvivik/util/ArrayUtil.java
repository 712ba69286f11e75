/*
 * Converts between byte arrays and long values in either byte order, and copies or joins byte
 * arrays.
 */
package com.belvivik.util;

public class ArrayUtil {
	public static long ByteArrayToLong(byte[] data, boolean isBigEndian) {
		long value = 0;
		for (int i = 0; i < data.length; i++) {
			if (isBigEndian) {
				// Example with {0x01, 0x02}: big-endian gives 0x0102 = 258 and little-endian gives
				// 0x0201 = 513; an empty array gives 0.
				value = (value << 8) + (data[i] & 0xFF);
			} else {
				value += ((long) (data[i] & 0xFFL)) << (8 * i);
			}
		}
		return value;
	}

	public static byte[] longToBytes(long l, boolean bigEndian) {
		byte[] data = new byte[8];
		for (int i = 0; i < 8; i++) {
			// Byte i comes from bits 8i to 8i+7; big-endian stores it at index 7-i, so 258 becomes
			// {0,0,0,0,0,0,1,2}.
			byte b = (byte) ((l >> (i * 8)) & 0x00FF);
			if (bigEndian)
				data[7 - i] = b;
			else
				data[i] = b;
		}

		return data;
	}

	public static byte[] concatenate(byte[] first, byte[] second) {
		byte[] result;
		// If one side is null a copy of the other is returned, or null if both are null; any
		// non-null result is a new array.
		if (first == null || second == null) {
			result = second != null ? clone(second) : clone(first);
		} else {
			result = new byte[first.length + second.length];
			System.arraycopy(first, 0, result, 0, first.length);
			System.arraycopy(second, 0, result, first.length, second.length);
		}
		return result;
	}

	public static byte[] clone(byte[] array) {
		if (array == null) {
			return null;
		} else {
			byte[] result = new byte[array.length];
			System.arraycopy(array, 0, result, 0, array.length);
			return result;
		}
	}
}
