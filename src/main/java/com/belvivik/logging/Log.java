/*
 * Builds a ServiceLogger for a class, choosing the logger name from the class's package prefix and
 * using the simple class name as the tag for each message.
 */
package com.belvivik.logging;

public class Log {

	public static ServiceLogger getLogger(Class<?> clazz) {
		return getLogger(clazz, null, null);
	}
	
	public static ServiceLogger getLogger(Class<?> clazz, String serviceId, String requestId) {
		String pkg = (clazz == null)? "" : clazz.getPackage().getName();
		String name = "BelvivikSDK";
		if (pkg.startsWith("com.belvivik.cloak")) {
			name = "Cloak";
		} else if (pkg.startsWith("com.belvivik.kryptos")) {
			name = "Vault";
		}
		return new ServiceLogger(name, (clazz == null)? "" : clazz.getSimpleName(), serviceId, requestId);
	}
}
