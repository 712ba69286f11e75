/*
 * Three method values, TOKEN, PASSWORD and OTP, serialized by Jackson as the constant name.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum CmpAuthMethod {
    TOKEN,
    PASSWORD,
    OTP;

    @Override
    @JsonValue
    public String toString() {
        return name();
    }

}
