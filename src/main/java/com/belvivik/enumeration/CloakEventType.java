/*
 * Six event kinds in UPLOAD/DOWNLOAD, CLOAK/UNCLOAK and LOCK/UNLOCK pairs, serialized as constant
 * names.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum CloakEventType {
    UPLOAD,
    DOWNLOAD,
    CLOAK,
    UNCLOAK,
    LOCK,
    UNLOCK;

    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
