/*
 * Maps rows of the Certificate table to Certificate objects and back, and creates that table. Each
 * row holds a certificate id, a user name, an endpoint id, the certificate text and a modification
 * time. fromCursor reads the cursor's current row into an object, and toContentValues turns one
 * back into column values keyed by the same constants. Both onCreate and onUpgrade only run the
 * create-if-missing statement, so an upgrade keeps existing rows and never changes columns.
 */
package com.belvivik.db.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class Certificate extends Model {

    public static final String TABLE_NAME = "Certificate";

    public static final String COL_ID = "ID";
    public static final String COL_UNAME = "USERNAME";
    public static final String COL_ENDPID = "ENDPOINTID";
    public static final String COL_CERTIFICATE = "CERTIFICATE";
    public static final String COL_MODIFIED = "MODIFIED";

    private String certId;
    private String username;
    private String endpointId;
    private String certificate;
    private long modified;

    /**
     * MODIFIED is declared DATETIME, which gives it numeric affinity in SQLite, so the long from
     * toContentValues is kept as an integer. Every column is not null, so an insert with any null
     * field fails a constraint.
     */
    public static final String CREATE_STATEMENT =
            "create table if not exists " + TABLE_NAME + " (_id integer primary key autoincrement, "
                    + COL_ID + " VARCHAR(50) not null, "
                    + COL_UNAME + " VARCHAR(256) not null, "
                    + COL_ENDPID + " VARCHAR(50) not null, "
                    + COL_CERTIFICATE + " TEXT not null, "
                    + COL_MODIFIED + " DATETIME not null);";

    public Certificate(long rowId, String certId, String username, String endpointId, String certificate, long modified)
    {
        super(rowId);
        this.certId = certId;
        this.username = username;
        this.endpointId = endpointId;
        this.certificate = certificate;
        this.modified = modified;
    }

    /**
     * The authority is always the caller's package, with no fallback URI. A null context throws
     * NullPointerException here.
     */
    public static Uri getUri(Context context)
    {
        return Uri.parse("content://" + context.getPackageName() + "/" + TABLE_NAME);
    }

    public String getCertId()
    {
        return certId;
    }

    public void setCertId(String value)
    {
        certId = value;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String value)
    {
        username = value;
    }

    public String getEndpointId()
    {
        return endpointId;
    }

    public void setEndpointId(String value)
    {
        endpointId = value;
    }

    public String getCertificate()
    {
        return certificate;
    }

    public void setCertificate(String value)
    {
        certificate = value;
    }

    public long getModified()
    {
        return modified;
    }

    public void setModified(long value)
    {
        modified = value;
    }

    /**
     * Starts from an empty ContentValues rather than the base class's values, and fills only the
     * five data columns. MODIFIED is put as a long.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();

        cv.put(COL_ID, certId);
        cv.put(COL_UNAME, username);
        cv.put(COL_ENDPID, endpointId);
        cv.put(COL_CERTIFICATE, certificate);
        cv.put(COL_MODIFIED, modified);
        return cv;
    }

    /**
     * Returns null for a null, closed or exhausted cursor. Otherwise it reads the current row
     * without moving the cursor, and throws IllegalArgumentException if any of the six columns,
     * _id included, is missing from the query.
     */
    public static Certificate fromCursor(Cursor cursor)
    {
        Certificate current = null;
        if ((cursor != null) && ! cursor.isClosed() && ! cursor.isAfterLast())
        {
            long rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            String certId = cursor.getString(cursor.getColumnIndexOrThrow(COL_ID));
            String username = cursor.getString(cursor.getColumnIndexOrThrow(COL_UNAME));
            String endpointId = cursor.getString(cursor.getColumnIndexOrThrow(COL_ENDPID));
            long modified = cursor.getLong(cursor.getColumnIndexOrThrow(COL_MODIFIED));
            String certificate = cursor.getString(cursor.getColumnIndexOrThrow(COL_CERTIFICATE));

            current = new Certificate(rowId, certId, username, endpointId, certificate, modified);
        }

        return current;
    }

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_STATEMENT);
    }

    /**
     * The create is guarded by if not exists, so on an existing table this changes nothing,
     * whatever the versions are.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, final int newVersion)
    {
        onCreate(db);
    }
}
