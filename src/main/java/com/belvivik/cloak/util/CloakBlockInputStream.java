/*
 * Exposes one block of a larger stream as its own stream. The constructor rewinds the shared
 * stream and skips ahead to the block's first byte. Each read then passes through to that stream
 * but stops returning data once the block's length is used up. Several of these share one
 * underlying stream, so only one should be read at a time.
 */
package com.belvivik.cloak.util;

import java.io.IOException;
import java.io.InputStream;

public class CloakBlockInputStream extends InputStream
{
    private long start;
    private long length;

    /**
     * Counts the bytes handed out since the block start and never advances past length. The read
     * methods compare it with length to decide when the block is exhausted.
     */
    private long currentPos;

    private InputStream cloakStream;

    public CloakBlockInputStream(InputStream cloakInputStream, long start, long length) throws IOException
    {
        this.start = start;
        this.length = length;
        this.cloakStream = cloakInputStream;

        init();
    }

    private void init() throws IOException
    {
        try
        {
            // Rewinds so that start counts from the beginning of the stream. Any exception here is
            // swallowed, including when reset is unsupported, and skipping then begins from the
            // stream's current position.
            cloakStream.reset();
        }
        catch(Exception e) { }


        long skipped = 0;
        // Loops because a single skip may pass over fewer bytes than asked.
        for(;skipped < start;)
        {
            long s = cloakStream.skip(start - skipped);
            // Stops skipping early when the stream reaches end of data.
            if(s <= 0)
            {
                // When skip makes no progress, one read either consumes a byte, counted as s = 1,
                // or shows the stream has ended, which stops the loop short of start.
                if(cloakStream.read() == -1)
                    break;
                s = 1;
            }
            skipped += s;
        }
    }

    @Override
    public int read() throws IOException
    {
        int n = 0;
        
        // Once length bytes have been given out, this returns -1 without touching the underlying
        // stream, even if it holds more data.
        if(currentPos >= length)
        {
            n = -1;
        }
        else
        {
            currentPos++;
            n = cloakStream.read();
        }

        return n;
    }

    @Override
    public int read(byte[] b) throws IOException
    {
        int n = 0;
        if(currentPos >= length)
        {
            n = -1;
        }
        else
        {
            // Caps the request at the bytes left in the block. For example, with length 10,
            // currentPos 7 and a 64-byte array, at most 3 bytes are read, so the next block's
            // bytes are never returned.
            int len = Math.min((int)(length - currentPos), b.length);
            
            n = cloakStream.read(b, 0, len);
            currentPos += n;
        }

        return n;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        int n = 0;
        if(currentPos >= length)
        {
            n = -1;
        }
        else
        {
            len = Math.min((int)(length - currentPos), len);
            n = cloakStream.read(b, off, len);
            currentPos += n;
        }

        return n;
    }

    @Override
    public long skip(long n) throws IOException
    {
        // A skip that would pass the block end is rejected outright rather than clamped.
        if(currentPos + n > length)
        {
            throw new IOException("Out of range");
        }
            
        long s = cloakStream.skip(n);
        // Only a positive skip count moves currentPos.
        if (s > 0)
            currentPos += s;
        return s;
    }
}
