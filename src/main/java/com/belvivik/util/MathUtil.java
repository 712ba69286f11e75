/*
 * Holds a long division that rounds up, for counting how many fixed-size pieces cover a length.
 */
package com.belvivik.util;

public final class MathUtil {

	private MathUtil() {
	}

	/**
	 * Division rounded up, for non-negative values: 10 / 4 gives 3. A divisor of 0 gives 0, which
	 * is what splitting an empty download into slices needs.
	 */
	public static long divideCeil(long dividend, long divisor) {
		return divisor == 0 ? 0 : (dividend + divisor - 1) / divisor;
	}
}
