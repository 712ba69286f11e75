/*
 * Three reasons a user is locked, each serialized by Jackson as its constant name.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum UserLockedReason {
    MAX_LOGINS,
    ADMIN_LOCKED,
    TERMINATED;
    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
