/*
 * Static helpers that read, test, delete and add per-user token and pin strings through the
 * content resolver, each row keyed by user id, gateway code and system id. CmpToken and CmpPin
 * supply each table's URI, parse a row from a Cursor and build the ContentValues for inserts. The
 * methods share no state. Each exists method only calls the matching retrieve method. When any key
 * string is null or empty, a method skips the provider and returns its default value.
 */
package com.belvivik.db.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belvivik.db.tables.CmpPin;
import com.belvivik.db.tables.CmpToken;

public class CmpDbUtil {

    /**
     * True only when retrieveCmpToken finds a matching row whose parsed token is non-null, so a
     * stored row with a null token counts as absent.
     */
    public static boolean existsCmpToken(Context ctx, String userId, String gwCode, String sysDataId) {
        return retrieveCmpToken(ctx, userId, gwCode, sysDataId) != null;
    }

    public static String retrieveCmpToken(Context ctx, String userId, String gwCode, String sysDataId) {
        if (ctx != null && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(gwCode) && !TextUtils.isEmpty(sysDataId)) {
            Cursor cursor = null;
            try {
                Uri contentUri = CmpToken.getUri(ctx);
                // The three keys are bound as ? arguments in the same order as selectionArgs, so
                // their values are never spliced into the SQL text.
                String where = "USER_ID = ? AND GATEWAY_CODE = ? AND SYSTEM_ID = ? ";
                String[] selectionArgs = new String[]{userId, gwCode, sysDataId};
                cursor = ctx.getContentResolver().query(contentUri, null, where, selectionArgs, null);
                // Only the first row is read, so if several rows share the same three keys, the
                // result depends on the provider's default order.
                if (cursor != null && cursor.moveToFirst()) {
                    CmpToken token = CmpToken.fromCursor(cursor);
                    if(token == null) return null;
                    else
                        return token.getToken();
                }
            } finally {
                // There is no catch here, so a query failure reaches the caller, but the cursor is
                // still closed first.
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        // Reached for a null context, an empty key, a null cursor or no matching row.
        return null;
    }

    /**
     * Returns the number of rows the provider removed. It returns 0 when a key is empty or when
     * the delete throws. ctx has no null check here.
     */
    public static int deleteCmpToken(@NonNull Context ctx, String userId, String gwCode, String sysDataId) {
        int result = 0;
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(gwCode) && !TextUtils.isEmpty(sysDataId)) {
            try {
                Uri contentUri = CmpToken.getUri(ctx);
                String where = "USER_ID = ? AND GATEWAY_CODE = ? AND SYSTEM_ID = ? ";
                String[] selectionArgs = new String[]{userId, gwCode, sysDataId};
                result = ctx.getContentResolver().delete(contentUri, where, selectionArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return result;
    }

    /**
     * Adds a new row with id 0L and the current time in milliseconds, without checking or removing
     * any existing row for the same keys. True means the provider returned a URI for the new row.
     */
    public static boolean insertCmpToken(@NonNull Context ctx, String userId, String gwCode, String sysDataId, String token) {
        boolean result = false;
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(gwCode) && !TextUtils.isEmpty(sysDataId)  && !TextUtils.isEmpty(token)) {
            try {
                CmpToken cmpToken = new CmpToken(0L, userId, gwCode, sysDataId, token, System.currentTimeMillis());
                Uri contentUri = CmpToken.getUri(ctx);
                Uri insertedTokenUri = ctx.getContentResolver().insert(contentUri, cmpToken.toContentValues());
                result = insertedTokenUri != null;
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    /**
     * Same rule as existsCmpToken, applied to the pin table through retrieveCmpPin.
     */
    public static boolean existsCmpPin(Context ctx, String userId, String gwCode, String sysDataId) {
        return retrieveCmpPin(ctx, userId, gwCode, sysDataId) != null;
    }

    public static String retrieveCmpPin(Context ctx, String userId, String gwCode, String sysDataId) {
        if (ctx != null && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(gwCode) && !TextUtils.isEmpty(sysDataId)) {
            Cursor cursor = null;
            try {
                Uri contentUri = CmpPin.getUri(ctx);
                String where = "USER_ID = ? AND GATEWAY_CODE = ? AND SYSTEM_ID = ? ";
                String[] selectionArgs = new String[]{userId, gwCode, sysDataId};
                cursor = ctx.getContentResolver().query(contentUri, null, where, selectionArgs, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // The row is parsed by CmpPin and its getPin value is returned, and a null
                    // parse result gives null.
                    CmpPin token = CmpPin.fromCursor(cursor);
                    if(token == null) return null;
                    else
                        return token.getPin();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        return null;
    }

    public static int deleteCmpPin(Context ctx, String userId, String gwCode, String sysDataId) {
        // Unlike deleteCmpToken, the default here is -1 rather than 0. So a null context, an empty
        // key or a thrown delete can be told apart from a delete that matched nothing.
        int result = -1;
        if (ctx != null && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(gwCode) && !TextUtils.isEmpty(sysDataId)) {
            try {
                Uri contentUri = CmpPin.getUri(ctx);
                String where = "USER_ID = ? AND GATEWAY_CODE = ? AND SYSTEM_ID = ? ";
                String[] selectionArgs = new String[]{userId, gwCode, sysDataId};
                result = ctx.getContentResolver().delete(contentUri, where, selectionArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return result;
    }

    /**
     * The token argument is stored as the pin, with id 0L and the current time. The result is true
     * only when the provider returns a row URI.
     */
    public static boolean insertCmpPin(Context ctx, String userId, String gwCode, String sysDataId, String token) {
        boolean result = false;
        if (ctx != null && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(gwCode) && !TextUtils.isEmpty(sysDataId)
                && !TextUtils.isEmpty(token)) {
            try {
                CmpPin cmpPin = new CmpPin(0L, userId, gwCode, sysDataId, token, System.currentTimeMillis());
                Uri contentUri = CmpPin.getUri(ctx);
                Uri insertedTokenUri = ctx.getContentResolver().insert(contentUri, cmpPin.toContentValues());
                result = insertedTokenUri != null;
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }

}
