/*
 * Collects every JSON property into an ordered map on read and writes the entries back as
 * top-level properties in that order, so unknown terms survive the round trip.
 */
package com.belvivik.config;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The licence terms of a subscription. The app reads them from the server and sends them back
 * when it updates the subscription, so every property is kept as it came.
 */
public class ServiceLicense {
	private Map<String, Object> properties = new LinkedHashMap<String, Object>();

	@JsonAnyGetter
	public Map<String, Object> getProperties() {
		return properties;
	}

	@JsonAnySetter
	public void setProperty(String name, Object value) {
		// A repeated name keeps only the last value.
		properties.put(name, value);
	}
}
