/*
 * Wraps a stream in commons-io's CountingOutputStream so the running byte total is available as a
 * position.
 */
package com.belvivik.cloak.util;

import org.apache.commons.io.output.CountingOutputStream;

import java.io.OutputStream;

/**
 * Passes bytes on to the wrapped stream and counts them, so the writer knows its position in the
 * cloak file. Closing it closes the wrapped stream.
 */
public class CloakOutputStream extends CountingOutputStream
{
    public CloakOutputStream(OutputStream out)
    {
        super(out);
    }

    /**
     * Bytes written so far; 0 before the header.
     */
    public long getPosition()
    {
        // getByteCount is a long, so the count goes on past 2 GB.
        return getByteCount();
    }
}
