/*
 * Wraps an SLF4J logger so every message is prefixed with the calling class name and, when a
 * service id is set, with the service and request ids. getFormat prepends placeholders to the
 * caller's pattern and getArgs prepends the matching values, so the two must stay in step. The
 * static level is shared by all instances and gates only the extra Android logcat output of the
 * two plain debug overloads.
 */
package com.belvivik.logging;

import android.text.TextUtils;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceLogger implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Process-wide threshold compared against Android priority constants; lower values let more
	 * debug output reach logcat.
	 */
	private static int level = android.util.Log.VERBOSE;
	
	protected String serviceId;
	protected String requestId;
	protected String clazz;
	protected Logger logger;

	public ServiceLogger(String name, String clazz, String serviceId, String requestId) {
		this.logger = LoggerFactory.getLogger((name == null || TextUtils.isEmpty(name))? "ServiceLogger" : name);
		this.clazz = clazz;
		setServiceId(serviceId);
		setRequestId(requestId);
	}
	
	public static int getLevel() {
		return level;
	}
	
	public static void setLevel(int level) {
		// Out-of-range values are clamped into the VERBOSE to ASSERT range rather than rejected.
		if (level < android.util.Log.VERBOSE) {
			level = android.util.Log.VERBOSE;
		} else if (level > android.util.Log.ASSERT) {
			level = android.util.Log.ASSERT;
		}
		ServiceLogger.level = level;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public void setRequestId(String requestId) {
		// A missing request id becomes "0" so the "[service:request]" prefix always has a value.
		if (requestId == null || TextUtils.isEmpty(requestId)) {
			this.requestId = "0";
		} else {
			this.requestId = requestId;
		}
	}
	
	protected String getFormat(String format) {
		StringBuilder b = new StringBuilder();
		// With no service id the prefix is just "{}: " for the class; otherwise it is "[{}:{}] {}:
		// ". A null or empty format yields a trailing "{}" that takes the message itself.
		if (serviceId == null || TextUtils.isEmpty(serviceId)) {
			if (TextUtils.isEmpty(format)) {
				b.append("{}: {}");
			} else {
				b.append("{}: ").append(format);
			}
		} else {
			if (TextUtils.isEmpty(format)) {
				b.append("[{}:{}] {}: {}");
			} else {
				b.append("[{}:{}] {}: ").append(format);
			}
		}
		
		String s = b.toString();
		return s;
	}
	
	/**
	 * Example: service id "s1", request id "0", class "AesCipher" and args ("x") give
	 * ["s1","0","AesCipher","x"], which with "[{}:{}] {}: Unable {}" logs "[s1:0] AesCipher:
	 * Unable x". A null array is returned as null with no prefix values.
	 */
	protected Object[] getArgs(Object... args) {
		Object[] o = null;
		if (args == null) {
			o = null;
		} else if (serviceId == null || TextUtils.isEmpty(serviceId)) {
			o = new Object[args.length + 1];
			o[0] = clazz;
			for (int i = 1; i < o.length; i++) {
				o[i] = args[i - 1];
			}
		} else {
			o = new Object[args.length + 3];
			o[0] = serviceId;
			o[1] = requestId;
			o[2] = clazz;
			for (int i = 3; i < o.length; i++) {
				o[i] = args[i - 3];
			}
		}
		
		return o;
	}

	/**
	 * Also writes to logcat under the class tag when the static level is DEBUG or lower,
	 * independently of the SLF4J debug setting.
	 */
	public void debug(String msg) {
		if (level <= android.util.Log.DEBUG) {
			android.util.Log.d(clazz, msg);
		}
		if (logger.isDebugEnabled()) {
			logger.debug(getFormat(null), getArgs(msg));
		}
	}

	public void debug(String format, Object arg) {
		if (logger.isDebugEnabled()) {
			logger.debug(getFormat(format), getArgs(arg));
		}
	}

	public void debug(String format, Object... arg) {
		if (logger.isDebugEnabled()) {
			logger.debug(getFormat(format), getArgs(arg));
		}
	}

	/**
	 * The throwable stays last in the argument array with no placeholder left for it, so SLF4J
	 * logs it as the exception.
	 */
	public void debug(String msg, Throwable t) {
		if (level <= android.util.Log.DEBUG) {
			android.util.Log.d(clazz, msg, t);
		}
		if (logger.isDebugEnabled()) {
			logger.debug(getFormat(null), getArgs(msg, t));
		}
	}

	public void error(String msg) {
		if (logger.isErrorEnabled()) {
			logger.error(getFormat(null), getArgs(msg));
		}
	}

	public void error(String format, Object arg) {
		if (logger.isErrorEnabled()) {
			logger.error(getFormat(format), getArgs(arg));
		}
	}

	public void error(String format, Object... arg) {
		if (logger.isErrorEnabled()) {
			logger.error(getFormat(format), getArgs(arg));
		}
	}

	public void error(String msg, Throwable t) {
		if (logger.isErrorEnabled()) {
			logger.error(getFormat(null), getArgs(msg, t));
		}
	}

	public String getName() {
		return logger.getName();
	}

	public void info(String msg) {
		if (logger.isInfoEnabled()) {
			logger.info(getFormat(null), getArgs(msg));
		}
	}

	public void info(String format, Object arg) {
		if (logger.isInfoEnabled()) {
			logger.info(getFormat(format), getArgs(arg));
		}
	}

	public void info(String format, Object... arg) {
		if (logger.isInfoEnabled()) {
			logger.info(getFormat(format), getArgs(arg));
		}
	}

	public void info(String msg, Throwable t) {
		if (logger.isInfoEnabled()) {
			logger.info(getFormat(null), getArgs(msg, t));
		}
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public boolean isErrorEnabled() {
		return logger.isErrorEnabled();
	}

	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	public boolean isWarnEnabled() {
		return logger.isWarnEnabled();
	}

	public void warn(String msg) {
		if (logger.isWarnEnabled()) {
			logger.warn(getFormat(null), getArgs(msg));
		}
	}

	public void warn(String format, Object arg) {
		if (logger.isWarnEnabled()) {
			logger.warn(getFormat(format), getArgs(arg));
		}
	}

	public void warn(String format, Object... arg) {
		if (logger.isWarnEnabled()) {
			logger.warn(getFormat(format), getArgs(arg));
		}
	}

	public void warn(String msg, Throwable t) {
		if (logger.isWarnEnabled()) {
			logger.warn(getFormat(null), getArgs(msg, t));
		}
	}
}
