/*
 * Operations an authentication client exposes to create, renew and end sessions.
 */
package com.belvivik.ws.client.common;

public interface AuthProvider {
    String getName();

    boolean hasSession();
    boolean login();
    boolean renew();
    boolean renew(Long mfaCode);
    boolean logout();

    int getLastStatus();
    String getRequestId();
}
