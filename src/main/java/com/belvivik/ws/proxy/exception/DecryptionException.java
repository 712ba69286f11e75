/*
 * Checked exception that carries only a message string, with no cause.
 */
package com.belvivik.ws.proxy.exception;

public class DecryptionException  extends Exception {
    public DecryptionException(String msg) {
        super(msg);
    }
}
