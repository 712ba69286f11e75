/*
 * Logged event outcomes SUCCESS, FAILURE and ACCESS_DENIED, serialized as the constant name.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum EventLogStatus {
    SUCCESS,
    FAILURE,
    ACCESS_DENIED;

    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
