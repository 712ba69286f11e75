/*
 * Lists second-factor kinds, serialized to JSON by their constant names.
 */
package com.belvivik.mfa;

import com.fasterxml.jackson.annotation.JsonValue;

public enum MfaType {
	NONE,
	GOOGLE;
	
	@JsonValue
	@Override
	public String toString() {
		return this.name();
	}
}
