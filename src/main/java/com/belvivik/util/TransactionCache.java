package com.belvivik.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.belvivik.data.Document;
import com.belvivik.db.tables.CacheItem;
import com.belvivik.security.HashFunction;
import com.belvivik.ws.proxy.CacheKeys;
import com.fasterxml.jackson.core.type.TypeReference;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches per-user data in three layers: an in-memory map of rows, the CacheItem table reached
 * through the content resolver, and a DiskLruCache for byte payloads. Only one user's instance is
 * kept at a time.
 */
public class TransactionCache
{
   private static final String CACHE_DIR = "file_cache";

   private static final int MAX_ENTRIES = 100;

   private static final Logger logger = LoggerFactory.getLogger(TransactionCache.class.getSimpleName());

   /**
    * One fair lock is shared by every instance. Waiting threads acquire it in roughly arrival
    * order, so a queued writer is not starved by a stream of readers.
    */
   private static ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock(true);

   private static TransactionCache instance = null;

   public static final byte TRUE = 1;
   public static final byte FALSE = 0;

   private Context context;

   private String cacheDirectory = null;

   private String username = null;

   private DiskLruCache diskCache = null;

   @SuppressWarnings("serial")
   private Map<String, List<CacheItem>> softCache = new LinkedHashMap<String, List<CacheItem>>(MAX_ENTRIES + 1, .75F,
         true)
   {
      // This method is called just after a new entry has been added
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, List<CacheItem>> eldest)
      {
         // This runs after an insert. An entry is evicted once the size reaches MAX_ENTRIES, so at
         // most MAX_ENTRIES - 1 keys stay in memory.
         return size() >= MAX_ENTRIES;
      }
   };

   private TransactionCache(Context context, String username)
   {
      // cannot be null
      if (context == null)
         throw new IllegalArgumentException("Context cannot be null.");
      if (TextUtils.isEmpty(username))
         throw new IllegalArgumentException("Username null/empty.");

      this.context = context;
      this.username = username;

      // setup the cache location
      File extFilesDir = context.getExternalFilesDir(null); // automatically
                                                            // created if
                                                            // necessary
      if (extFilesDir == null)
         extFilesDir = context.getFilesDir();

      // The app-specific external directory is used when there is one. Otherwise the internal
      // files directory is used.
      String extCacheDir = extFilesDir.getAbsolutePath();
      String state = Environment.getExternalStorageState();
      if (!TextUtils.isEmpty(extCacheDir) && Environment.MEDIA_MOUNTED.equals(state))
      {
         // User's cache directory
         cacheDirectory = extCacheDir + "/" + CACHE_DIR + "/" + username;
      }
      else
      {
         cacheDirectory = context.getFilesDir().getAbsolutePath() + "/" + CACHE_DIR + "/" + username;
      }
      File userCacheDir = new File(cacheDirectory);
      // if our cache directory doesn't exist, try to create it
      if (!userCacheDir.exists())
      {
         userCacheDir.mkdirs();
      }

      // Use the user cache directory for DiskLruCache, Json string goes
      // to sqlite, other bigger stuff goes to file
      long size = (long) (SettingsManager.getInteger(context, "cache_size") * 0x100000);
      try
      {
         // app version 1, one value per entry, cache size in bytes
         this.diskCache = DiskLruCache.open(userCacheDir, 1, 1, size);
      }
      catch (IOException e)
      {
         // If the open fails, diskCache stays null. The size and free-space queries then fall back
         // to reading the directory itself.
         logger.error("Could not setup diskLRUCache : ", e);
         e.printStackTrace();
      }

      // Lock for operations on the cache items
      if (rwLock == null)
         rwLock = new ReentrantReadWriteLock();
   }

   private static TransactionCache getInstance(Context context, String username)
   {
      // A call for a different user replaces the single instance. The old user's soft cache is
      // cleared first, and removeFromMemory sets instance to null before the new one is built.
      if ((instance == null) || (instance != null && !instance.username.equals(username)))
      {
         // If the session is changed, clear the old reference and replace with
         // new one
         if (instance != null)
         {
            removeFromMemory(context, instance.username);

         }

         // Create new instance, which will set up the caches
         instance = new TransactionCache(context, username);

      }
      return instance;
   }

   /**
    * Check the size used by this user's cache.
    * 
    * @return number of bytes used by a user's cache directory
    */
   public static long getUserCacheSize(Context context, String username)
   {
      TransactionCache tc = getInstance(context, username);
      long size = 0;
      // With a disk cache, this is the size tracked by DiskLruCache. Without one, it is the sum of
      // the file lengths directly inside the directory, with no descent into subdirectories.
      if (tc != null && tc.diskCache != null)
         size = tc.diskCache.size();
      else
      {
         File cacheDir = new File(tc.cacheDirectory);
         if (cacheDir.exists())
         {
            File[] files = cacheDir.listFiles();
            if (files != null)
               for (File file : files)
                  size += file.length();
         }
      }
      return size;
   }

   /**
    * Get free space in byte
    */
   public static long getFreeSpace(Context context, String username)
   {
      TransactionCache tc = getInstance(context, username);
      long freeBytes = 0L;
      // With a disk cache, this is the budget left under its maximum. Without one, it is the
      // usable space of the whole file system.
      if (tc != null && tc.diskCache != null)
         freeBytes = tc.diskCache.getMaxSize() - tc.diskCache.size();
      else
      {
         File cacheDir = new File(tc.cacheDirectory);
         freeBytes = cacheDir.getUsableSpace();
      }
      return freeBytes;
   }

   /**
    * Set the maximum size for the file cache
    * 
    * @param context - context of the activity
    * @param username - username currently logged in
    * @param size - size in bytes
    */
   public static void setCacheSize(Context context, String username, long size)
   {
      TransactionCache tc = getInstance(context, username);
      if (tc != null && tc.diskCache != null)
      {
         // The requested size is clamped against actual free space before it becomes the new
         // limit.
         tc.diskCache.setMaxSize(tc.getUsableSize(size));
      }
   }

   /**
    * Get usable size when the size set by user is going to be too big or too
    * small
    */
   public long getUsableSize(long size)
   {
      File dir = new File(cacheDirectory);
      long freeSpace = dir.getUsableSpace();
      final long minSize = 102400L; // 100K

      // For example, with 10485760 bytes free and 20971520 requested, the result is 10485760 -
      // 102400 = 10383360.
      if (size > freeSpace) // could start filling up the disk fast, leave 100K
                            // empty space
         size = freeSpace - minSize;

      // The floor is applied last, so the result is never below 100K, even when the disk has less
      // free space than that.
      if (size < minSize)
         size = minSize;
      logger.info("Has usable size {}", size);

      return size;
   }

   /**
    * Get the file cache for the user
    * 
    * @param username
    *           Current logged in user
    * @return the {@link DiskLruCache} of that user's cache directory
    */
   public static DiskLruCache getFileCache(Context context, String username)
   {
      TransactionCache tc = getInstance(context, username);
      return tc.diskCache;
   }

   /**
    * Clear the softcache
    * 
    * @param username
    * @return true if there was a cache for that user, false otherwise
    */
   public static boolean removeFromMemory(Context context, String username)
   {
      boolean removed = false;

      // Only acts when the current instance belongs to this user. Otherwise it returns false and
      // leaves everything in place.
      if (instance != null && instance.username.equals(username))
      {
         rwLock.writeLock().lock();
         try
         {
            instance.softCache.clear();
            // Dropping the instance forces the next call for any user to build a new one, which
            // reopens the disk cache.
            instance = null;
            removed = true;
         }
         finally
         {
            rwLock.writeLock().unlock();

         }
      }

      return removed;
   }

   /**
    * Retrieve a non-stale cache item from cache if available. Basically does a
    * "get" and the value is de-serialized into the given <T> argument.
    * 
    * @param username
    *           - current user name
    * @param key
    *           - key of the cache entry
    * @param clazz
    *           - class to be cast into
    * @param within
    *           (optional) - retrieve cached items only if within this time
    *           period. Use <= 0 to ignore this parameter
    * @return value of the variable if exists, else null;
    */
   public static <T> T getCachedItem(Context context, String username, String key, Class<T> clazz, long within)
   {

      T value = null;
      TransactionCache tc = getInstance(context, username);

      rwLock.readLock().lock();
      try
      {
         // List of retrieved items
         List<CacheItem> list = tc.getResult(key);

         if (list != null && list.size() > 0)
         {
            // Only the first row for the key is looked at. A row that is too old or marked stale
            // yields null, the same as a miss.
            CacheItem cit = list.get(0);
            if (within <= 0 || Utils.withinTimespan(cit.getTime(), within))
            {
               if (!cit.isStale())
                  value = cit.getData() == null ? null : JsonUtil.forJsonString(cit.getData(), clazz);
            }
         }
      }
      finally
      {
         rwLock.readLock().unlock();
      }

      return value;
   }

   /**
    * Retrieve a non-stale cache item from cache if available. Basically does a
    * "get" and the value is de-serialized into the given <T> argument.
    * 
    * @param username
    *           - current user name
    * @param key
    *           - key of the cache entry
    * @param tr
    *           - type to be cast into
    * @param within
    *           (optional) - retrieve cached items only if within this time
    *           period. Use <= 0 to ignore this parameter
    * @return value of the variable if exists, else null;
    */
   public static <T> T getCachedItem(Context context, String username, String key, TypeReference<T> tr, long within)
   {

      T value = null;
      TransactionCache tc = getInstance(context, username);
      rwLock.readLock().lock();
      try
      {
         // List of retrieved items
         List<CacheItem> list = tc.getResult(key);

         if (list != null && list.size() > 0)
         {
            CacheItem cit = list.get(0);
            if (within <= 0 || Utils.withinTimespan(cit.getTime(), within))
            {
               if (!cit.isStale())
                  value = cit.getData() == null ? null : JsonUtil.forJsonString(cit.getData(), tr);
            }
         }
      }
      finally
      {
         rwLock.readLock().unlock();
      }

      return value;
   }

   /**
    * Returns a list of {@link CacheItem}s that match the given key
    * 
    * @param username
    * @param key
    * @return list of cache items that match the given key
    */
   public static List<CacheItem> getResult(Context context, String username, String key)
   {
      TransactionCache tc = getInstance(context, username);
      rwLock.readLock().lock();
      try
      {
         return tc.getResult(key);
      }
      finally
      {
         rwLock.readLock().unlock();
      }
   }

   private List<CacheItem> getResult(String key)
   {
      List<CacheItem> result = null;

      if (key != null)
      {

         // Check the softCache, which is a LinkedHashMap
         List<CacheItem> ci;
         synchronized (softCache)
         {
            ci = softCache.get(key);
         }
         if (ci != null && ci.size() > 0)
         {
            logger.debug("Key : {} , Value in memory : {}", key, ci.get(0).getData());
            return ci;
         }

         // Hit the DB
         result = null;

         Cursor cursor = context.getContentResolver().query(CacheItem.getUri(context), null,
               key != null ? "KEY = ?" : null, key != null ? new String[] { key } : null, null);

         // When the query returns no rows, nothing is put in memory and null is returned. An empty
         // list is never returned from here.
         if (cursor != null && cursor.moveToFirst())
         {
            CacheItem cit;
            result = new LinkedList<CacheItem>();
            while (!cursor.isAfterLast())
            {
               cit = CacheItem.fromCursor(cursor);
               if (cit != null)
               {
                  result.add(cit);
                  logger.debug("Key : {} , Value in db : {}", key, cit.getData());
               }
               cursor.moveToNext();
            }

            if (result != null)
               synchronized (softCache)
               {
                  softCache.put(key, result);
               }
         }
         if (cursor != null)
            try
            {
               cursor.close();
            }
            catch (Exception e)
            {
               // ignore
            }
      }

      return result;
   }

   /**
    * Put an item in the cache
    * 
    * @param username
    *           string identifier of the user
    * @param key
    * @param data
    *           - string data to be put in the cache
    */
   public static void putSmallStuffInCache(Context context, String username, String key, String data)
   {

      TransactionCache tc = getInstance(context, username);
      rwLock.writeLock().lock();
      try
      {
         long time = System.currentTimeMillis();
         tc.putSmallItemInCache(key, data, false, time);
         logger.debug("Put into cache : key : {}, data: {}", key, data);
      }
      finally
      {
         rwLock.writeLock().unlock();
      }
   }

   /**
    * Put a slice of document into cache.
    * 
    * @param username
    *           - current user
    * @param doc
    *           {@link Document}
    * @param offset
    *           offset of start of slice.. must be >= 0
    * @param length
    *           - slice length
    * @param data
    *           byte array to store in the slice
    * @return true if successful
    * @throws IOException
    */
   public static boolean putDocumentSlice(Context context, String username, Document doc, long offset, int length,
         byte[] data) throws IOException
   {
      // A length of 0 is allowed and means "the whole data array".
      if (doc == null || data == null || data.length == 0 || offset < 0 || length < 0)
         throw new IllegalArgumentException("Invalid args to Cache.PutDocumentSlice");

      if (length == 0)
         length = data.length;

      // convert offset index to 0-based
      long start_slice_index = offset / 524288L;
      // For example, offset 600000 and length 1000000 give start index 1 and end index (1600000 -
      // 1) / 524288 = 3.
      long end_slice_index = (length + offset - 1) / 524288L;

      boolean ok = true;

      int buf_offset = 0;
      for (long i = start_slice_index; i <= end_slice_index; i++)
      {
         String key = CacheKeys.getDocumentSliceKey(doc, i);
         int slice_offset = 0;
         int slice_length = 524288;
         // In that example, the first slice starts 600000 - 524288 = 75712 bytes in, so it takes
         // 524288 - 75712 = 448576 bytes.
         if (i == start_slice_index && offset % 524288L != 0)
         {
            slice_offset = (int) (offset % 524288L);
            slice_length = 524288 - slice_offset;
         }

         // There, the last slice ends 1600000 % 524288 = 27136 bytes in. The middle slice takes a
         // full 524288, and 448576 + 524288 + 27136 = 1000000. When start and end are the same
         // slice, both adjustments apply. For example, offset 100 and length 50 give 524188 -
         // 524138 = 50.
         if (i == end_slice_index && (length + offset) % 524288L != 0)
         {
            int diff = (int) (524288L - (length + offset) % 524288L);
            slice_length -= diff;
         }

         if (slice_length <= 0)
            throw new IOException("slice index/length is screwed up.");

         // A slice is stored from its start, as getDocumentSlice reads it, so bytes that begin
         // inside it are laid over the cached slice; without its bytes before them it is not stored.
         byte[] cached = slice_offset > 0 ? getDataInFileCache(context, username, key) : null;
         byte[] slice_buf = new byte[Math.max(slice_offset + slice_length, cached == null ? 0 : cached.length)];
         if (cached != null)
            System.arraycopy(cached, 0, slice_buf, 0, cached.length);
         System.arraycopy(data, buf_offset, slice_buf, slice_offset, slice_length);
         // Each slice is written even if an earlier one failed. The result is true only if every
         // slice was stored.
         if (slice_offset > 0 && (cached == null || cached.length < slice_offset))
            ok = false;
         else
            ok &= putDataInFileCache(context, username, key, slice_buf);

         // buf_offset tracks how far into data the slices have consumed.
         buf_offset += slice_length;
      }

      return ok;
   }

   /**
    * Put document in cache
    * 
    * @param username
    * @param key
    * @param file
    * @return true if successfully put the file in the cache, false otherwise
    */
   public static boolean putDataInFileCache(Context context, String username, String key, byte[] file)
   {
      TransactionCache tc = getInstance(context, username);
      String storageState = Environment.getExternalStorageState();
      boolean result = false;

      if (file != null && !TextUtils.isEmpty(key) && Environment.MEDIA_MOUNTED.equals(storageState))
      {
         DiskLruCache.Editor editor = null;
         OutputStream stream = null;

         result = true;
         try
         {
            // Use MD5 hash of the key for the actual file name.
            HashFunction hf = new HashFunction("MD5");
            File cacheDir = new File(tc.cacheDirectory);
            if (!cacheDir.exists())
               cacheDir.mkdirs();

            // Get md5 hash string for the key we supply
            String name = StringUtil.getHexString(hf.hash(key.getBytes("US-ASCII")));

            editor = tc.diskCache.edit(name);
            stream = editor.newOutputStream(0);

            // Catch any error in writing to the file
            try
            {
               // The bytes are written before the row is recorded. A failed write therefore never
               // leaves a database row that points at a missing entry.
               stream.write(file);

               // Lock the writer
               rwLock.writeLock().lock();

               // Store file name into sqlite
               try
               {
                  long time = System.currentTimeMillis();
                  tc.putSmallItemInCache(key, name, true, time);
                  logger.debug("Document with key : {} stored in cache : {}", key);
               }
               finally
               {
                  // Unlock the writer
                  rwLock.writeLock().unlock();
               }
            }
            catch (Exception e)
            {
               result = false;
               if (stream != null)
                  stream.close();
               // On failure the edit is aborted, so DiskLruCache keeps no partial entry under this
               // name.
               editor.abort();
               logger.error("Error while writing file to cache : ", e);
            }
            finally
            {
               if (result)
               {
                  stream.close();
                  // The entry becomes visible to readers only after this commit, which is why it
                  // comes last.
                  editor.commit();
               }
            }
         }
         catch (Exception e1)
         {
            result = false;
            logger.error("Error while writing file to cache : ", e1);
         }
      }

      return result;
   }

   /**
    * Gets the requested portion of slice. Offset is relative to the start of
    * document.
    * 
    * @param username
    * @param doc
    * @param offset
    *           offset relative to start of document.
    * @param length
    *           length of requested buffer
    * @return the requested bytes, or null if a slice could not be read
    */
   public static byte[] getDocumentSlice(Context context, String username, Document doc, long offset, int length)
         throws IOException
   {
      if (doc == null || offset < 0 || length <= 0)
         throw new IllegalArgumentException("Invalid args to getDocumentSlice");

      logger.debug("Get slice: {}-{} offset={}, length={}", doc.getOwner(), doc.getPath(), offset, length);

      ByteArrayOutputStream result = new ByteArrayOutputStream(length);

      // convert offset index to 0-based
      long start_slice_index = offset / 524288L;
      // The indices and per-slice bounds here follow the same arithmetic as putDocumentSlice.
      long end_slice_index = (length + offset - 1) / 524288L;

      for (long i = start_slice_index; i <= end_slice_index; i++)
      {
         String key = CacheKeys.getDocumentSliceKey(doc, i);
         int slice_offset = 0;
         int slice_length = 524288;

         if (i == start_slice_index && offset % 524288L != 0)
         {
            slice_offset = (int) (offset % 524288L);
            slice_length = 524288 - slice_offset;
         }

         if (i == end_slice_index && (length + offset) % 524288L != 0)
         {
            int diff = (int) (524288L - (length + offset) % 524288L);
            slice_length -= diff;
         }

         if (slice_length <= 0)
            throw new IOException("slice index/length is screwed up.");

         byte[] slice_buf = getDataInFileCache(context, username, key);
         if (slice_buf == null || slice_buf.length < slice_length || slice_offset > slice_buf.length)
         {
            logger.warn("Failed to read document slice {} / {} / {} / {}", key, i, slice_length, length);
            // One missing or short slice fails the whole read, and no partial result is returned.
            return null;
         }

         result.write(slice_buf, slice_offset, slice_length);
      }

      return result.toByteArray();
   }

   /**
    * Gets actual data for the given key
    * 
    * @param key
    * @return byte array with the data, null no bytes were read
    */
   public static byte[] getDataInFileCache(Context context, String username, String key)
   {
      String storageState = Environment.getExternalStorageState();
      byte[] data = null;
      if (!TextUtils.isEmpty(key) && Environment.MEDIA_MOUNTED.equals(storageState))
      {
         try
         {
            // getResult takes and releases the read lock itself, so this call happens before the
            // lock is acquired here.
            List<CacheItem> items = getResult(context, username, key);
            rwLock.readLock().lock();

            if (items == null || items.size() == 0)
            {
               return null;
            }
            CacheItem item = null;
            for (CacheItem ci : items)
            {
               // The first row for the key that is flagged as a file is used, and rows holding
               // plain strings are skipped.
               if (ci.isFile())
               {
                  item = ci;
                  break;
               }
            }
            if (item == null)
               return null;
            // There should really be only one filepath for a specific key
            String name = item.getData();

            TransactionCache tc = getInstance(context, username);

            InputStream fis = null;
            DiskLruCache.Snapshot snapshot = tc.diskCache.get(name);
            fis = snapshot.getInputStream(0);

            BufferedInputStream bis = new BufferedInputStream(fis);
            // Initial size for 512K
            ByteArrayOutputStream bab = new ByteArrayOutputStream(524288);
            // The entry is read fully into memory. The 512K buffer matches the slice size used by
            // the document slice methods.
            byte[] buff = new byte[524288];
            int read;
            int total = 0;

            // Catch any error in reading the file
            try
            {
               while ((read = bis.read(buff)) != -1)
               {
                  bab.write(buff, 0, read);
                  total += read;
               }
               logger.debug("Read {} bytes from cache for key : {}", total, key);
               data = bab.toByteArray();
            }
            catch (Exception ex)
            {

               logger.error("Error while reading file from cache : ", ex);
            }
            finally
            {
               ResourceUtil.tryClose(bis);
            }
         }
         catch (Exception ex)
         {
            logger.error("Error while reading file from cache : ", ex);
            // ignore and return null;
         }
         finally
         {
            rwLock.readLock().unlock();
         }
      }

      return data;
   }

   /**
    * Store a Cache Item in the cache
    * 
    * @param key
    * @param data
    * @param isFile
    * @param time
    */
   private void putSmallItemInCache(String key, String data, Boolean isFile, long time)
   {
      // A new item always starts as not stale, so re-putting a key clears an earlier invalidation.
      // Id 0 is a placeholder that is stripped before writing.
      CacheItem ci = new CacheItem(0, key, username, isFile, data, time, false);
      CacheItem exist = null;
      Uri curi = CacheItem.getUri(context, key);
      Cursor c = context.getContentResolver().query(curi, null, "KEY = ?", new String[] { key }, null);

      // This is an upsert by KEY. When a row exists, every row with that key is updated. When none
      // exists, a new row is inserted.
      if (c != null && c.moveToFirst())
      {
         exist = CacheItem.fromCursor(c);

         if (exist != null)
         {
            logger.debug("No. of existing items with same key : {}", c.getCount());

            logger.debug("Key : {}, CV: {}", key, ci.toContentValues().toString());
            ContentValues cv = ci.toContentValues();
            cv.remove("KEY"); // don't update the key, that's the WHERE
            cv.remove("_id"); // don't update the id
            int updated = context.getContentResolver().update(curi, cv, "KEY = ?", new String[] { key });
            logger.debug("Update existing cache item, count : {} , key = {}", updated, key);
         }
      }

      if (exist == null)
      {
         ContentValues cv = ci.toContentValues();
         // _id is removed so the database assigns a new id.
         cv.remove("_id");
         Uri uri = context.getContentResolver().insert(curi, cv);
         logger.info("New cache item, key={}, uri={}", key, uri);
      }

      if (c != null)
         c.close();
      // The memory entry becomes a fixed-size single-item list holding the new value, which
      // replaces any previously loaded rows.
      softCache.put(key, Arrays.asList(ci));
   }

   /**
    * Generate a part of the query that excludes the ids passed in
    * 
    * @param items
    * @param and
    *           prefix the clause with " AND "
    * @return the selection clause, or an empty string if there are no ids
    */
   private static String getNotSelection(Iterable<Long> items, boolean and)
   {
      String selection;
      if (items != null && items.iterator().hasNext())
      {
         // For example, ids 3, 7 and 9 with and = true give " AND _id NOT IN (3,7,9)". The ids are
         // longs, so only digits and commas end up in the clause.
         StringBuilder builder = new StringBuilder((and ? " AND " : "") + "_id" + " NOT IN (");
         int i = 0;
         for (long id : items)
         {
            if (i > 0)
               builder.append(",");
            builder.append(id);
            i++;
         }
         builder.append(")");
         selection = builder.toString();
      }
      else
      {
         selection = "";
      }
      return selection;
   }

   /**
    * Invalidate items that match the given key. Is not going to delete the
    * files that the key points to, simply mark as stale
    * 
    * @param username
    * @param key
    *           key to invalidate
    * 
    * @return number of items marked as stale, or -1 on error
    */
   public static int invalidateCacheItems(Context context, String username, String key)
   {
      int count = 0;

      if (TextUtils.isEmpty(key))
         throw new IllegalArgumentException("Cache item key cannot be null");

      TransactionCache tc = getInstance(context, username);
      try
      {
         rwLock.writeLock().lock();
         // The memory entry is dropped so the next read loads the row again with its stale flag.
         // getCachedItem then returns null for it.
         tc.softCache.remove(key);

         ContentValues cv = new ContentValues();
         // Rows are only flagged here. Their files stay in the disk cache until a delete or purge.
         cv.put("STALE", true);
         count = context.getContentResolver().update(CacheItem.getUri(context), cv,
               "KEY = ?", new String[] { key });
      }
      catch (Exception e)
      {
         count = -1;
         logger.debug("Exception when invaliding", e);
      }
      finally
      {
         rwLock.writeLock().unlock();
      }

      return count;
   }

   /**
    * Delete cache items from partition and file cache.
    * 
    * @param username
    * @param items
    *           <code>List<CacheItem></code> to be deleted
    * @return number of items deleted
    */
   public static int deleteCacheItems(Context context, String username, List<CacheItem> items)
   {
      int deleted = 0;
      if (items == null || items.size() == 0)
      {
         return deleted;
      }
      TransactionCache tc = getInstance(context, username);
      rwLock.writeLock().lock();
      try
      {
         deleted = tc.deleteCacheItems(items);
      }
      catch (Exception ex)
      {
         logger.error("Error on delete of cache items : {}", ex);
         logger.error("Cache items which were to be deleted : {}", items);
      }
      finally
      {
         rwLock.writeLock().unlock();
      }

      return deleted;
   }

   private int deleteCacheItems(List<CacheItem> items)
   {
      // The set holds the ids chosen for deletion.
      Set<Long> ids = new HashSet<Long>(); // hashset, because there may be
                                           // duplicate ids

      for (CacheItem item : items)
      {
         ids.add(item.getId());
         // Each item's key is dropped from memory so later reads go back to the database.
         softCache.remove(item.getKey());
      }
      String[] selectionArgs = new String[ids.size()];
      int i = 0;
      for (Long id : ids)
         selectionArgs[i++] = String.valueOf(id);
      String selection = "_id IN (" + TextUtils.join(",", Collections.nCopies(ids.size(), "?")) + ")";
      List<Long> idsNotDeleted = new LinkedList<Long>();

      Uri curi = CacheItem.getUri(context);
      Cursor cursor = context.getContentResolver().query(curi,
            new String[] { "_id", "DATA" }, selection + " AND IS_FILE = 1",
            selectionArgs, null);

      try
      {
         if (cursor != null && cursor.moveToFirst())
         {
            while (!cursor.isAfterLast())
            {
               // Remove the items when in "good" state, so we can delete the
               // filepaths
               long id = cursor.getLong(0);
               String name = cursor.getString(1);
               try
               {
                  diskCache.remove(name);
               }
               catch (Exception e)
               {
                  // If media is not mounted, skip from removing it from the
                  // DB, so we can try again later when mounted
                  if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                  {
                     idsNotDeleted.add(id);
                  }

               }
               cursor.moveToNext();
            }
         }
      }
      finally
      {
         // Ensures cursor is closed, in case something goes wrong
         if (cursor != null && !cursor.isClosed())
            cursor.close();
      }

      String additionalSelection = getNotSelection(idsNotDeleted, true);
      return context.getContentResolver().delete(curi, selection + additionalSelection, selectionArgs);
   }

   /**
    * Delete cache items from softCache (if any) and from partition cache (if
    * any) whose key equals the given key.
    * 
    * @param username
    *           Current logged in user name
    * @param key
    *           Variable/key of the item being stored in the cache
    * @return number of items deleted
    */
   public static int deleteCacheItems(Context context, String username, String key)
   {
      return deleteCacheItems(context, username, key, false);
   }

   /**
    * Deletes cache items whose keys match the given key. If recursive, all keys
    * starting with the given key are matched.
    * 
    * @param username
    * @param key
    * @param recursive
    * @return number of items deleted, or -1 on error
    */
   public static int deleteCacheItems(Context context, String username, String key, boolean recursive)
   {
      int deleted = 0;

      if (TextUtils.isEmpty(key))
      {
         deleted = 0;
      }
      else
      {
         TransactionCache tc = getInstance(context, username);
         rwLock.writeLock().lock();
         try
         {
            deleted = tc.deleteCacheItems(key, recursive);
         }
         catch (Exception ex)
         {
            logger.error("Error on delete of cache items : {}", ex);
            logger.error("Cache items which were to be deleted : {}", key);
            deleted = -1;
         }
         finally
         {
            rwLock.writeLock().unlock();
         }
      }

      return deleted;
   }

   private int deleteCacheItems(String key, boolean recursive)
   {
      softCache.remove(key);
      // A recursive delete matches keys by prefix. Any '%' or '_' inside the key itself also acts
      // as a LIKE wildcard.
      String selection = "KEY" + (recursive ? " LIKE ?" : " = ?");
      String[] selectionArgs = new String[] { recursive ? key + "%" : key };

      Cursor cursor = context.getContentResolver().query(CacheItem.getUri(context),
            new String[] { "_id", "DATA" }, selection + " AND IS_FILE = 1",
            selectionArgs, null);

      // This collects the ids whose disk entry could not be removed while media was unmounted.
      // Their rows are kept so the removal can be retried.
      List<Long> ids = new LinkedList<Long>();
      if (cursor != null && cursor.moveToFirst())
      {
         while (!cursor.isAfterLast())
         {
            // Remove the items when in "good" state, so we can delete the
            // filepaths
            long id = cursor.getLong(0);
            String name = cursor.getString(1);
            try
            {
               diskCache.remove(name);
            }
            catch (Exception e)
            {
               // If media is not mounted, skip from removing it from the DB, so
               // we can try again later when mounted
               if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
               {
                  ids.add(id);
               }

            }
            cursor.moveToNext();
         }
      }

      // The delete covers every row matching the key, including rows that don't hold a file name,
      // except the kept ids.
      String additionalSelection = getNotSelection(ids, true);
      // Remove the good ones from the DB
      return context.getContentResolver().delete(CacheItem.getUri(context), selection + additionalSelection,
            selectionArgs);
   }

   /**
    * Purge all the items in the cache that are older than the given time
    * 
    * @param username
    *           Current logged in user name
    * @param time
    *           items with a time before this are deleted
    * @return number of items deleted
    */
   public static int purgeCacheItems(Context context, String username, long time)
   {
      int deleted = 0;
      TransactionCache tc = getInstance(context, username);
      rwLock.writeLock().lock();
      try
      {
         deleted = tc.purge(time);
      }
      finally
      {
         rwLock.writeLock().unlock();
      }

      return deleted;
   }

   private int purge(long time)
   {
      // All of memory is cleared, because any cached key may have rows older than the cutoff.
      softCache.clear();

      // time is a long, so the clause holds only a number. Rows with a TIME equal to the cutoff
      // are kept.
      String selection = "TIME < " + time;
      Cursor cursor = context.getContentResolver().query(CacheItem.getUri(context),
            new String[] { "_id", "DATA" }, selection + " AND IS_FILE = 1",
            null, null);

      File cacheDir = new File(cacheDirectory);
      List<Long> idsNotDeleted = new LinkedList<Long>();

      // If the cache directory doesn't exist, no disk entries are touched and no ids are kept, so
      // every older row is deleted.
      if (cursor != null && cursor.moveToFirst() && cacheDir.exists() && cacheDir.isDirectory())
      {
         while (!cursor.isAfterLast())
         {
            // Remove the items when in "good" state, so we can delete the
            // filepaths
            long id = cursor.getLong(0);
            String name = cursor.getString(1);

            try
            {
               diskCache.remove(name);
            }
            catch (Exception e)
            {
               // If media is not mounted, skip from removing it from the DB, so
               // we can try again later when mounted
               if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
               {
                  idsNotDeleted.add(id);
               }
            }
            cursor.moveToNext();
         }
      }

      String additionalSelection = "";
      if (idsNotDeleted != null && idsNotDeleted.size() > 0)
      {
         StringBuilder builder = new StringBuilder(" AND _id NOT IN (");
         int i = 0;
         for (long id : idsNotDeleted)
         {
            if (i > 0)
               builder.append(",");
            builder.append(id);
            i++;
         }
         builder.append(")");
         additionalSelection = builder.toString();
      }

      // Remove the good ones from the DB
      return context.getContentResolver().delete(CacheItem.getUri(context), selection + additionalSelection, null);
   }
}
