/*
 * Nine user log events covering login, logout, password changes, session renewal and user records,
 * each serialized by Jackson as its name.
 */
package com.belvivik.enumeration;

import com.fasterxml.jackson.annotation.JsonValue;

public enum LogUserEventType {
    LOGIN,
    LOGOUT,
    RESET_PASSWORD,
    CHANGE_PASSWORD,
    RENEW_SESSION,
    USER_ADD,
    USER_INFO,
    USER_UPDATE,
    USER_DELETE;

    @Override
    @JsonValue
    public String toString() {
        return name();
    }
}
