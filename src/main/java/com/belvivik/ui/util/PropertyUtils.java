/*
 * Keeps a registry of listeners and the property names each one watches, and notifies the matching
 * listeners when a property changes. register and remove guard the map with the class lock, which
 * propertyChanged also takes while it picks its targets.
 */
package com.belvivik.ui.util;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyUtils {
	/**
	 * Weak keys: a listener drops out once nothing else holds it, even without a call to remove.
	 */
	private static Map<PropertyChangeListener, Set<String>> listeners = new WeakHashMap<PropertyChangeListener, Set<String>>();

	private static final Logger logger = LoggerFactory.getLogger(PropertyUtils.class);

	public synchronized static void register(@NonNull PropertyChangeListener listener, @NonNull String... propertyNames) {
		// With no names nothing is registered, not even an empty entry; repeated names collapse in
		// the set.
		if (propertyNames.length > 0) {
			Set<String> names = listeners.get(listener);
			if (names == null) {
				names = new HashSet<String>();
				listeners.put(listener, names);
			}

            Collections.addAll(names,propertyNames);
		}

	}

	public synchronized static void remove(@NonNull PropertyChangeListener listener) {
		listeners.remove(listener);
	}

	public static void propertyChanged(@NonNull String name, Object newValue) {
		logger.debug("Property changed: {} => {}", name, newValue);
		List<PropertyChangeListener> targets = new ArrayList<PropertyChangeListener>();
		synchronized (PropertyUtils.class) {
			for (Map.Entry<PropertyChangeListener, Set<String>> entry : listeners.entrySet()) {
				if (entry.getValue().contains(name)) {
					targets.add(entry.getKey());
				}
			}
		}
		// Callbacks run after the lock is released on a copied list, so a listener may call
		// register or remove from its callback without disturbing the scan; an exception from one
		// listener is printed and the rest are still called.
		for (PropertyChangeListener listener : targets) {
			try {
				listener.propertyChanged(name, newValue);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
