/*
 * Turns one element into a derived value of another type.
 */
package com.belvivik.util;

/**
 * Maps an element to a value, e.g. for CollectionUtil.select; a null result is dropped there.
 */
public interface Selector<T, R> {

	R select(T item);
}
