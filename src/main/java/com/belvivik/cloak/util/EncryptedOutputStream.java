/*
 * Each constructor sets exactly one target, either the stream or the file, and creates a fresh 512
 * KiB buffer. Writes fill that buffer, and every time it fills, doWrite encrypts it with the xts
 * cipher at the current output offset and writes the result to the target. Chunk boundaries depend
 * on how many bytes were written and on when flush is called.
 */
package com.belvivik.cloak.util;

import com.belvivik.data.DataObject;
import com.belvivik.security.Certificate;
import com.belvivik.security.CryptoEngine;
import com.belvivik.security.EncryptionCommand;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Buffers plaintext in 512 KiB chunks and encrypts each full chunk, writing it to either a stream
 * or a RandomAccessFile. A partial final chunk is written by flush or close.
 */
public class EncryptedOutputStream extends OutputStream
{

    /**
     * Counts the encrypted bytes already written. It is the offset for the next chunk.
     */
    private long position = 0;
    private Certificate cert;
    private CryptoEngine ce;
    private byte[] buffer;
    private OutputStream stream;
    private RandomAccessFile file;
    /**
     * The number of plaintext bytes waiting in buffer.
     */
    private int count;

    public EncryptedOutputStream(OutputStream stream, Certificate cert)
    {
        this.file = null;
        this.stream = stream;
        this.cert = cert;
        ce = CryptoEngine.getInstance();
        buffer = new byte[512 * 1024];
    }

    public EncryptedOutputStream(RandomAccessFile file, Certificate cert)
    {
        this.stream = null;
        this.file = file;
        this.cert = cert;
        ce = CryptoEngine.getInstance();
        buffer = new byte[512 * 1024];
    }

    @Override
    public void write(int i) throws IOException
    {
        // count is reset to 0 whenever it reaches buffer.length, so this guard holds on every
        // call.
        if (count < buffer.length)
            buffer[count] = (byte) i;

        count++;

        // The 524288th buffered byte triggers encryption at once.
        if (count == buffer.length)
        {

            try
            {
                doWrite();
            } catch (CryptoEngine.CryptoEngineException e)
            {
                throw new IOException("Failed to flush buffer", e);
            }

            count = 0;
        }
    }

    @Override
    public void write(byte[] b) throws IOException
    {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        int wcount = 0;
        // Copies across chunk boundaries. For example, writing 1,000,000 bytes into an empty
        // buffer encrypts 524288 at once and leaves 475712 buffered until more writes, flush or
        // close.
        while (wcount < len)
        {
            if (count < buffer.length)
            {
                int tmpLen = Math.min(buffer.length - count, len - wcount);
                System.arraycopy(b, off + wcount, buffer, count, tmpLen);

                wcount += tmpLen;
                count += tmpLen;
            }

            if (count == buffer.length)
            {
                try
                {
                    doWrite();
                } catch (CryptoEngine.CryptoEngineException e)
                {
                    throw new IOException("Failed to flush buffer", e);
                }

                count = 0;
            }
        }
    }

    @Override
    public void flush() throws IOException
    {
        // Flushing encrypts a partial chunk, so a flush in mid-stream writes a chunk shorter than
        // 512 KiB.
        if (count != 0)
        {
            try
            {
                doWrite();
            } catch (CryptoEngine.CryptoEngineException e)
            {
                throw new IOException("Failed to flush buffer", e);
            }

            count = 0;
        }

        // OutputStream.flush does nothing, so the wrapped stream itself is not flushed.
        super.flush();
    }

    @Override
    public void close() throws IOException
    {
        // close flushes any buffered bytes first; a RandomAccessFile target
        // is left open.
        flush();

        if (stream != null)
            stream.close();

        super.close();
    }

    private void doWrite() throws CryptoEngine.CryptoEngineException, IOException
    {
        byte[] tmpData;
        // A full buffer is passed directly. A partial one is copied into an exact-length array so
        // only the written bytes are encrypted.
        if (count == buffer.length)
        {
            tmpData = buffer;
        } else
        {
            tmpData = new byte[count];
            System.arraycopy(buffer, 0, tmpData, 0, count);
        }

        byte[] encData = getEncryptedBlock(tmpData);

        // Only the target chosen by the constructor is non-null, so each chunk goes to one place.
        if (stream != null)
            stream.write(encData);

        if (file != null)
            file.write(encData);

        // Advances by the encrypted length. For example, after one full chunk whose encrypted form
        // is 524288 bytes, the next chunk gets offset 524288.
        position += encData.length;
    }

    private byte[] getEncryptedBlock(byte[] data) throws CryptoEngine.CryptoEngineException
    {
        EncryptionCommand cmd = new EncryptionCommand(true);
        cmd.setCipherName("xts");
        cmd.setCertificate(cert);
        cmd.setData(data);
        cmd.setOffset(position);

        DataObject obj = ce.doCrypto(cmd);

        return obj.getData();
    }
}
