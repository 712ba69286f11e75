/*
 * Checked exception holding just a message; callers must declare or catch it.
 */
package com.belvivik.ws.proxy.exception;

public class DocumentDownloadException extends Exception {
    public DocumentDownloadException(String msg) {
        super(msg);
    }
}
