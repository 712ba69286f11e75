/*
 * Callback that PropertyUtils invokes with a property name and its new value.
 */
package com.belvivik.ui.util;

public interface PropertyChangeListener {
	public void propertyChanged(String propName, Object o);
}
