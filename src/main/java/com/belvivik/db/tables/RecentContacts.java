/*
 * Holds one RecentContacts row of email, name and owner. It converts the row to ContentValues for
 * inserts and rebuilds it from a cursor row. fromCursor passes the database _id through the Model
 * constructor, and onUpgrade wipes and recreates the table.
 */
package com.belvivik.db.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class RecentContacts extends Model {

    public static final String TABLE_NAME = "RecentContacts";
    public static final String COL_EMAIL_ID = "EMAIL";
    public static final String COL_NAME = "NAME";
    public static final String COL_OWNER = "OWNER";

    /**
     * All three columns are NOT NULL. A record made with the no-argument constructor keeps null
     * fields, so it cannot be inserted.
     */
    public static final String CREATE_STATEMENT =
            "create table if not exists " + TABLE_NAME + " (" +
                    "_id integer primary key autoincrement, " +
                    COL_EMAIL_ID + " VARCHAR(256) not null, " +
                    COL_OWNER + " VARCHAR(256) not null, " +
                    COL_NAME + " VARCHAR(256) not null " +
                    ");";


    private static final Uri URI = Uri.parse("content://com.belvivik.sdk.BelvivikProvider/" + TABLE_NAME);

    public static Uri getUri(Context c) {
        return Uri.parse("content://" + c.getPackageName() + "/" + TABLE_NAME);
    }

    private String mEmailId;
    private String mName;
    private String mOwner;

    public RecentContacts() {
    }

    /**
     * Values are fixed here, because the class has no setters.
     */
    public RecentContacts(long id, String emailId, String name, String owner) {
        super(id);
        mEmailId = emailId;
        mName = name;
        mOwner = owner;
    }

    public String getEmail() {
        return mEmailId;
    }

    public String getName() {
        return mName;
    }

    public String getOwner() {
        return mOwner;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
        cv.put(COL_EMAIL_ID, mEmailId);
        cv.put(COL_NAME, mName);
        cv.put(COL_OWNER, mOwner);
        return cv;
    }

    /**
     * Reads the cursor's current row and returns null for a null, closed or exhausted cursor. It
     * throws IllegalArgumentException if the projection lacks _id, EMAIL, NAME or OWNER.
     */
    public static RecentContacts fromCursor(Cursor cursor) {
        RecentContacts item = null;
        if (cursor != null && !cursor.isClosed() && !cursor.isAfterLast()) {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            String email = cursor.getString(cursor.getColumnIndexOrThrow(COL_EMAIL_ID));
            String name = cursor.getString(cursor.getColumnIndexOrThrow(COL_NAME));
            String owner = cursor.getString(cursor.getColumnIndexOrThrow(COL_OWNER));
            item = new RecentContacts(id, email, name, owner);
        }
        return item;
    }

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_STATEMENT);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it empty, so all stored contacts are
        // lost.
        resetUpgrade(db, oldVersion, newVersion);
    }

    private static void resetUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(RecentContacts.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
