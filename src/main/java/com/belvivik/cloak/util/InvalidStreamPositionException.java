/*
 * Checked exception that carries only an optional message and adds no fields or behaviour of its
 * own.
 */
package com.belvivik.cloak.util;

public class InvalidStreamPositionException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidStreamPositionException() {
    }

    public InvalidStreamPositionException(String msg) {
        super(msg);
    }
}
