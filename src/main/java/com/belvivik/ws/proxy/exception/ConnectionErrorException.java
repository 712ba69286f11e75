/*
 * Checked exception holding just a message; callers must declare or catch it.
 */
package com.belvivik.ws.proxy.exception;

public class ConnectionErrorException extends Exception {
    public ConnectionErrorException(String msg) {
        super(msg);
    }
}
