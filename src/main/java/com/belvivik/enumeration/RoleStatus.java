/*
 * Two role states, ENABLED and DISABLED, serialized as their constant names.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum RoleStatus {
    ENABLED,
    DISABLED;

    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
