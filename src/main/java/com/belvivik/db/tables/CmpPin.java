/*
 * Maps rows of the CmpPin table to CmpPin objects and back. Each row pairs a user id, a gateway
 * code and a system id with a PIN string and a modification time. fromCursor and toContentValues
 * use the same column constants, so a value written by one is found by the other. Schema handling
 * only creates the table if it is missing: onCreate and onUpgrade both run CREATE_STATEMENT, which
 * leaves an existing table and its rows untouched.
 */
package com.belvivik.db.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CmpPin extends Model {

    public static final String TABLE_NAME = "CmpPin";
    private static final Uri URI = Uri.parse("content://com.belvivik.sdk.BelvivikProvider/" + TABLE_NAME);

    public static final String COL_USER_ID = "USER_ID";
    public static final String COL_GATEWAY_CODE = "GATEWAY_CODE";
    public static final String COL_SYSTEM_ID = "SYSTEM_ID";
    public static final String COL_PIN = "PIN";
    public static final String COL_MODIFIED = "MODIFIED";

    /**
     * All five data columns are not null, so every string field must be set before an insert, or
     * the row fails a constraint. MODIFIED has numeric affinity, so the long from toContentValues
     * stays an integer.
     */
    public static final String CREATE_STATEMENT =
            "create table if not exists " + TABLE_NAME + " (_id integer primary key autoincrement, "
                    + COL_USER_ID + " VARCHAR(240) not null, "
                    + COL_GATEWAY_CODE + " VARCHAR(240) not null, "
                    + COL_SYSTEM_ID + " VARCHAR(240) not null, "
                    + COL_PIN + " VARCHAR(256) not null, "
                    + COL_MODIFIED + " DATETIME not null);";

    /**
     * The authority comes from the context's package, so a null context throws
     * NullPointerException.
     */
    public static Uri getUri(Context context)
    {
        return Uri.parse("content://" + context.getPackageName() + "/" + TABLE_NAME);
    }

    private String userId;
    private String gatewayCode;
    private String systemId;
    private String pin;
    private long modified;

    /**
     * rowId goes to the base class. The other values are stored as given without checks, so nulls
     * are accepted here and only fail when the row is inserted.
     */
    public CmpPin(long rowId, String userId, String gatewayCode, String systemId, String pin, long modified) {
        super(rowId);

        this.userId = userId;
        this.gatewayCode = gatewayCode;
        this.systemId = systemId;
        this.pin = pin;
        this.modified = modified;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String value) {
        userId = value;
    }

    public String getGatewayCode() {
        return gatewayCode;
    }

    public void setGatewayCode(String value) {
        gatewayCode = value;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String value) {
        systemId = value;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String value) {
        pin = value;
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long value) {
        modified = value;
    }

    /**
     * Adds the five data columns on top of the base class's values.
     */
    @Override
    public ContentValues toContentValues() {

        ContentValues values = super.toContentValues();

        values.put(COL_USER_ID, userId);
        values.put(COL_GATEWAY_CODE, gatewayCode);
        values.put(COL_SYSTEM_ID, systemId);
        values.put(COL_PIN, pin);
        values.put(COL_MODIFIED, modified);

        return values;
    }

    /**
     * Reads the current row without advancing the cursor, and returns null if the cursor is null,
     * closed or past its last row. A column missing from the projection makes
     * getColumnIndexOrThrow throw IllegalArgumentException.
     */
    public static CmpPin fromCursor(Cursor cursor)
    {
        CmpPin current = null;
        if ((cursor != null) && ! cursor.isClosed() && ! cursor.isAfterLast())
        {
            long rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            String userId = cursor.getString(cursor.getColumnIndexOrThrow(COL_USER_ID));
            String gatewayCode = cursor.getString(cursor.getColumnIndexOrThrow(COL_GATEWAY_CODE));
            String systemId = cursor.getString(cursor.getColumnIndexOrThrow(COL_SYSTEM_ID));
            long modified = cursor.getLong(cursor.getColumnIndexOrThrow(COL_MODIFIED));
            String pin = cursor.getString(cursor.getColumnIndexOrThrow(COL_PIN));

            current = new CmpPin(rowId, userId, gatewayCode, systemId, pin, modified);
        }

        return current;
    }

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_STATEMENT);
    }

    /**
     * Runs the same guarded create as onCreate. After an upgrade, a missing table is created and
     * an existing one keeps its rows and columns as they were.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, final int newVersion)
    {
        db.execSQL(CREATE_STATEMENT);
    }
}
