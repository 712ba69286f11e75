/*
 * Thrown when a stream's version byte is newer than VERSION; the message carries both numbers.
 */
package com.belvivik.cloak.util;

public class CloakFileNotSupportedException extends CloakObjectException
{
    public CloakFileNotSupportedException(int version, int supportedVersion)
    {
        super("CloakFile with version : " + version + " too recent for current client which supports only upto : " + supportedVersion );
    }
}
