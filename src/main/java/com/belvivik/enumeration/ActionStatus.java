/*
 * Three action states, each written by Jackson as its constant name through toString.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ActionStatus {
    ENABLED,
    DISABLED,
    TERMINATED;

    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
