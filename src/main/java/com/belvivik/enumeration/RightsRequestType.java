/*
 * Two rights request kinds, USER and CIRCLE, serialized as the constant name.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum RightsRequestType {
    USER,
    CIRCLE;

    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
