/*
 * Three chat message kinds; toString, marked @JsonValue, gives Jackson the constant name.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ChatMessageType {
    CONTROL,
    NOTIFICATION,
    DATA;

    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
