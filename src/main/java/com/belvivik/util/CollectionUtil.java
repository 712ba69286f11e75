/*
 * Generic helpers for copying, filtering, mapping and merging collections; add, select, toList and
 * toMap return null when given a null argument instead of throwing.
 */
package com.belvivik.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CollectionUtil {

	public static <T, R extends Collection<T>> R add(R collection, T[] array) {
		// An empty array also returns null, even when the collection is valid.
		if (collection == null || array == null || array.length <= 0)
			return null;
		for (T o : array) {
			collection.add(o);
		}
		return collection;
	}

	public static <T, R> List<R> select(Collection<T> collection, Selector<T, R> selector) {
		List<R> result;

		if (collection == null || selector == null)
			result = null;
		else {
			result = new LinkedList<R>();
			for (T t : collection) {
				R r = selector.select(t);
				// Null results are dropped, so the output can be shorter than the input.
				if (r != null)
					result.add(r);
			}
		}

		return result;
	}

	public static <T> List<T> toList(Collection<T> collection) {
		// Uses the identity selector, so the copy is a LinkedList with any null elements left out.
		return select(collection, new Selector<T, T>() {

			@Override
			public T select(T t) {
				return t;
			}
		});
	}

	public static <T> void process(Collection<T> collection, Processor<T> processor) {
		if (collection != null && processor != null) {
			for (T t : collection) {
				processor.process(t);
			}
		}
	}

	public static <T, K, V> Map<K, V> toMap(Collection<T> collection, Selector<T, K> keySelector, Selector<T, V> valueSelector) {
		Map<K, V> result;

		if (collection == null || keySelector == null || valueSelector == null) {
			result = null;
		} else {
			result = new HashMap<K, V>();

			for (T t : collection) {
                K key = keySelector.select(t);
                V value = valueSelector.select(t);
                // Null keys are skipped, a repeated key keeps the value from the later element,
                // and null values are stored.
                if(key!=null)
                    result.put(key, value);
            }
		}

		return result;
	}

	public static <T> boolean isEmpty(Collection<T> collection) {
		return (collection == null || collection.size() <= 0);
	}

	public static <T> T firstOf(Collection<T> collection) {
		T result = null;
		// Takes the first element in the collection's iteration order, or null for null or empty
		// input.
		if (collection != null && !collection.isEmpty())
			result = collection.iterator().next();
		return result;
	}

    public static <T> void merge(List<T> out, List<T> in) {
        if (out != null && in != null) {
            out.addAll(in);
        }
    }
    public static <T,K> void merge(Map<T,K> out, Map<T,K> in) {
        if (out != null && in != null) {
            // Entries from in replace any entries in out that have the same key.
            for(Map.Entry<T,K> entry:in.entrySet())
                out.put(entry.getKey(),entry.getValue());
        }
    }
}
