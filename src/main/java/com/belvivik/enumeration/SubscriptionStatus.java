/*
 * Four subscription states; toString returns the name and is marked @JsonIgnore, not @JsonValue.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonIgnore;

public enum SubscriptionStatus {
    PENDING,
    ACTIVE,
    SUSPENDED,
    TERMINATED;

    @Override
    @JsonIgnore
    public String toString() {
        return name();
    }
}
