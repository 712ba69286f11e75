/*
 * Two cloud providers, AWS and AZURE, each serialized as its constant name.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum CloudType {
    AWS,
    AZURE;

    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
