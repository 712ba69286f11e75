/*
 * Two theme choices, RUNO and REINDEER, serialized as their constant names.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum Theme {
    RUNO, REINDEER;

    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
