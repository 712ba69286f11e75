/*
 * Checked exception that carries only a message string, with no cause.
 */
package com.belvivik.ws.proxy.exception;

public class ClaulProxyException extends Exception {
    public ClaulProxyException(String msg) {
        super(msg);
    }
}
