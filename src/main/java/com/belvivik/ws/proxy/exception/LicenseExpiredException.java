/*
 * Checked exception holding just a message; callers must declare or catch it.
 */
package com.belvivik.ws.proxy.exception;

public class LicenseExpiredException extends Exception {
    public LicenseExpiredException(String msg) {
        super(msg);
    }
}
