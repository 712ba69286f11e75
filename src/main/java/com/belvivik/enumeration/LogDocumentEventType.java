/*
 * Ten document log actions, from UPLOAD and DOWNLOAD through LOCK, UNLOCK and DELETE, each
 * serialized as its constant name.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum LogDocumentEventType {
    UPLOAD,
    DOWNLOAD,
    EXPORT,
    OPEN,
    CLOSE,
    MODIFY,
    COPY,
    LOCK,
    UNLOCK,
    DELETE;

    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
