/*
 * Defines the ConfigItem table, which holds name and value strings with an optional integer ID,
 * and creates it; there is no object mapping here, only schema and URI helpers. onUpgrade only
 * creates the table if it is missing, so existing rows are kept.
 */
package com.belvivik.db.tables;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class ConfigItem {

    public static final String TABLE_NAME = "ConfigItem";
    private static final Uri URI = Uri.parse("content://com.belvivik.sdk.BelvivikProvider/" + TABLE_NAME);

    public static final String COL_ID = "ID";
    public static final String COL_NAME = "NAME";
    public static final String COL_VALUE = "VALUE";

    /**
     * ID has no not-null constraint, so rows may leave it out, while NAME and VALUE are required.
     */
    public static final String CREATE_STATEMENT =
            "create table if not exists " + TABLE_NAME + " (_id integer primary key autoincrement, "
                    + COL_ID + " INTEGER, "
                    + COL_NAME + " VARCHAR(50) not null, "
                    + COL_VALUE + " VARCHAR(50) not null);";

    /**
     * The authority is always the caller's package name, so a null context throws
     * NullPointerException.
     */
    public static Uri getUri(Context context)
    {
        return Uri.parse("content://" + context.getPackageName() + "/" + TABLE_NAME);
    }

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_STATEMENT);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, final int newVersion)
    {
        onCreate(db);
    }

    /**
     * Drops the table along with all its rows, then recreates it empty from CREATE_STATEMENT.
     */
    private static void resetUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.w(ConfigItem.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
