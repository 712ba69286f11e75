/*
 * Two pin states, ENABLED and DISABLED, serialized through toString as the constant name.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum CmpUserPinStatus {
    ENABLED,
    DISABLED;

    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
