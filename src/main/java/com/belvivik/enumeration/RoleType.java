/*
 * Eleven role kinds from ROOT through GUEST and SYNC_ADMIN; toString, marked @JsonValue, gives
 * Jackson the constant name.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum RoleType {
    ROOT,
    SYSTEM_ADMIN,
    SYSTEM_SUPPORT,
    COMPANY_ADMIN,
    DCA_ADMIN,
    DCA_GATEWAY,
    CIRCLE_ADMIN,
    RIGHTS_MANAGER,
    MEMBER,
    GUEST,
    SYNC_ADMIN;

    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
