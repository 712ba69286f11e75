/*
 * Chat message states carrying fixed codes 1 to 4 through value(), while JSON output uses the
 * constant name rather than that code.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ChatMessageStatus {
    SENT(1),
    DELIVERY_FAILED(2),
    DELIVERED(3),
    READ(4);

    private int value;

    ChatMessageStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
