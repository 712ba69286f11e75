/*
 * ALLOW, BLOCK or ALERT choices, serialized by Jackson as the plain constant name.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ActionType {
    ALLOW,
    BLOCK,
    ALERT;
    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
