/*
 * Four key request states from PENDING to RESPONDED, each serialized by Jackson as its name.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum KeyRequestStatus {
    PENDING,
    CANCELLED,
    REJECTED,
    RESPONDED;

    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
