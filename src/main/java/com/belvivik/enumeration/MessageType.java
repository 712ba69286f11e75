/*
 * Nine message kinds, four REQ_/RES_ pairs plus STATUS_UPDATE, each serialized by Jackson as its
 * exact constant name.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum MessageType {
    REQ_CLK_LIC,
    RES_CLK_LIC,
    REQ_KRP_LIC,
    RES_KRP_LIC,
    REQ_KRP_CRT,
    RES_KRP_CRT,
    REQ_KRP_EP,
    RES_KRP_EP,
    STATUS_UPDATE;

    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
