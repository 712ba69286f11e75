/*
 * Counts and lists records matching a criteria, exposing last status.
 */
package com.belvivik.ws.criteria;

import java.util.List;

public interface Queriable<T, C extends ListCriteria> {

	int getLastStatus();
	
	Long getCount(C criteria);
	
	List<T> list(C criteria);
	
}
