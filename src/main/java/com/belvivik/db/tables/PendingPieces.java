/*
 * Holds one PendingPieces row: a byte method code, a URL, a query string, a local file path and a
 * boxed upload flag. Instances go into the database through toContentValues and come back through
 * fromCursor. fromCursor passes the row's _id to the Model base through the full constructor.
 * onCreate and onUpgrade manage the table schema.
 */
package com.belvivik.db.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class PendingPieces extends Model {

    public static final String TABLE_NAME = "PendingPieces";
    public static final String COL_FILE_PATH = "LOCAL_PATH";
    public static final String COL_METHOD = "METHOD";
    public static final String COL_URL = "URL";
    public static final String COL_QUERY = "QUERY";
    public static final String COL_UPLOAD = "UPLOAD";

    /**
     * Every data column is NOT NULL, so url, queryString and localFilePath must be set before an
     * insert. METHOD and UPLOAD hold small integers.
     */
    public static final String CREATE_STATEMENT =
            "create table if not exists " + TABLE_NAME + " (" +
                    "_id integer primary key autoincrement, " +
                    COL_METHOD + " TINYINT not null, " +
                    COL_URL + " VARCHAR(256) not null, " +
                    COL_QUERY + " VARCHAR(256) not null, " +
                    COL_FILE_PATH + " VARCHAR(256) not null, " +
                    COL_UPLOAD + " TINYINT not null" +
                    ");";
    private static final Uri URI = Uri.parse("content://com.belvivik.sdk.BelvivikProvider/" + TABLE_NAME);

    public static Uri getUri(Context c) {
        return Uri.parse("content://" + c.getPackageName() + "/" + TABLE_NAME);
    }

    private byte method;
    private String url;
    private String queryString;
    private String localFilePath;
    /**
     * Boxed flag that must be non-null before toContentValues, which unboxes it.
     */
    private Boolean upload;

    public PendingPieces() {
    }

    /**
     * fromCursor rebuilds rows through this constructor, passing the database _id to the Model
     * base.
     */
    public PendingPieces(long id, byte method, String url, String queryString, String localFilePath, Boolean upload) {
        super(id);
        this.method = method;
        this.url = url;
        this.queryString = queryString;
        this.localFilePath = localFilePath;
        this.upload = upload;
    }

    public byte getMethod() {
        return method;
    }

    public void setMethod(byte method) {
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public Boolean getUpload() {
        return upload;
    }

    public void setUpload(Boolean upload) {
        this.upload = upload;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
        cv.put(COL_FILE_PATH, localFilePath);
        cv.put(COL_METHOD, method);
        cv.put(COL_URL, url);
        cv.put(COL_QUERY, queryString);
        // Stores true as 1 and false as 0; a null upload throws NullPointerException here.
        cv.put(COL_UPLOAD, upload ? 1 : 0);
        return cv;
    }

    /**
     * Reads the cursor's current row and returns null for a null, closed or exhausted cursor.
     * getColumnIndexOrThrow throws IllegalArgumentException if the query's projection lacks _id or
     * any of the data columns.
     */
    public static PendingPieces fromCursor(Cursor cursor) {
        PendingPieces item = null;
        if (cursor != null && !cursor.isClosed() && !cursor.isAfterLast()) {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            String url = cursor.getString(cursor.getColumnIndexOrThrow(COL_URL));
            String queryString = cursor.getString(cursor.getColumnIndexOrThrow(COL_QUERY));
            // Any non-zero value counts as true, e.g. a stored 2 reads as an upload.
            Boolean b = cursor.getInt(cursor.getColumnIndexOrThrow(COL_UPLOAD)) == 0 ? false : true;
            // The stored integer is narrowed back to a byte, matching the byte that
            // toContentValues puts in.
            byte method = (byte) cursor.getInt(cursor.getColumnIndexOrThrow(COL_METHOD));
            String filePath = cursor.getString(cursor.getColumnIndexOrThrow(COL_FILE_PATH));
            item = new PendingPieces(id, method, url, queryString, filePath, b);
        }
        return item;
    }

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_STATEMENT);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Reruns only the create-if-not-exists statement, so an existing table and its rows stay
        // as they are.
        onCreate(db);
    }

    private static void resetUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(PendingPieces.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
