/*
 * Walks every entry of a map with a two-argument callback, in the map's own iteration order.
 */
package com.belvivik.util;

import java.util.Map;

public final class MapUtil {

	/**
	 * It is nested, so it stays separate from the package's one-argument Processor.
	 */
	public interface Processor<K, V> {

		void process(K key, V value);
	}

	private MapUtil() {
	}

	/**
	 * Hands every entry to the processor; a null map or processor does nothing.
	 */
	public static <K, V> void process(Map<K, V> map, Processor<K, V> processor) {
		if (map != null && processor != null) {
			for (Map.Entry<K, V> entry : map.entrySet()) {
				processor.process(entry.getKey(), entry.getValue());
			}
		}
	}
}
