/*
 * Reads and writes the cloak container layout: 4 magic bytes, 1 version byte, then blocks, each
 * made of a 1-byte type, an 8-byte length and the payload. The constructor scans the whole input
 * once. Metadata and license blocks are read and parsed from JSON. Preview and encrypted-data
 * blocks are only recorded by offset and length, then skipped. The input is closed when the scan
 * ends. readPreview and readBlock later reopen a recorded block through CloakBlockInputStream,
 * which resets the stream and skips to that offset. The static writers produce the same layout,
 * header first and then blocks.
 */
package com.belvivik.cloak.util;

import com.belvivik.security.License;
import com.belvivik.util.ArrayUtil;
import com.belvivik.util.JsonUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloakFile 
{
    /**
     * These four bytes must open every stream. The scan compares them byte for byte.
     */
    public static final byte[] MAGIC_NO = new byte[] {0x43,0x4C,0x4B, 0x00};
    /**
     * The highest version the scan accepts. Both header writers emit it.
     */
    public static final byte VERSION = 0x1;

    private static final Logger logger = LoggerFactory.getLogger(CloakFile.class.getSimpleName());

    public enum BlockType
    {
        /**
         * Each number is the single type byte that begins a block header.
         */
        ENCRYPTED_DATA(0), METADATA(1), LICENSE(2), PREVIEW(3);

        private final int val;

        BlockType(int i) { this.val = i; }

        public int getValue() { return val; }

        /**
         * Maps a header type byte back to its enum. An unknown value throws a RuntimeException,
         * which the scan wraps into a CloakObjectException.
         */
        public static BlockType forValue(int i)
        {
            BlockType t = null;
            switch(i)
            {
                case 0: t = ENCRYPTED_DATA;
                break;

                case 1: t = METADATA;
                break;

                case 2: t = LICENSE;
                break;

                case 3: t = PREVIEW;
                break;

                default:
                    throw new RuntimeException("Unknown block type : " + i);
            }

            return t;
        }
    }

    private int version;
    private CloakMetadata metadata;
    private DataBlock dataBlock;
    private List<DataBlock> previewList;
    private List<License> licenses;

    /**
     * Absolute offset, from the start of the stream, of the next unread byte. It is stored as the
     * start of preview and data blocks so that CloakBlockInputStream can skip straight to them
     * later.
     */
    private long currentPos = 0;
    /**
     * Kept after the scan so that readPreview and readBlock can reach the recorded blocks.
     */
    private InputStream cloakInputStream;

    public CloakFile(InputStream inputStream) throws CloakObjectException
    {
        previewList = new ArrayList<DataBlock>();
        licenses = new ArrayList<License>();

        cloakInputStream = inputStream;
        // All parsing happens here, so a stream that is truncated, corrupt or too new makes
        // construction fail.
        scanCloakInputStream();
    }

    public int getVersion() { return version; }

    public CloakMetadata getMetadata() { return metadata; }

    public DataBlock getData() { return dataBlock; }

    public List<DataBlock> getPreviewList() { return previewList; }

    public List<License> getLicenses() { return licenses; }

    private void scanCloakInputStream() throws CloakObjectException
    {
        logger.debug("Scanning cloak file");

        try
        {
            byte[] buffer = new byte[4];
            
            // readXBytes returns fewer than 4 bytes only at end of stream, or -1 when the stream
            // is empty; both count as a missing header.
            int len = readXBytes(cloakInputStream, buffer, buffer.length);
            if(len < buffer.length)
                throw new CloakObjectException("Could not read header");

            currentPos += len;

            logger.debug(
                "Read magicnum : {} bytes, start position : {}", 
                len, (currentPos - len)
                );

            if(!Arrays.equals(buffer, MAGIC_NO))
            {
                throw new InvalidDataStreamException("Cloak File magic number does not match with Cloak magic number");
            }

            //Read and check version
            byte fVersion = (byte)cloakInputStream.read();

            // The version byte is included in currentPos so that block offsets stay absolute.
            currentPos++;

            // Versions up to VERSION pass. A newer one raises the dedicated exception, which the
            // catch below rethrows unwrapped.
            if(fVersion > VERSION)
            {
                throw new CloakFileNotSupportedException(fVersion, VERSION);
            }

            logger.debug(
                    "Read version : {} bytes, start position : {}",
                    1, (currentPos - 1)
                    );

            version = fVersion;

            boolean eof = false;

            // These 9 bytes match the header that the block writers emit.
            byte[] blockHeader = new byte[1 + 8]; //block type (1 byte) + block length (8 bytes)
            while(!eof)
            {
                long len2 = readXBytes(cloakInputStream, blockHeader, blockHeader.length);
                currentPos += len2;

                // -1 means no byte at all was left, so the stream ended cleanly on a block
                // boundary; this is the normal way the scan ends.
                if(len2 == -1)
                {
                    //eof
                    break;
                }

                // A partial header means the stream was cut inside a block header.
                if(len2 < blockHeader.length)
                    throw new CloakObjectException("Data is corrupted");

                int i = 0;

                //Get block type
                BlockType blockType = BlockType.forValue(blockHeader[i]); i++;
                
                byte[] ba = Arrays.copyOfRange(blockHeader, i, i + 8); i += 8;
                // Bytes 1 to 8 are decoded with the same flag the writers pass to longToBytes, so
                // the length round-trips.
                long blockLength = ArrayUtil.ByteArrayToLong(ba, true);

                // A negative length would break the skip and read loops below, so it is treated as
                // corruption.
                if(blockLength < 0)
                    throw new CloakObjectException("Data is corrupted");

                logger.debug(
                    "{} : {} bytes, start position : {}",
                    blockType.name(), len2, (currentPos - len2)
                );

                switch(blockType)
                {
                    case METADATA:
                    case LICENSE:
                        {
                            // These blocks are buffered whole in a byte array, whose size is
                            // bounded by int, so larger declared lengths are rejected.
                            if(blockLength > Integer.MAX_VALUE - 8)
                                throw new CloakObjectException("Data is corrupted");

                            // readBlockData stops early at end of stream, so a short array means
                            // the block was truncated.
                            byte[] data = readBlockData(blockLength);
                            len2 = data.length;
                            
                            if(len2 != blockLength)
                                throw new CloakObjectException("Data is corrupted");

                            currentPos += len2;

                            if(blockType == BlockType.METADATA)
                            {
                                // A later METADATA block replaces an earlier one, while every
                                // LICENSE block is appended to the list.
                                metadata = JsonUtil.forJsonString(data, CloakMetadata.class);
                            }
                            else
                            {
                                logger.debug("License");
                                License license = JsonUtil.forJsonString(data, License.class);
                                licenses.add(license);
                            }

                            logger.debug(
                                "Blockdetails : read {} bytes, block length {} | start position : {}",
                                len2,
                                blockLength,
                                (currentPos - len2)
                            );
                        }

                        //Block content already consumed
                        continue;

                    case PREVIEW:
                    {
                        DataBlock preview = new DataBlock();
                        preview.setBlockType(blockType.getValue());
                        // The start is the first payload byte, just after the 9-byte header. For
                        // example, a preview that is the first block after the 5-byte file header
                        // starts at 5 + 9 = 14.
                        preview.setStart(currentPos);
                        preview.setLength(blockLength);

                        previewList.add(preview);
                    }
                    break;

                    case ENCRYPTED_DATA:
                        {
                            DataBlock data = new DataBlock();
                            data.setBlockType(blockType.getValue());
                            data.setStart(currentPos);
                            data.setLength(blockLength);

                            // Only one data block is kept; a later ENCRYPTED_DATA block overwrites
                            // the earlier one.
                            dataBlock = data;
                        }
                        break;
                }

                //Skip to next block
                len2 = skipXBytes(blockLength);
                currentPos += len2;

                logger.debug("Block : start : {} | length : {}", (currentPos - len2), len2);
                // A skip that falls short of blockLength means the stream ended inside the block.
                // A zero-length block skips 0 and passes.
                if(len2 != blockLength)
                    throw new CloakObjectException("Data is corrupted");

            }
        }
        catch(CloakFileNotSupportedException e)
        {
            // Rethrown as it is, so callers can tell an unsupported version apart from corrupt
            // data.
            throw e;
        }
        catch(Exception e)
        {
            // Every other failure, including magic and block type errors, surfaces as a plain
            // CloakObjectException with the original as cause.
            CloakObjectException ex = new CloakObjectException("Failed to scan CloakInputStream. See inner exception for details");
            ex.initCause(e);
            throw ex;
        }
        finally
        {
            // The stream is closed whether the scan succeeds or fails. Errors from close are
            // printed, not thrown.
            try {cloakInputStream.close(); } catch (IOException e) { e.printStackTrace();  }
        }
    }

    /**
     * Repeats reads until size bytes arrive or the stream ends. It returns the count read, which
     * is -1 only when the stream ended before any byte. For example, asking for 9 bytes with 4
     * left returns 4, and with none left returns -1.
     */
    public static int readXBytes(InputStream is, byte[] buffer, int size) throws IOException
    {
        int len = 0;
        while(len < size)
        {
            int i = is.read(buffer, len, size - len);
            if(i == -1)
            {
                //end of stream
                if(len == 0) len = i;
                
                break;
            }
            len += i;
        }

        return len;
    }

    private byte[] readBlockData(long blockLength) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 8 KiB chunks instead of allocating blockLength up front, so a lying length
        // cannot force one huge allocation before any data arrives.
        byte[] chunk = new byte[8192];
        long remaining = blockLength;
        while(remaining > 0)
        {
            // The min keeps each read inside the block, so the next block's header is never
            // consumed.
            int n = cloakInputStream.read(chunk, 0, (int)Math.min(chunk.length, remaining));
            if(n == -1)
                break;
            out.write(chunk, 0, n);
            remaining -= n;
        }

        return out.toByteArray();
    }

    /**
     * Returns the bytes passed over, which may be fewer than size at end of stream, or -1 when
     * nothing could be skipped at all.
     */
    private long skipXBytes(long size) throws IOException
    {
        long len = 0;
        while(len < size)
        {
            long i = cloakInputStream.skip(size - len);
            // skip may return 0 at end of stream; a one-byte read tells end of stream apart.
            if(i <= 0 && cloakInputStream.read() == -1)
            {
                if(len == 0) len = -1;
                break;
            }
            // When skip returned 0 but the one-byte read succeeded, that byte counts as 1. When
            // skip made progress, the read was never called because && short-circuits.
            len += Math.max(i, 1);
        }

        return len;
    }

    /**
     * Writes the file header and must be the first write, so it refuses a stream whose position is
     * not 0. That failure, like any I/O error, comes out wrapped in a CloakObjectException.
     */
    public static void writeHeaderToCloakStream(CloakOutputStream os) throws CloakObjectException
    {
        if(os == null)
            throw new CloakObjectException("Failed to write file header");

        try
        {
            if(os.getPosition() != 0)
                throw new InvalidStreamPositionException("Header shoud be start of CloakStream");

            os.write(MAGIC_NO);

            os.write(CloakFile.VERSION);
        }
        catch(Exception e)
        {
            throw new CloakObjectException("Failed to write file header", e);
        }
    }

    /**
     * Writes a METADATA block: the type byte, the 8-byte JSON length, then the JSON.
     * scanCloakInputStream reads this back.
     */
    public static void writeMetaDataToCloakStream(CloakOutputStream os, CloakMetadata metadata) throws CloakObjectException
    {
        byte[] data = JsonUtil.toJson(metadata);

        try
        {
            os.write(CloakFile.BlockType.METADATA.getValue());
            os.write(ArrayUtil.longToBytes(data.length, true));
            os.write(data);
        }
        catch(Exception e)
        {
            throw new CloakObjectException("Failed to write data block", e);
        }
    }

    /**
     * Writes a LICENSE block with the same layout as metadata. It accepts any OutputStream.
     */
    public static void writeLicenseToCloakStream(OutputStream os, License l) throws CloakObjectException
    {
        byte[] data = JsonUtil.toJson(l);

        try
        {
            os.write(CloakFile.BlockType.LICENSE.getValue());
            os.write(ArrayUtil.longToBytes(data.length, true));
            os.write(data);
        }
        catch(Exception e)
        {
            throw new CloakObjectException("Failed to write data block", e);
        }
    }

    /**
     * Writes the same header as the stream variant, but checks the file pointer instead of the
     * stream position.
     */
    public static void writeHeaderToFile(RandomAccessFile raf) throws CloakObjectException
    {
        if(raf == null)
            throw new CloakObjectException("Failed to write file header");

        try
        {
            if(raf.getFilePointer() != 0)
                throw new InvalidStreamPositionException("Header shoud be start of CloakStream");

            raf.write(MAGIC_NO);

            raf.write(VERSION);
        }
        catch(Exception e)
        {
            throw new CloakObjectException("Failed to write file header", e);
        }
    }

    public static void writeMetaDataToFile(RandomAccessFile raf, CloakMetadata metadata) throws CloakObjectException
    {
       byte[] data = JsonUtil.toJson(metadata);

        try
        {
            raf.write(CloakFile.BlockType.METADATA.getValue());
            raf.write(ArrayUtil.longToBytes(data.length, true));
            raf.write(data);
        }
        catch(Exception e)
        {
            throw new CloakObjectException("Failed to write data block", e);
        }
    }

    public static void writeLicenseToFile(RandomAccessFile raf, License l) throws CloakObjectException
    {
        byte[] data = JsonUtil.toJson(l);

        try
        {
            raf.write(CloakFile.BlockType.LICENSE.getValue());
            raf.write(ArrayUtil.longToBytes(data.length, true));
            raf.write(data);
        }
        catch(Exception e)
        {
            throw new CloakObjectException("Failed to write data block", e);
        }
    }

    /**
     * The length header comes from previewFile.length() before any copying. The contents are then
     * copied in 512 KiB pieces.
     */
    public static void writePreviewToFile(RandomAccessFile cloakFileRAF, File previewFile) throws CloakObjectException
    {
        try(BufferedInputStream br = new BufferedInputStream(new FileInputStream(previewFile)))
        {
            cloakFileRAF.write(CloakFile.BlockType.PREVIEW.getValue());
            cloakFileRAF.write(ArrayUtil.longToBytes(previewFile.length(), true));

            int blockSize = 512 * 1024;
            byte[] buffer = new byte[blockSize];
            
            int count = CloakFile.readXBytes(br, buffer, blockSize);
            // The loop ends only when readXBytes reports -1. A final short piece is written on the
            // pass before that.
            while(count != -1)
            {
                cloakFileRAF.write(buffer, 0, count);

                count = CloakFile.readXBytes(br, buffer, blockSize);
            }
        }
        catch(Exception e)
        {
            throw new CloakObjectException("Failed to write preview block", e);
        }
    }

    /**
     * The returned stream writes the data block header at once. A reader then expects exactly
     * length payload bytes to follow.
     */
    public static OutputStream getCloakDataOutputStream(CloakOutputStream os, long length) throws IOException, CloakObjectException
    {
        if(os == null) throw new IllegalArgumentException("Cloak outputstream is null");

        return new CloakDataOutputStream(os, length);
    }

    public static void closeCloakOutputStream(CloakOutputStream cloakOutputStream) throws IOException
    {
        cloakOutputStream.close();
    }

    /**
     * Returns a stream over the indexed preview's recorded bytes. Any index outside the list ends
     * in an IndexOutOfBoundsException.
     */
    public InputStream readPreview(int index) throws IOException, CloakObjectException
    {
        if(cloakInputStream == null || !(cloakInputStream instanceof CloakInputStream))
            throw new CloakObjectException("CloakInputStream has not been set");

        if(previewList.size() < index)
            throw new IndexOutOfBoundsException();

        DataBlock block = previewList.get(index);
        // Every block stream resets and repositions the one shared stream, so reads from two block
        // streams must not be interleaved.
        return new CloakBlockInputStream((CloakInputStream)cloakInputStream, block.getStart(), block.getLength());
    }

    public InputStream readBlock() throws IOException, CloakObjectException
    {
        if(cloakInputStream == null || !(cloakInputStream instanceof CloakInputStream))
            throw new CloakObjectException("CloakInputStream has not been set");

        // dataBlock stays null when the scan saw no ENCRYPTED_DATA block.
        if(dataBlock == null)
            throw new RuntimeException("No data block to read");

        return new CloakBlockInputStream((CloakInputStream)cloakInputStream, dataBlock.getStart(), dataBlock.getLength());
    }
}
