/*
 * Seven service identifiers, from CLOAK to CMP_SAP, whose JSON form is exactly the constant name
 * from toString.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ServiceName {
    CLOAK,
    GG_CORE,
    CG_KRYPTOS,
    CG_STD,
    CG_ADDON_DLP,
    CS_FILESERVER,
    CMP_SAP;

    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
