/*
 * Checked exception that carries only a message string, with no cause.
 */
package com.belvivik.ws.proxy.exception;

public class LicenseNotFoundException extends Exception {
    public LicenseNotFoundException(String msg) {
        super(msg);
    }
}
