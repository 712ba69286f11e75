/*
 * Writes the payload of an encrypted-data block into a cloak stream. The constructor writes the
 * block header at once: one type byte, then the 8-byte declared length. Every later write is
 * checked so the payload cannot grow beyond the length the header declares.
 */
package com.belvivik.cloak.util;

import com.belvivik.util.ArrayUtil;

import java.io.IOException;
import java.io.OutputStream;

public class CloakDataOutputStream extends OutputStream
{
    /**
     * This is the length written into the header, and it is the upper bound for all payload
     * writes.
     */
    private long dataLength;
    private long currentPos;

    private OutputStream cloakOutputStream;

    public CloakDataOutputStream(OutputStream cloakOutputStream, long dataLength) throws CloakObjectException
    {
        this.currentPos = 0;
        this.dataLength = dataLength;
        this.cloakOutputStream = cloakOutputStream;

        init();
    }

    /**
     * Runs from the constructor. Calling it again would write a second header into the stream.
     */
    public void init() throws CloakObjectException
    {
        if(cloakOutputStream == null)
            throw new CloakObjectException("Cloak outputstream is null");

        try
        {
            // OutputStream.write(int) writes only the low byte, so the type takes exactly one
            // byte.
            cloakOutputStream.write(CloakFile.BlockType.ENCRYPTED_DATA.getValue());
            // These 8 length bytes follow the type byte, giving the 1 + 8 header layout that
            // CloakFile reads back.
            byte[] size = ArrayUtil.longToBytes(dataLength, true);
            cloakOutputStream.write(size);
        }
        catch(Exception e)
        {
            throw new CloakObjectException("Failed to write to data header to cloakoutputstream, check inner exception for details", e);
        }
    }

    @Override
    public void write(int i) throws IOException
    {
        // The check comes before the write, so a rejected write sends nothing to the underlying
        // stream.
        if(currentPos + 1 > dataLength)
            throw new IOException("Index exceeds the datalength");

        cloakOutputStream.write(i);

        currentPos++;
    }

    @Override
    public void write(byte[] b) throws IOException
    {
        if(currentPos + b.length > dataLength)
            throw new IOException("Index exceeds the datalength");

        cloakOutputStream.write(b);

        currentPos += b.length;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        if(currentPos + len > dataLength)
            throw new IOException("Index exceeds the datalength");

        cloakOutputStream.write(b, off, len);

        currentPos += len;
    }

    @Override
    public void close() throws IOException
    {
        // OutputStream.close does nothing, so the underlying stream stays open. Nothing here
        // checks that exactly dataLength bytes were written.
        super.close();
    }
}
