/*
 * Two synchronization states, serialized to JSON by constant name.
 */
package com.belvivik.util;

import com.fasterxml.jackson.annotation.JsonValue;

public enum SyncStatus {
    ONLINE, OFFLINE;

    @Override
    @JsonValue
    public String toString() {
        return this.name();
    }
}
