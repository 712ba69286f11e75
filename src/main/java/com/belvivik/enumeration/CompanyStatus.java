/*
 * Company states ACTIVE, LOCKED and TERMINATED, written to JSON as the constant name.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum CompanyStatus {
    ACTIVE,
    LOCKED,
    TERMINATED;

    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
