/*
 * Defines the DocumentStatus table schema and its content URI. A row is keyed by item and document
 * id and holds a revision, type, extension, status, an optional local path and a last-update time.
 * The class holds no row object of its own, only column names and schema hooks.
 */
package com.belvivik.db.tables;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class DocumentStatus {

    public static final String TABLE_NAME = "DocumentStatus";
    public static final String COL_ITEM_ID = "ITEM_ID";
    public static final String COL_DOC_ID = "DOCUMENT_ID";
    public static final String COL_REVISION = "REVISION";
    public static final String COL_TYPE = "TYPE";
    public static final String COL_EXTENSION = "EXTENSION";
    public static final String COL_STATUS = "STATUS";
    public static final String COL_LOCAL_PATH = "LOCAL_PATH";
    public static final String COL_LAST_UPDATE = "LAST_UPDATE";

    /**
     * Every column except LOCAL_PATH is NOT NULL, so each insert must supply all of them.
     */
    public static final String CREATE_STATEMENT =
            "create table if not exists " + TABLE_NAME + " (" +
                    "_id integer primary key autoincrement, " +
                    COL_ITEM_ID + " VARCHAR(32) not null, " +
                    COL_DOC_ID + " VARCHAR(32) not null, " +
                    COL_REVISION + " INTEGER not null, " +
                    COL_TYPE + " VARCHAR(16) not null, " +
                    COL_EXTENSION + " VARCHAR(16) not null, " +
                    COL_STATUS + " VARCHAR(32) not null, " +
                    COL_LOCAL_PATH + " TEXT, " +
                    COL_LAST_UPDATE + " DATETIME not null" +
                    ");";
    private static final Uri URI = Uri.parse("content://com.belvivik.sdk.BelvivikProvider/" + TABLE_NAME);

    public static Uri getUri(Context c) {
        return Uri.parse("content://" + c.getPackageName() + "/" + TABLE_NAME);
    }

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_STATEMENT);
    }

    /**
     * Only reruns the create-if-not-exists statement, so an existing table keeps its rows and its
     * current columns across a version change.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    private static void resetUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(DocumentStatus.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
