/*
 * Two resource kinds, DOCUMENT and FOLDER, serialized as their constant names.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ResourceType {
    DOCUMENT,
    FOLDER;

    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
