/*
 * Incident states PENDING and REVIEWED, written to JSON as the constant name.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum IncidentStatus {
    PENDING,
    REVIEWED;

    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
