/*
 * Two key request kinds, KRYPTOS_EP and KRYPTOS_CERT, serialized as their constant names.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum KeyRequestType {
    KRYPTOS_EP,
    KRYPTOS_CERT;

    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
