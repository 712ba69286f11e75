/*
 * Four conflict handling choices, MANUAL and three REPLACE variants, each serialized as its
 * constant name.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ConflictResolution {
    MANUAL,
    REPLACEREMOTE,
    REPLACELOCAL,
    REPLACEOLD;

    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
