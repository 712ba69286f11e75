/*
 * Binds systemId and systemType as named properties and routes every other property into the
 * parameters map, so reading and then writing the same JSON gives it back whole.
 */
package com.belvivik.config;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The configuration of one back-end system behind the CMP gateway. Besides its id and type it
 * has parameters of its own kind, which are kept as they came so that an update sends them back.
 */
public class CmpSystemConfig {

	public enum SystemType {
		SAP;

		@Override
		@JsonValue
		public String toString() {
			return name();
		}
	}

	private String systemId;
	private SystemType systemType;
	/**
	 * Insertion order is kept, so parameters are written back in the order they arrived.
	 */
	private Map<String, Object> parameters = new LinkedHashMap<String, Object>();

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public SystemType getSystemType() {
		return systemType;
	}

	public void setSystemType(SystemType systemType) {
		this.systemType = systemType;
	}

	@JsonAnyGetter
	public Map<String, Object> getParameters() {
		// @JsonAnyGetter writes each entry as a top-level property beside systemId and systemType,
		// not nested under a parameters key.
		return parameters;
	}

	@JsonAnySetter
	public void setParameter(String name, Object value) {
		// A repeated name replaces the earlier value.
		parameters.put(name, value);
	}
}
