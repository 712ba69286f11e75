/*
 * Opens the app's SQLite database through SQLiteOpenHelper and hands schema work to the table
 * classes. On a fresh database each table's static onCreate runs. On a version change each table's
 * onUpgrade gets the old and new version numbers. After those, one table left from older schemas
 * is dropped when an upgrade crosses version 12.
 */
package com.belvivik.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belvivik.db.tables.CacheItem;
import com.belvivik.db.tables.Certificate;
import com.belvivik.db.tables.CmpPin;
import com.belvivik.db.tables.CmpToken;
import com.belvivik.db.tables.ConfigItem;
import com.belvivik.db.tables.DbMessageInfo;
import com.belvivik.db.tables.DocumentStatus;
import com.belvivik.db.tables.PendingPieces;
import com.belvivik.db.tables.RecentContacts;
import com.belvivik.db.tables.RecentDoc;
import com.belvivik.db.tables.SearchResult;
import com.belvivik.db.tables.UserProfile;

public class BelvivikDbHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "kryptos.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database the next
     * time it is opened, while a fresh install runs onCreate only.
     */
    private static final int DATABASE_VERSION = 18;

    public BelvivikDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        Certificate.onCreate(db);
        ConfigItem.onCreate(db);
        DocumentStatus.onCreate(db);
        UserProfile.onCreate(db);
        PendingPieces.onCreate(db);
        CacheItem.onCreate(db);
        RecentDoc.onCreate(db);
        SearchResult.onCreate(db);
        RecentContacts.onCreate(db);
        DbMessageInfo.onCreate(db);
        CmpToken.onCreate(db);
        CmpPin.onCreate(db);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Certificate.onUpgrade(db, oldVersion, newVersion);
        ConfigItem.onUpgrade(db, oldVersion, newVersion);
        DocumentStatus.onUpgrade(db, oldVersion, newVersion);
        UserProfile.onUpgrade(db, oldVersion, newVersion);
        PendingPieces.onUpgrade(db, oldVersion, newVersion);
        CacheItem.onUpgrade(db, oldVersion, newVersion);
        RecentDoc.onUpgrade(db, oldVersion, newVersion);
        SearchResult.onUpgrade(db, oldVersion, newVersion);
        RecentContacts.onUpgrade(db, oldVersion, newVersion);
        DbMessageInfo.onUpgrade(db, oldVersion, newVersion);
        CmpToken.onUpgrade(db, oldVersion, newVersion);
        CmpPin.onUpgrade(db, oldVersion, newVersion);
        // The drop runs only when the upgrade starts below 12 and ends at 12 or above: 11 to 18
        // drops the table, but 12 to 18 does not. IF EXISTS keeps the statement from failing when
        // the table is absent.
        if ((oldVersion < 12) && (newVersion >= 12)) {
            String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS KeyPath;";
            db.execSQL(SQL_DELETE_ENTRIES);
        }
    }
}
