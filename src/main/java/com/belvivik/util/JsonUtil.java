/*
 * Converts objects to and from JSON text, bytes and streams through one static ObjectMapper that
 * is configured once when the class loads. Each method checks its inputs first, then makes a
 * single mapper call inside a try block. Any exception there becomes a logged warning and a null
 * or false result. A caller can tell bad input from a failed conversion only by the log.
 */
package com.belvivik.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * JSON conversion through one shared Jackson mapper. Nothing here throws: null or bad input, and a
 * value that can't be written, give null (or false), and the failure is logged.
 */
public final class JsonUtil {

	private static final Logger logger = LoggerFactory.getLogger(JsonUtil.class);

	/**
	 * Reading skips unknown JSON properties, and writing turns objects with no serializable
	 * properties into {} instead of failing. A Jackson mapper can be shared across threads once it
	 * is configured.
	 */
	private static final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

	private JsonUtil() {
	}

	public static byte[] toJson(Object value) {
		return toJson(value, false);
	}

	public static byte[] toJson(Object value, boolean pretty) {
		if (value == null)
			return null;
		try {
			// The pretty writer adds line breaks and indentation; the plain form is compact, e.g.
			// {"a":1}.
			return pretty ? mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(value) : mapper.writeValueAsBytes(value);
		} catch (Exception e) {
			logger.warn("Failed to write JSON of " + value.getClass().getName(), e);
			return null;
		}
	}

	public static String toJsonString(Object value) {
		return toJsonString(value, false);
	}

	public static String toJsonString(Object value, boolean pretty) {
		if (value == null)
			return null;
		try {
			return pretty ? mapper.writerWithDefaultPrettyPrinter().writeValueAsString(value) : mapper.writeValueAsString(value);
		} catch (Exception e) {
			logger.warn("Failed to write JSON of " + value.getClass().getName(), e);
			return null;
		}
	}

	public static <T> T forJsonString(String json, Class<? extends T> type) {
		// Null or empty text gives null without calling the mapper.
		if (json == null || json.isEmpty() || type == null)
			return null;
		try {
			return mapper.readValue(json, type);
		} catch (Exception e) {
			logger.warn("Failed to read " + type.getName() + " from JSON", e);
			return null;
		}
	}

	/**
	 * Takes a TypeReference so generic targets keep their element type: new
	 * TypeReference<List<Foo>>() {} gives a List of Foo instead of a list of maps.
	 */
	public static <T> T forJsonString(String json, TypeReference<T> type) {
		if (json == null || json.isEmpty() || type == null)
			return null;
		try {
			return mapper.readValue(json, type);
		} catch (Exception e) {
			logger.warn("Failed to read " + type.getType() + " from JSON", e);
			return null;
		}
	}

	/**
	 * The byte-array overloads mirror the String ones, and treat length 0 like an empty string.
	 */
	public static <T> T forJsonString(byte[] json, Class<? extends T> type) {
		if (json == null || json.length == 0 || type == null)
			return null;
		try {
			return mapper.readValue(json, type);
		} catch (Exception e) {
			logger.warn("Failed to read " + type.getName() + " from JSON", e);
			return null;
		}
	}

	public static <T> T forJsonString(byte[] json, TypeReference<T> type) {
		if (json == null || json.length == 0 || type == null)
			return null;
		try {
			return mapper.readValue(json, type);
		} catch (Exception e) {
			logger.warn("Failed to read " + type.getType() + " from JSON", e);
			return null;
		}
	}

	public static boolean encode(OutputStream out, Object value) {
		if (out == null || value == null)
			return false;
		try {
			// With Jackson's default settings, writeValue closes the stream after writing, so
			// callers should not write more to it.
			mapper.writeValue(out, value);
			return true;
		} catch (Exception e) {
			logger.warn("Failed to encode " + value.getClass().getName(), e);
			return false;
		}
	}

	public static <T> T decode(InputStream in, Class<T> type) {
		if (in == null || type == null)
			return null;
		try {
			// Under Jackson's default settings, the input stream is also closed once the value has
			// been read.
			return mapper.readValue(in, type);
		} catch (Exception e) {
			logger.warn("Failed to decode " + type.getName(), e);
			return null;
		}
	}

	public static <T> T decode(InputStream in, TypeReference<T> type) {
		if (in == null || type == null)
			return null;
		try {
			return mapper.readValue(in, type);
		} catch (Exception e) {
			logger.warn("Failed to decode " + type.getType(), e);
			return null;
		}
	}

	/**
	 * Puts the plain string form of the value (not its JSON), as request parameters are signed and
	 * sent in that form. Null values are left out.
	 */
	public static void putString(Map<String, Object> map, String key, Object value) {
		if (map != null && key != null && value != null)
			map.put(key, String.valueOf(value));
	}
}
