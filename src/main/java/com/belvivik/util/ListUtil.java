/*
 * Adds list-building and searching helpers to the ones inherited from CollectionUtil. Every helper
 * accepts null arguments and returns null or does nothing. Results are always new lists or maps,
 * and the given collections are only read, except by addArray.
 */
package com.belvivik.util;

import com.belvivik.data.IdObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List helpers on top of CollectionUtil (select, process, firstOf and the rest are inherited).
 * As there, a null collection gives null.
 */
public final class ListUtil extends CollectionUtil {

	private ListUtil() {
	}

	/**
	 * A new, modifiable list of the items; null for a null array.
	 */
	@SafeVarargs
	public static <T> List<T> from(T... items) {
		// Arrays.asList alone gives a fixed-size list, hence the copy into an ArrayList.
		return items == null ? null : new ArrayList<T>(Arrays.asList(items));
	}

	@SafeVarargs
	public static <T> void addArray(List<T> list, T... items) {
		if (list != null && items != null)
			Collections.addAll(list, items);
	}

	public static <T> T lastOf(List<T> list) {
		// An empty list gives null, the same result as a list whose last element is null.
		return isEmpty(list) ? null : list.get(list.size() - 1);
	}

	/**
	 * A reversed copy; the given list is left as it is.
	 */
	public static <T> List<T> reversed(List<T> list) {
		if (list == null)
			return null;
		List<T> result = new ArrayList<T>(list);
		Collections.reverse(result);
		return result;
	}

	/**
	 * Stops at the first match in iteration order; null means no match, a null input, or a
	 * matching element that is itself null.
	 */
	public static <T> T findFirst(Collection<T> collection, Predicate<T> predicate) {
		if (collection != null && predicate != null) {
			for (T t : collection) {
				if (predicate.of(t))
					return t;
			}
		}
		return null;
	}

	/**
	 * The matching elements in a new, modifiable list.
	 */
	public static <T> List<T> findAll(Collection<T> collection, Predicate<T> predicate) {
		if (collection == null || predicate == null)
			return null;
		List<T> result = new ArrayList<T>();
		for (T t : collection) {
			if (predicate.of(t))
				result.add(t);
		}
		return result;
	}

	/**
	 * Maps each element by its id. Null elements and elements without an id are left out.
	 */
	public static <T extends IdObject> Map<String, T> toIdMap(Collection<T> collection) {
		if (collection == null)
			return null;
		Map<String, T> result = new HashMap<String, T>();
		for (T t : collection) {
			if (t != null && t.getId() != null)
				result.put(t.getId(), t);
		}
		return result;
	}
}
