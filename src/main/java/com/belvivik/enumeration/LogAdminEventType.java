/*
 * Six admin log actions, ADD, MODIFY, DELETE, ENABLED, DISABLED and RECOVER, serialized as
 * constant names.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum LogAdminEventType {
    ADD,
    MODIFY,
    DELETE,
    ENABLED,
    DISABLED,
    RECOVER;

    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
