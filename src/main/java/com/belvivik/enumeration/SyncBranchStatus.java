/*
 * Sync branch states ACTIVE, LOCKED and TERMINATED, written to JSON as constant names.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum SyncBranchStatus {
    ACTIVE,
    LOCKED,
    TERMINATED;

    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
