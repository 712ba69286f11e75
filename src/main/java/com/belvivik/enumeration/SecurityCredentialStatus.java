/*
 * Five credential states, PENDING, NEW, SIGNED, SUSPENDED and REVOKED, each serialized as its
 * name.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum SecurityCredentialStatus {
    PENDING,
    NEW,
    SIGNED,
    SUSPENDED,
    REVOKED;

    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
