/*
 * Receives each element in turn; any result has to come through side effects.
 */
package com.belvivik.util;

/**
 * Work done on each element of a collection, e.g. by CollectionUtil.process.
 */
public interface Processor<T> {

	void process(T item);
}
