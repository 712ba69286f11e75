/*
 * Maps rows of the CmpToken table to CmpToken objects and back. Each row holds a user id, a
 * gateway code and a system id together with a token string and a modification time.
 * toContentValues writes the fields under the column constants, and fromCursor reads them back
 * under the same names. The table is only ever created if missing: both onCreate and onUpgrade run
 * CREATE_STATEMENT, so upgrades neither drop rows nor add columns.
 */
package com.belvivik.db.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CmpToken extends Model {

    public static final String TABLE_NAME = "CmpToken";
    private static final Uri URI = Uri.parse("content://com.belvivik.sdk.BelvivikProvider/" + TABLE_NAME);

    public static final String COL_USER_ID = "USER_ID";
    public static final String COL_GATEWAY_CODE = "GATEWAY_CODE";
    public static final String COL_SYSTEM_ID = "SYSTEM_ID";
    public static final String COL_TOKEN = "TOKEN";
    public static final String COL_MODIFIED = "MODIFIED";

    /**
     * Every data column is declared not null, so a token row with any null string field is
     * rejected on insert. MODIFIED has numeric affinity, so the long from toContentValues stays an
     * integer.
     */
    public static final String CREATE_STATEMENT =
            "create table if not exists " + TABLE_NAME + " (_id integer primary key autoincrement, "
                    + COL_USER_ID + " VARCHAR(240) not null, "
                    + COL_GATEWAY_CODE + " VARCHAR(240) not null, "
                    + COL_SYSTEM_ID + " VARCHAR(240) not null, "
                    + COL_TOKEN + " VARCHAR(256) not null, "
                    + COL_MODIFIED + " DATETIME not null);";

    /**
     * Builds the URI from the caller's package name, with no fallback authority, so a null context
     * throws NullPointerException.
     */
    public static Uri getUri(Context context)
    {
        return Uri.parse("content://" + context.getPackageName() + "/" + TABLE_NAME);
    }

    private String userId;
    private String gatewayCode;
    private String systemId;
    private String token;
    private long modified;

    /**
     * rowId is handed to the base class. The remaining values are kept as passed without
     * validation, so nulls are accepted here and are only caught by the not-null columns when the
     * row is inserted.
     */
    public CmpToken(long rowId, String userId, String gatewayCode, String systemId, String token, long modified) {
        super(rowId);

        this.userId = userId;
        this.gatewayCode = gatewayCode;
        this.systemId = systemId;
        this.token = token;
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

    public String getToken() {
        return token;
    }

    public void setToken(String value) {
        token = value;
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long value) {
        modified = value;
    }

    /**
     * Extends the base class's values with the five data columns. MODIFIED is written as a long.
     */
    @Override
    public ContentValues toContentValues() {

        ContentValues values = super.toContentValues();

        values.put(COL_USER_ID, userId);
        values.put(COL_GATEWAY_CODE, gatewayCode);
        values.put(COL_SYSTEM_ID, systemId);
        values.put(COL_TOKEN, token);
        values.put(COL_MODIFIED, modified);

        return values;
    }

    /**
     * Yields null when the cursor is null, closed or exhausted. Otherwise it builds a token from
     * the current row and leaves the cursor where it is. If any expected column is absent from the
     * query, getColumnIndexOrThrow throws IllegalArgumentException.
     */
    public static CmpToken fromCursor(Cursor cursor)
    {
        CmpToken current = null;
        if ((cursor != null) && ! cursor.isClosed() && ! cursor.isAfterLast())
        {
            long rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            String userId = cursor.getString(cursor.getColumnIndexOrThrow(COL_USER_ID));
            String gatewayCode = cursor.getString(cursor.getColumnIndexOrThrow(COL_GATEWAY_CODE));
            String systemId = cursor.getString(cursor.getColumnIndexOrThrow(COL_SYSTEM_ID));
            long modified = cursor.getLong(cursor.getColumnIndexOrThrow(COL_MODIFIED));
            String token = cursor.getString(cursor.getColumnIndexOrThrow(COL_TOKEN));

            current = new CmpToken(rowId, userId, gatewayCode, systemId, token, modified);
        }

        return current;
    }

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_STATEMENT);
    }

    /**
     * Identical to onCreate. Because the statement uses if not exists, an existing table and its
     * tokens survive any version change unchanged.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, final int newVersion)
    {
        db.execSQL(CREATE_STATEMENT);
    }
}
