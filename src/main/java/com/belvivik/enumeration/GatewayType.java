/*
 * Two gateway kinds, EMAIL and WEBSERVER, serialized as their constant names.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum GatewayType {
    EMAIL,
    WEBSERVER;

    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
