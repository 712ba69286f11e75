/*
 * Two language codes, EN and ZH, written to JSON as the upper-case constant name.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum Language {
    EN, ZH;

    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
