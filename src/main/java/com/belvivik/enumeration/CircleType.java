/*
 * Six circle kinds listed from SYSTEM_ROOT to GATEWAY, each serialized as its constant name.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum CircleType {
    SYSTEM_ROOT,
    COMPANY_ROOT,
    WORKGROUP,
    DEPARTMENT,
    GROUP,
    GATEWAY;

    @Override
    @JsonValue
    public String toString() {
        return name();
    }

}
