/*
 * Checked exception that carries only a message string, with no cause.
 */
package com.belvivik.ws.proxy.exception;

public class LIcenseNotEffectiveException extends Exception {
    public LIcenseNotEffectiveException(String msg) {
        super(msg);
    }
}
