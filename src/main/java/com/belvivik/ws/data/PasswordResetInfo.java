package com.belvivik.ws.data;

/**
 * A password reset request, as listed by the password service.
 */
public class PasswordResetInfo extends EntityInfo {
}
