/*
 * Twelve kinds of object an admin log event can target, from USER to USER_CERT, each serialized by
 * Jackson as its constant name.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum LogAdminEventTarget {
    USER,
    CIRCLE,
    ENDPOINT,
    GATEWAY,
    POLICY,
    ACTION,
    GATEKEEPER,
    SYNC,
    SYNC_BRANCH,
    COMPANY,
    COMPANY_CERT,
    USER_CERT;

    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
