/*
 * Two event sources, USER and WEB_SERVICES, each written to JSON as its name.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum EventSourceType {
    USER,
    WEB_SERVICES;

    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
