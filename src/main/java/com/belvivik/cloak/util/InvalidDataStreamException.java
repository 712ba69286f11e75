/*
 * Signals content that is not a cloak stream; CloakFile throws it when the magic bytes differ.
 */
package com.belvivik.cloak.util;

public class InvalidDataStreamException extends CloakObjectException
{
    public InvalidDataStreamException() { }

    public InvalidDataStreamException(String message)
    {
        super(message);
    }
}
