/*
 * Checked exception that carries only a message string, with no cause.
 */
package com.belvivik.ws.proxy.exception;

public class CertificateNotFoundException extends Exception {
    public CertificateNotFoundException(String msg) {
        super(msg);
    }
}
