/*
 * Four user states, including RESET_PASS, each written to JSON as its constant name.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum UserStatus {
    RESET_PASS,
    ACTIVE,
    LOCKED,
    TERMINATED;

    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
