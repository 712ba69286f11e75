/*
 * Closes resources without letting close failures escape; each failure is logged with the
 * resource's class name and then ignored.
 */
package com.belvivik.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.Closeable;

public final class ResourceUtil {

	private static final Logger logger = LoggerFactory.getLogger(ResourceUtil.class);

	private ResourceUtil() {
	}

	/**
	 * Closes the resource if there is one; a failure is only logged.
	 */
	public static void tryClose(Closeable resource) {
		if (resource != null) {
			try {
				// Only Exception is caught, so an Error thrown from close still propagates.
				resource.close();
			} catch (Exception e) {
				logger.warn("Failed to close " + resource.getClass().getName(), e);
			}
		}
	}

	/**
	 * Closes each resource in the given order, going on after a failure.
	 */
	public static void tryCloseAll(Closeable... resources) {
		if (resources != null) {
			// tryClose skips null entries.
			for (Closeable resource : resources) {
				tryClose(resource);
			}
		}
	}
}
