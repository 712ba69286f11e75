/*
 * Maps one row of the CacheItem SQLite table to a Java object and back, and builds the content
 * URIs that reach that table through a content provider. The static members own the schema:
 * onCreate runs CREATE_STATEMENT, and onUpgrade drops the table and recreates it. fromCursor
 * builds an instance from a cursor's current row, and toContentValues turns an instance back into
 * column values. Both use the same column-name constants, so the two directions stay in step.
 */
package com.belvivik.db.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.belvivik.security.HashFunction;
import com.belvivik.util.StringUtil;

public class CacheItem extends Model {

    public static final String TABLE_NAME = "CacheItem";

    /**
     * Fallback table URI on the fixed BelvivikProvider authority, returned by getUri when no
     * package name is known.
     */
    private static final Uri URI = Uri.parse("content://com.belvivik.sdk.BelvivikProvider/" + TABLE_NAME);

    public static final String COL_KEY = "KEY";
    public static final String COL_USERNAME = "UNAME";
    public static final String COL_IS_FILE = "IS_FILE";
    public static final String COL_DATA = "DATA";
    public static final String COL_TIME = "TIME";
    public static final String COL_STALE = "STALE";

    public static Uri getUri(Context context)
    {
        // A null context is passed on as a null package name, so the caller gets the fallback URI
        // instead of a NullPointerException.
        return getUri(context == null ? null : context.getPackageName());
    }

    public static Uri getUri(String packageName)
    {
        // A null or empty package name, which includes a null context, falls back to the fixed
        // BelvivikProvider authority used in URI.
        return StringUtil.isNullOrEmpty(packageName) ? URI : Uri.parse("content://" + packageName + "/" + TABLE_NAME);
    }

    public static Uri getUri(Context context, String key)
    {
        return getUri(context == null ? null : context.getPackageName(), key);
    }

    /**
     * Builds the URI for a single item. key must be non-null because its bytes are hashed, and
     * getBytes uses the platform default charset. The same key therefore maps to the same path
     * only while that charset stays the same.
     */
    public static Uri getUri(String packageName, String key)
    {
        // Same authority as the fallback URI field, so items requested without a package land
        // under the fixed provider.
        if (StringUtil.isNullOrEmpty(packageName))
            packageName = "com.belvivik.sdk.BelvivikProvider";

        // The item path carries the MD5 of the key in hex
        HashFunction hash = new HashFunction("MD5");
        byte[] h = hash.hash(key.getBytes());
        String hs = StringUtil.getHexString(h);

        return Uri.parse("content://" + packageName + "/" + TABLE_NAME + "/item/" + hs);
    }

    /**
     * DATA has no declared type, so SQLite keeps each value with the type it was put with. TIME is
     * declared VARCHAR, which gives it text affinity: the long written by toContentValues is
     * stored as text, and fromCursor reads it back with getLong.
     */
    public static final String CREATE_STATEMENT =
            "create table if not exists " + TABLE_NAME + " (_id integer primary key autoincrement, "
                    + COL_KEY + " VARCHAR(256) not null, "
                    + COL_USERNAME + " VARCHAR(256) not null, "
                    + COL_IS_FILE + " INTEGER not null, "
                    + COL_DATA + "  not null, "
                    + COL_TIME + " VARCHAR(16) not null, "
                    + COL_STALE + " INTEGER not null);";

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_STATEMENT);
    }

    /**
     * Every upgrade goes through resetUpgrade whatever the two version numbers are, so all cached
     * rows are lost on any version change.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, final int newVersion)
    {
        resetUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Adds the STALE column with default 0, then sets every existing row to 0 explicitly so no row
     * is left without a value.
     */
    private static void upgrade_1_2(SQLiteDatabase db)
    {
        Log.i(CacheItem.class.getName(), "Upgrading from 1 to 2");
        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_STALE + " INTEGER DEFAULT 0;");
        db.execSQL("UPDATE " + TABLE_NAME + " SET " + COL_STALE + " = 0");
        Log.i(CacheItem.class.getName(), "Upgraded from 1 to 2");
    }

    /**
     * Drops the table and recreates it from CREATE_STATEMENT. Because of IF EXISTS, this also
     * works when the table was never created.
     */
    private static void resetUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.w(CacheItem.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    private String key;
    private String username;
    private Boolean isFile;
    private String data;
    private long time;
    private Boolean stale;

    public CacheItem(long rowId, String key, String username, Boolean isFile, String data, long time, Boolean stale)
    {
        super(rowId);
        this.key = key;
        this.username = username;
        this.isFile = isFile;
        this.data = data;
        this.time = time;
        this.stale = stale;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String value)
    {
        key = value;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String value)
    {
        username = value;
    }

    public Boolean isFile()
    {
        return isFile;
    }

    public void setFile(Boolean value)
    {
        isFile = value;
    }

    public String getData()
    {
        return data;
    }

    public void setData(String value)
    {
        data = value;
    }

    public long getTime()
    {
        return time;
    }

    public void setTime(long value)
    {
        time = value;
    }

    public void setStale(boolean value)
    {
        stale = value;
    }

    public Boolean isStale()
    {
        return stale;
    }

    /**
     * Reads only the row the cursor is positioned on and does not move the cursor. Returns null
     * for a null, closed or exhausted cursor. getColumnIndexOrThrow throws
     * IllegalArgumentException when a column is missing from the query's projection, so all seven
     * columns must be selected. Any non-zero integer in IS_FILE or STALE counts as true, so 2
     * gives true and 0 gives false.
     */
    public static CacheItem fromCursor(Cursor cursor)
    {
        CacheItem current = null;
        if ((cursor != null) && ! cursor.isClosed() && ! cursor.isAfterLast())
        {
            long rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            String key = cursor.getString(cursor.getColumnIndexOrThrow(COL_KEY));
            String data = cursor.getString(cursor.getColumnIndexOrThrow(COL_DATA));
            Boolean isFile = cursor.getInt(cursor.getColumnIndexOrThrow(COL_IS_FILE)) == 0 ? false : true;
            long time = cursor.getLong(cursor.getColumnIndexOrThrow(COL_TIME));
            String username = cursor.getString(cursor.getColumnIndexOrThrow(COL_USERNAME));
            Boolean stale = cursor.getInt(cursor.getColumnIndexOrThrow(COL_STALE)) == 0 ? false : true;
            current = new CacheItem(rowId, key, username, isFile, data, time, stale);
        }

        return current;
    }

    @Override
    public ContentValues toContentValues() {

        ContentValues values = super.toContentValues();

        values.put(COL_KEY, key);
        values.put(COL_USERNAME, username);
        values.put(COL_DATA, data);
        // isFile is unboxed here, so it must be non-null before this is called, or a
        // NullPointerException is thrown.
        values.put(COL_IS_FILE, isFile ? 1 : 0);
        values.put(COL_TIME, time);
        // A null stale is written as false, so an item built with stale null is stored as not
        // stale.
        values.put(COL_STALE, stale == null ? false : stale);

        return values;
    }
}
