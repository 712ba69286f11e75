/*
 * Answers true to keep or pick an element, and false to skip it.
 */
package com.belvivik.util;

/**
 * A test on one element, used by ListUtil.findFirst and findAll.
 */
public interface Predicate<T> {

	boolean of(T item);
}
