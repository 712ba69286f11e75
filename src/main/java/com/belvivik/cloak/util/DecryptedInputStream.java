/*
 * Decrypts a stream written in 512 KiB encrypted chunks. Each refill reads one full chunk, or the
 * final short one, from the inner stream and sends it to CryptoEngine with the xts cipher, the
 * certificate and the current plaintext position as offset. Reads are served from the decrypted
 * buffer, which refills as soon as it is used up. The constructor decrypts the first chunk
 * eagerly, so decryption failures can surface at construction.
 */
package com.belvivik.cloak.util;

import com.belvivik.data.DataObject;
import com.belvivik.security.Certificate;
import com.belvivik.security.CryptoEngine;
import com.belvivik.security.EncryptionCommand;

import java.io.IOException;
import java.io.InputStream;

public class DecryptedInputStream extends InputStream
{
    private CryptoEngine ce;
    private Certificate cert;

    private InputStream stream;

    /**
     * buffer holds the current decrypted chunk, and count is the index of the next byte to hand
     * out.
     */
    private byte[] buffer;
    /**
     * Counts the plaintext bytes handed out so far. It becomes the offset of the next chunk.
     */
    private long position;

    private int count;
    /**
     * Set only when the inner stream has nothing left at a chunk boundary.
     */
    private boolean eof;

    private int blockSize;

    public DecryptedInputStream(InputStream stream, Certificate cert) throws IOException, CryptoEngine.CryptoEngineException
    {
        this.cert = cert;
        this.stream = stream;

        eof = false;
        position = 0;

        // This is the same 512 KiB size that EncryptedOutputStream encrypts per chunk, so each
        // refill lines up with one encrypted chunk.
        blockSize = 512 * 1024;

        ce = CryptoEngine.getInstance();
        // An empty inner stream leaves buffer null and eof true, so every read returns -1 without
        // touching buffer.
        decryptBlock();
    }

    @Override
    public int read() throws IOException
    {
        int result = 0;

        if(eof)
        {
            result = -1;
        }
        else
        {
            if (count >= buffer.length)
                throw new IOException("Index out of bounds");

            result = (int) buffer[count] & 0xFF;
            count++;
            position++;

            // Refills as soon as the last byte is used, so eof is already known on the next call.
            if (count == buffer.length)
            {
                try
                {
                    decryptBlock();
                } catch (CryptoEngine.CryptoEngineException e)
                {
                    throw new IOException("Failed to decrypt data", e);
                }

                count = 0;
            }
        }

        return result;
    }

    @Override
    public int read(byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        int rcount = 0;

        if(eof)
        {
            rcount = -1;
        }
        else
        {
            // Copies across chunk boundaries until len bytes are copied or eof is reached. For
            // example, with 100 bytes left and len 4096 it returns 100, and the next call returns
            // -1. A len of 0 returns 0.
            while (rcount < len && !eof)
            {
                if (count < buffer.length)
                {
                    int tmpLen = Math.min(buffer.length - count, len - rcount);
                    System.arraycopy(buffer, count, b, off + rcount, tmpLen);

                    rcount += tmpLen;
                    count += tmpLen;
                    position += tmpLen;
                }

                if (count == buffer.length)
                {
                    try
                    {
                        decryptBlock();
                    } catch (CryptoEngine.CryptoEngineException e)
                    {
                        throw new IOException("Failed to decrypt data", e);
                    }

                    count = 0;
                }
            }
        }

        return rcount;
    }

    @Override
    public long skip(long n) throws IOException
    {
        throw new IOException("Skip is not supported");
    }

    @Override
    public void close() throws IOException
    {
        // Closing this stream also closes the wrapped stream.
        stream.close();
        super.close();
    }

    public void decryptBlock() throws IOException, CryptoEngine.CryptoEngineException
    {
        byte[] tmpBuffer = new byte[blockSize];
        byte[] data;

        // One read may return less than a full chunk, so the loop below keeps filling until
        // blockSize bytes arrive or the stream ends.
        int count = stream.read(tmpBuffer);
        if(count == -1)
        {
            eof = true;
            return;
        }

        // A read returning 0 into a non-empty array would never progress, so it is treated as an
        // error.
        if(count == 0)
        {
            throw new IOException("Cannot read from inner stream");
        }

        while (count < blockSize)
        {
            int n = stream.read(tmpBuffer, count, blockSize - count);
            if (n == -1)
                break;
            if (n == 0)
                throw new IOException("Cannot read from inner stream");
            count += n;
        }

        // A final short chunk is copied into an exact-size array, so only real bytes are
        // decrypted. For example, 1,300,000 bytes split into chunks of 524288, 524288 and 251424.
        if(count != blockSize)
        {
            data = new byte[count];
            System.arraycopy(tmpBuffer, 0, data, 0, count);
        }
        else
        {
            data = tmpBuffer;
        }

        EncryptionCommand cmd = new EncryptionCommand(false);
        cmd.setCipherName("xts");
        cmd.setCertificate(cert);
        cmd.setData(data);
        // The offset is the plaintext position of this chunk's first byte, so the second full
        // chunk gets 524288.
        cmd.setOffset(position);

        DataObject obj = ce.doCrypto(cmd);

        buffer = obj.getData();
    }
}
