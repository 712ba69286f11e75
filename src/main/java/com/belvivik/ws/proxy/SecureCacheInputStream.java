/*
 * Presents a document stored as encrypted cache slices of 524288 bytes as a seekable InputStream.
 * For each slice, the stream resolves a file name through the per-user transaction cache and reads
 * the bytes from the disk LRU cache. It then decrypts them with the certificate, using the slice's
 * byte position as the offset, and keeps the plaintext in sliceBuffer while the position stays
 * inside that slice. Position, sliceIndex and sliceOffset change together through setPosition and
 * setSliceIndex. When setPosition crosses a slice boundary, the buffer is dropped and the next
 * read loads the new slice.
 */
package com.belvivik.ws.proxy;

import android.content.Context;
import android.support.annotation.NonNull;

import com.belvivik.data.DataObject;
import com.belvivik.data.Document;
import com.belvivik.db.tables.CacheItem;
import com.belvivik.security.Certificate;
import com.belvivik.security.CryptoEngine;
import com.belvivik.security.EncryptionCommand;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.TransactionCache;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an encrypted cache backed stream for reading document slices.
 * The caller doesn't need to know where the slices are stored; the simple InputStream API
 * is all that is needed for reading them. Slices are decrypted on demand.
 *
 * Decrypted slices are kept in a small most-recently-used buffer, backed by a weakly
 * referenced least-recently-used map.
 */
public class SecureCacheInputStream extends InputStream {

    private static final Logger logger = LoggerFactory.getLogger(SecureCacheInputStream.class);

    /**
     * Decrypted plaintext keyed by slice file name. With capacity 1, only one slice is held
     * strongly and older slices move to the weak map.
     */
    private Cache<String, byte[]> slices;
    private byte[] sliceBuffer = null;
    /**
     * Maps a slice index to the file name resolved from the transaction cache, so each index is
     * looked up there only once per stream.
     */
    private Map<Long, String> sliceNames;
    private Context context;
    /**
     * Offset of position within its slice, kept equal to position % 524288 by setPosition and
     * setSliceIndex.
     */
    private int sliceOffset = 0;
    private long length = 0;
    private long position = 0;
    /**
     * Index of the slice held in sliceBuffer. It starts at 1 while sliceIndex starts at 0, so the
     * two differ before anything is loaded.
     */
    private long sliceBufferIndex = 1;
    private long sliceIndex = 0;
    private String username;
    private Document doc;
    private Certificate cert;
    private CryptoEngine ce = null;
    private DiskLruCache dlc = null;

    public SecureCacheInputStream(Context context, String username, Document doc, Certificate cert)
            throws IOException {
        if (doc == null || cert == null) {
            throw new IllegalArgumentException("Doc and cert cannot be null");
        }
        logger.debug("Has document: {}", JsonUtil.toJsonString(doc));
        logger.debug("Has cert.");

        // Slice bytes are read from this per-user disk cache, under names resolved separately
        // through TransactionCache.getResult.
        dlc = TransactionCache.getFileCache(context, username);
        this.cert = cert;
        this.doc = doc;
        this.length = doc.getTotalSize();
        this.context = context;
        this.username = username;
        this.ce = CryptoEngine.getInstance();

        // Remainder of the total size over the slice size. For example, 1048586 bytes leaves 10
        // bytes in slice 2; zero means the size is a whole number of slices.
        long dataInLastSlice = doc.getTotalSize() % 524288L;
        this.sliceNames = new HashMap<>();
        this.slices = new Cache<>(1); // reusing 1 buffer

        // a very small last slice may decrypt to a different size; read it to get the real length
        if (dataInLastSlice > 0 && dataInLastSlice <= 16L) {
            // Reading one byte at the last slice's start loads and decrypts that slice into
            // sliceBuffer. With the 10-byte example, a decrypted slice of 16 bytes would make the
            // length 1048576 + 16 = 1048592.
            setPosition(doc.getTotalSize() - dataInLastSlice);
            read();
            if (sliceBuffer != null && sliceBuffer.length != dataInLastSlice) {
                this.length = doc.getTotalSize() - dataInLastSlice + sliceBuffer.length;
                logger.debug("Adjusted stream length from {} to {}.", doc.getTotalSize(), this.length);
            }
            // Rewinding changes the slice index only for multi-slice documents. A single-slice
            // document keeps its decrypted buffer loaded.
            setPosition(0);
        }
        logger.debug("Secure stream length: {}", this.length);
    }

    public Document getDocument() {
        return doc;
    }

    @Override
    public int read() throws IOException {
        int b = -1;

        // At or past the end this returns -1 without touching any cache.
        if (position < length) {
            // Fast path: the buffered slice still covers the current offset, so the byte comes
            // from memory. Otherwise the bulk read loads and decrypts the slice and advances the
            // position itself.
            if (sliceBuffer != null && sliceIndex == sliceBufferIndex && sliceOffset < sliceBuffer.length) {
                logger.debug("Adjusted stream length from {} to {}.", doc.getTotalSize(), length);
                // Masking maps the signed byte into 0 to 255, keeping -1 reserved for end of
                // stream.
                b = sliceBuffer[sliceOffset]&0xff;
                setPosition(position + 1);
                setSliceIndex();
                logger.debug("Reading 1 byte from pos : {} for file : {} from slice : {}",
                        position - 1,
                        doc.getName(),
                        sliceIndex);
            } else {
                byte[] sb = new byte[1];
                int read = read(sb, 0, 1);
                setSliceIndex();
                if (read > 0) {
                    b = sb[0] & 0xff;
                }
            }
        }
        return b;
    }

    @Override
    public int available() throws IOException {
        // The remaining count is narrowed to int, so it is exact only while fewer than 2^31 bytes
        // remain.
        int remaining = (int)(length-position);
        logger.debug("Available called : {}", remaining);
        return remaining;
    }

    @Override
    public void close() throws IOException {
        logger.debug("SCIS close()");
        super.close();
        // Releases the decrypted slices and held references. Reads use doc and the caches, so the
        // stream must not be read after close.
        sliceNames.clear();
        slices.MRUdata.clear();
        slices.LRUdata.clear();
        sliceBuffer = null;
        dlc = null;
        ce = null;
        doc = null;
        context = null;
    }

    @Override
    public int read(@NonNull byte[] buffer, int offset, int count) throws IOException {
        // Bounds are checked before the end-of-stream test, so an invalid range throws even when
        // the stream is at its end.
        if (offset < 0 || count < 0 || offset + count > buffer.length) {
            throw new IllegalArgumentException("Invalid buffer/ offset.");
        }

        final long initialPosition = position;
        int returnValue = -1;
        if (position >= length) {
            return returnValue;
        }

        if (count == 0) {
            return 0;
        }

        // Count is clamped to the bytes remaining; for example, 100 requested with 30 left reads
        // 30.
        if (count + position > length) {
            count = (int)(length-position);
        }

        int totalWritten = 0;
        int offsetInBuffer = offset;
        while (totalWritten < count) {
            int left = count - totalWritten;
            // Bytes left in the current slice. Each pass copies at most to the slice end, so a
            // read that spans a boundary loads the next slice on the following pass.
            int read = 524288 - sliceOffset;
            int toRead = left >= read ? read : left;

            // A slice is loaded only when the position has moved to a slice other than the
            // buffered one, or when setPosition has dropped the buffer.
            if (sliceIndex != sliceBufferIndex || sliceBuffer == null) {
                String sliceCacheKey;
                // On first access to an index, the transaction cache must hold an entry for the
                // slice, and that entry must be a file. Its data is the name used as the disk
                // cache key.
                if (!sliceNames.containsKey(sliceIndex)) {
                    sliceCacheKey = CacheKeys.getDocumentSliceKey(doc, sliceIndex);
                    logger.info("Getting slice | index : {}, key : {}", sliceIndex, sliceCacheKey);
                    List<CacheItem> result = TransactionCache.getResult(context, username, sliceCacheKey);
                    if (result == null || result.size() == 0) {
                        throw new IOException("Slice not found : " + sliceIndex);
                    }
                    CacheItem cacheItem = result.get(0);
                    if (!cacheItem.isFile()) {
                        throw new IOException("Slice not found : " + sliceIndex);
                    }
                    sliceCacheKey = cacheItem.getData();
                    sliceNames.put(sliceIndex,  sliceCacheKey);
                }

                sliceCacheKey = sliceNames.get(sliceIndex);
                // A hit in the two-level cache skips both the disk read and the decryption.
                sliceBuffer = slices.tryGet(new String(sliceCacheKey));
                if (sliceBuffer == null) {
                    // A known name with no disk entry is reported as a missing slice.
                    DiskLruCache.Snapshot snapshot = dlc.get(sliceCacheKey);
                    if (snapshot == null) {
                        throw new IOException("Slice not found : " + sliceIndex);
                    }
                    int bytesRead;
                    try {
                        InputStream stream = snapshot.getInputStream(0);
                        // The buffer is sized to the stored entry length. Only a negative result
                        // from read counts as failure.
                        sliceBuffer = new byte[(int)snapshot.getLength(0)];
                        bytesRead = stream.read(sliceBuffer, 0, sliceBuffer.length);
                    } finally {
                        // The snapshot is closed even when reading throws.
                        snapshot.close();
                    }
                    if (bytesRead < 0) {
                        throw new IOException("Failed to read from slice " + sliceIndex);
                    }
                    // The offset passed with the "xts" cipher is the slice's byte position in the
                    // document. For example, slice 2 starts at 1048576, so each slice is decrypted
                    // with its own position.
                    EncryptionCommand command = new EncryptionCommand(false);
                    command.setCipherName("xts");
                    command.setOffset(sliceIndex * 524288L);
                    command.setData(sliceBuffer);
                    command.setCertificate(cert);

                    DataObject decrypted;
                    try {
                        decrypted = ce.doCrypto(command);
                    } catch (CryptoEngine.CryptoEngineException e) {
                        e.printStackTrace();
                        throw new IOException("Failed to decrypt slice " + sliceIndex);
                    }
                    if (decrypted == null || decrypted.getData() == null) {
                        throw new IOException("Failed to decrypt slice " + sliceIndex);
                    }
                    sliceBuffer = decrypted.getData();
                    // The plaintext is cached rather than the ciphertext, so revisiting the slice
                    // needs no decryption.
                    slices.set(new String(sliceCacheKey), sliceBuffer);
                }
                sliceBufferIndex = sliceIndex;
            }
            // A decrypted slice shorter than expected yields only the bytes it has; once it has
            // none left the read stops there.
            if (sliceBuffer.length < sliceOffset + toRead) {
                logger.warn("Not enough data in slice {}", sliceIndex);
                toRead = sliceBuffer.length - sliceOffset;
                if (toRead <= 0) {
                    break;
                }
            }
            System.arraycopy(sliceBuffer, sliceOffset, buffer, offsetInBuffer, toRead);
            offsetInBuffer += toRead;
            totalWritten += toRead;

            // The slice stays the same while the copy remains inside it. A copy ending exactly on
            // a boundary changes the index and drops the buffer, so the next pass loads the next
            // slice.
            setPosition(position + toRead);
            logger.debug("Reading {} bytes {} - {} for file : {} from slice : {}",
                    toRead,
                    initialPosition,
                    position - 1,
                    doc.getName(),
                    sliceIndex);
            setSliceIndex();
        }
        // Zero copied bytes can happen only when the slice had nothing at the offset, and that
        // case is reported as end of stream.
        returnValue = totalWritten > 0 ? totalWritten : -1;
        return returnValue;
    }

    @Override
    public int read(@NonNull byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public long skip(long byteCount) throws IOException {
        long skipped = 0;
        // Non-positive counts skip nothing, and larger counts are clamped at length. For example,
        // skipping 50 with 20 left moves to the end and returns 20.
        if (byteCount > 0) {
            long oldpos = position;
            long pos = position + byteCount;
            if (pos < length) {
                setPosition(pos);
            } else {
                setPosition(length);
            }
            logger.debug("Skip called at pos : {}, for {} bytes | skipped : {} bytes",
                    oldpos, byteCount, position - oldpos);
            skipped = position - oldpos;
        }
        return skipped;
    }

    @Override
    public void mark(int readlimit) {
        logger.debug("Mark called with readLimit : {}", readlimit);
        // InputStream does not support marks, so this delegation has no effect and markSupported
        // reports false.
        super.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        boolean markSupported = super.markSupported();
        logger.debug("Is mark supported : {}", markSupported);
        return markSupported;
    }

    @Override
    public synchronized void reset() {
        logger.debug("SCIS Reset");
        setPosition(0);
        slices.LRUdata.clear();
        slices.MRUdata.clear();
    }

    public long getLength() {
        return length;
    }

    public long getPosition() {
        return position;
    }

    /**
     * Clamps to the range 0 to length and derives the slice index and offset. For example,
     * position 600000 gives slice 1, offset 75712; the buffer is dropped only when the slice index
     * changes.
     */
    public void setPosition(long position) {
        this.position = position;

        if (this.position <= 0) {
            this.position = 0;
        }
        if (this.position > length) {
            this.position = length;
        }

        long oldIndex = sliceIndex;
        sliceIndex = this.position / 524288L;
        sliceOffset = (int)(this.position % 524288L);

        if (sliceIndex != oldIndex) {
            sliceBuffer = null;
            sliceBufferIndex = 0;
        }
    }

    /**
     * Same derivation as setPosition, but without clamping or dropping the buffer. It is called
     * after the position has already been updated.
     */
    private void setSliceIndex() {
        sliceIndex = this.position / 524288L;
        sliceOffset = (int)(position % 524288L);
    }

    /**
     * Two-level cache. WeakHashMap holds keys weakly, not values, so an evicted entry can go only
     * once nothing else references its key string; the stream passes its own copies of the names.
     */
    public class Cache<K, V>
    {
        final Map<K, V> LRUdata = new WeakHashMap<>();
        final Map<K, V> MRUdata;

        public Cache(final int capacity)
        {
            // The LinkedHashMap is access-ordered (true), so the eldest entry is the least
            // recently used. Once size exceeds capacity, that entry is copied into the weak map
            // before it is removed.
            MRUdata = new LinkedHashMap<K, V>(capacity+1,1.0f,true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                    boolean purgeLRU = size() > capacity;
                    if (purgeLRU) {
                        LRUdata.put(eldest.getKey(), eldest.getValue());
                    }
                    return purgeLRU;
                }};
        }

        /**
         * A hit in the weak map is promoted back to the MRU map. That promotion can in turn demote
         * the current MRU entry to the weak map.
         */
        public synchronized V tryGet(final K key) {
            V value = MRUdata.get(key);
            if (value == null) {
                value = LRUdata.get(key);
                if (value != null) {
                    LRUdata.remove(key);
                    MRUdata.put(key, value);
                }
            }
            return value;
        }
        public synchronized void set(final K key, final V value) {
            // Removing any weak copy first keeps each key in only one level.
            LRUdata.remove(key);
            MRUdata.put(key, value);
        }
    }
}
