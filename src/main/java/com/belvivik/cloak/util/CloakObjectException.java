/*
 * Checked base exception for cloak stream errors; the constructors carry a message and an optional
 * cause.
 */
package com.belvivik.cloak.util;

public class CloakObjectException extends Exception 
{
    public CloakObjectException() { }

    public CloakObjectException(String message)
    {
        super(message);
    }

    public CloakObjectException(String message, Exception e)
    {
        super(message, e);

    }
}
