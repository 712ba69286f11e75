/*
 * Three incident kinds, MATCHING, KEYWORD and SEMANTIC, serialized as constant names.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum IncidentType {
    MATCHING,
    KEYWORD,
    SEMANTIC;

    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
