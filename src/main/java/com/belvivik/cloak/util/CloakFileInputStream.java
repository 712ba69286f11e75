/*
 * Serves a cloak file through a RandomAccessFile opened by the constructor; reads and skips go
 * through open(), which fails once the stream is closed, while reset() opens the file again when
 * needed.
 */
package com.belvivik.cloak.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A cloak file read from disk. reset() goes back to the start, reopening the file if the stream
 * was closed, as it is after CloakFile has scanned it; block reads then reset and skip to their
 * block.
 */
public class CloakFileInputStream extends CloakInputStream
{
    private final File file;
    private RandomAccessFile raf;

    public CloakFileInputStream(File file) throws FileNotFoundException
    {
        this.file = file;
        // Opening here makes a missing file fail at construction.
        this.raf = new RandomAccessFile(file, "r");
    }

    private RandomAccessFile open() throws IOException
    {
        if(raf == null)
            throw new IOException("Stream closed");
        return raf;
    }

    @Override
    public int read() throws IOException
    {
        return open().read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        return open().read(b, off, len);
    }

    @Override
    public void reset() throws IOException
    {
        // Reopens only after close(); an open stream just moves back to the start.
        if(raf == null)
            raf = new RandomAccessFile(file, "r");
        raf.seek(0);
    }

    /**
     * Returns -1 at the end of the file, which ends the skip loops of the callers.
     */
    @Override
    public long skip(long bytes) throws IOException
    {
        RandomAccessFile f = open();
        long pos = f.getFilePointer();
        long left = f.length() - pos;
        if(left <= 0)
            return -1;
        // Negative counts become 0 and the move stops at the end. Example: length 100, position
        // 90, skip(50) moves 10 bytes to 100 and returns 10; the next skip returns -1.
        long n = Math.min(Math.max(bytes, 0), left);
        f.seek(pos + n);
        return n;
    }

    @Override
    public void close() throws IOException
    {
        // A second close does nothing because the field is cleared.
        if(raf != null)
        {
            raf.close();
            raf = null;
        }
    }
}
