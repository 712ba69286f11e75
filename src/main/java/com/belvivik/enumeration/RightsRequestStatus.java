/*
 * Rights request states PENDING, APPROVED and REJECTED, written to JSON as constant names.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum RightsRequestStatus {
    PENDING,
    APPROVED,
    REJECTED;

    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
