/*
 * Exposes the app's SQLite tables as a ContentProvider. A UriMatcher turns each URI path into a
 * code, and each of insert, bulkInsert, update, delete and query switches on that code to pick a
 * table name. Writes strip _ID and run on the database opened through helper. Writes then notify
 * the content resolver, and query cursors watch the same URI so observers re-query. Per-item cache
 * URIs become an _ID IN (...) clause through itemSelection. Sent and received message URIs get a
 * clause from DbMessageInfo. onCreate must have set helper before any other call.
 */
package com.belvivik.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.belvivik.db.tables.CacheItem;
import com.belvivik.db.tables.DbMessageInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BelvivikProvider extends ContentProvider {

	/**
	 * Every pattern is registered under this authority, and the matcher rewrites incoming URIs to
	 * it, so only the path decides the match.
	 */
	public static final String AUTHORITY = "com.belvivik.sdk.BelvivikProvider";
	public static final String PREFIX = "content://";

	/**
	 * Codes returned by sUriMatcher and switched on in every operation below. CACHE_ITEM,
	 * MESSAGES_SENT and MESSAGES_RECVD reuse the CacheItem and Messages tables.
	 */
	private static final int CERTIFICATE = 1;
	private static final int CONFIG_ITEM = 10;
	private static final int DOCUMENT_STATUS = 20;
	private static final int USER_PROFILE = 40;
	private static final int CACHE_ITEMS = 50;
	private static final int CACHE_ITEM = 51;
	private static final int PENDING_PIECES = 60;
	private static final int RECENT_CONTACTS = 75;
	private static final int SEARCH_RESULT = 80;

	private static final int MESSAGES = 90;
	private static final int MESSAGES_SENT = 91;
	private static final int MESSAGES_RECVD = 92;

	private static final int CMP_TOKEN = 100;
	private static final int CMP_PIN = 101;

	private static final String TAG = "BelvivikProvider";

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH) {
		@Override
		public int match(Uri incomingUri) {
			return super.match(incomingUri.buildUpon().authority(AUTHORITY).build());
		};
	};

	static {
		sUriMatcher.addURI(AUTHORITY, "Certificate", CERTIFICATE);
		sUriMatcher.addURI(AUTHORITY, "ConfigItem", CONFIG_ITEM);
		sUriMatcher.addURI(AUTHORITY, "DocumentStatus", DOCUMENT_STATUS);
		sUriMatcher.addURI(AUTHORITY, "UserProfile", USER_PROFILE);
		sUriMatcher.addURI(AUTHORITY, "CacheItem", CACHE_ITEMS);
		sUriMatcher.addURI(AUTHORITY, "PendingPieces", PENDING_PIECES);
		sUriMatcher.addURI(AUTHORITY, "RecentContacts", RECENT_CONTACTS);
		sUriMatcher.addURI(AUTHORITY, "SearchResult", SEARCH_RESULT);

		// messages & sent & received
		sUriMatcher.addURI(AUTHORITY, "Messages", MESSAGES);
		// The trailing * matches exactly one segment, which query reads back with
		// getLastPathSegment as the sender or recipient id.
		sUriMatcher.addURI(AUTHORITY, "Messages" + "/sent/*", MESSAGES_SENT);
		sUriMatcher.addURI(AUTHORITY, "Messages" + "/received/*", MESSAGES_RECVD);
		
		// filter cache by item id
		sUriMatcher.addURI(AUTHORITY, "CacheItem" + "/item/*", CACHE_ITEM);

		// cmp tokens/pins
		sUriMatcher.addURI(AUTHORITY, "CmpToken", CMP_TOKEN);
		sUriMatcher.addURI(AUTHORITY, "CmpPin", CMP_PIN);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		boolean ret = true;
		try {
			// If construction throws SQLiteException, onCreate reports false and helper stays
			// null.
			helper = new BelvivikDbHelper(getContext());
		} catch (SQLiteException ex) {
			Log.e(getClass().getSimpleName(), "Sqlite database creation error : " + ex);
			ret = false;
		}
		return ret;
	}

	private void notify(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}


    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // A null array returns 0 without opening the database or notifying.
        if (values == null) {
            return 0;
        }
        String table;
        // Only the plain table paths are accepted here; the item and sent/received paths fall to
        // the default case and throw.
        switch (sUriMatcher.match(uri)) {
		case CERTIFICATE: table = "Certificate"; break;
		case CONFIG_ITEM: table = "ConfigItem"; break;
		case DOCUMENT_STATUS: table = "DocumentStatus"; break;
		case USER_PROFILE: table = "UserProfile"; break;
		case CACHE_ITEMS: table = "CacheItem"; break;
		case PENDING_PIECES: table = "PendingPieces"; break;
		case RECENT_CONTACTS: table = "RecentContacts"; break;
		case SEARCH_RESULT: table = "SearchResult"; break;
		case MESSAGES: table = "Messages"; break;
		case CMP_TOKEN: table = "CmpToken"; break;
		case CMP_PIN: table = "CmpPin"; break;
		default: throw new IllegalArgumentException("Cannot match to a table : " + uri.toString());
	    }
	    SQLiteDatabase db = helper.getWritableDatabase();
	    int num = 0;
	    // All rows go into one transaction that is committed only when at least one insert
	    // succeeded. For example, with three values where one insert returns -1, num is 2 and the
	    // two good rows are committed.
	    db.beginTransaction();
	    for (ContentValues v : values) {
	    	// Dropping _ID lets SQLite assign fresh row ids; this changes the caller's
	    	// ContentValues objects.
	    	if (v.containsKey(BaseColumns._ID)) {
	    		v.remove(BaseColumns._ID);
	    	}
	        long id = db.insert(table, null, v);
	        Uri newUri = (id == -1) ? null : Uri.withAppendedPath(uri, String.valueOf(id));
	        if (newUri != null) {
	        	num++;
	        }
	    }
	    if (num > 0) {
	    	db.setTransactionSuccessful();
	    }
	    db.endTransaction();
	    // Observers are told only when something was inserted.
	    if (num > 0) {
	    	notify(uri);
	    }
	    Log.d(TAG, String.format("Table : %s , Inserted : %d", table, num));
        return num;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
	    String table;
	    switch (sUriMatcher.match(uri)) {
		case CERTIFICATE: table = "Certificate"; break;
		case CONFIG_ITEM: table = "ConfigItem"; break;
		case DOCUMENT_STATUS: table = "DocumentStatus"; break;
		case USER_PROFILE: table = "UserProfile"; break;
		// After rewriting selection and selectionArgs, this case falls through to CACHE_ITEMS so
		// the table is set to CacheItem.
		case CACHE_ITEM:
		    StringBuilder where = new StringBuilder();
		    selectionArgs = itemSelection(uri, selection, selectionArgs, where);
		    selection = where.toString();
		case CACHE_ITEMS: table = "CacheItem"; break;
		case PENDING_PIECES: table = "PendingPieces"; break;
		case RECENT_CONTACTS: table = "RecentContacts"; break;
		case SEARCH_RESULT: table = "SearchResult"; break;
		case MESSAGES: table = "Messages"; break;
		case CMP_TOKEN: table = "CmpToken"; break;
		case CMP_PIN: table = "CmpPin"; break;
		default: throw new IllegalArgumentException("Cannot match to a table : " + uri.toString());
	    }
	    SQLiteDatabase db = helper.getWritableDatabase();
	    int del = db.delete(table, selection, selectionArgs);
	    // Observers are notified even when no row was deleted.
	    notify(uri);
    	return del;
    }

    @Override
    public String getType(Uri uri) {
	    // No MIME type is reported for any URI.
	    return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table;
        switch (sUriMatcher.match(uri)) {
		case CERTIFICATE: table = "Certificate"; break;
		case CONFIG_ITEM: table = "ConfigItem"; break;
		case DOCUMENT_STATUS: table = "DocumentStatus"; break;
		case USER_PROFILE: table = "UserProfile"; break;
		// An item URI inserts an ordinary CacheItem row; its trailing segment is not used.
		case CACHE_ITEM:
		case CACHE_ITEMS: table = "CacheItem"; break;
		case PENDING_PIECES: table = "PendingPieces"; break;
		case RECENT_CONTACTS: table = "RecentContacts"; break;
		case SEARCH_RESULT: table = "SearchResult"; break;
		case MESSAGES: table = "Messages"; break;
		case CMP_TOKEN: table = "CmpToken"; break;
		case CMP_PIN: table = "CmpPin"; break;
		default: throw new IllegalArgumentException("Cannot match to a table : " + uri.toString());
	    }
    	
    	if (values.containsKey(BaseColumns._ID)) {
    		values.remove(BaseColumns._ID);
    	}
    	SQLiteDatabase db = helper.getWritableDatabase();
    	long id = db.insert(table, null, values);
    	// The new URI is the request URI plus the row id, e.g. .../ConfigItem plus id 7 gives
    	// .../ConfigItem/7. Both that URI and the request URI are notified; on a failed insert
    	// only the request URI is notified and null is returned.
    	Uri newUri = (id == -1) ? null : Uri.withAppendedPath(uri, String.valueOf(id));
    	notify(uri);
    	if (newUri != null) {
    		notify(newUri);
    	}
	    return newUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        StringBuilder whereBuilder = new StringBuilder();
    	switch (sUriMatcher.match(uri)) {
		case CERTIFICATE: table = "Certificate"; break;
		case CONFIG_ITEM: table = "ConfigItem"; break;
		case DOCUMENT_STATUS: table = "DocumentStatus"; break;
		case USER_PROFILE: table = "UserProfile"; break;
		case CACHE_ITEM:
		    selectionArgs = itemSelection(uri, selection, selectionArgs, whereBuilder);
		    selection = whereBuilder.toString();
		// The CacheItem default of TIME DESC applies only to a null sortOrder, so an empty string
		// is passed through. The Messages and Cmp cases test with isEmpty instead.
		case CACHE_ITEMS: table = "CacheItem"; sortOrder = sortOrder == null ? "TIME" + " DESC" : sortOrder; break;
		case PENDING_PIECES: table = "PendingPieces"; break;
		case RECENT_CONTACTS: table = "RecentContacts"; sortOrder = sortOrder == null ? "NAME" + " ASC" : sortOrder; break;
		case SEARCH_RESULT: table = "SearchResult"; break;
		case MESSAGES: table = "Messages"; sortOrder = TextUtils.isEmpty(sortOrder) ? "time" + " DESC" : sortOrder; break;
		case MESSAGES_SENT: 
		    String senderId = uri.getLastPathSegment();
		    table = "Messages";
		    sortOrder = TextUtils.isEmpty(sortOrder) ? "time" + " DESC" : sortOrder;
		    // The caller's selection is bracketed and ANDed with the sender clause, e.g. read=0
		    // becomes (read=0) AND followed by that clause. selectionArgs is left as given, so it
		    // must cover only placeholders in the caller's selection.
		    if (! TextUtils.isEmpty(selection)) whereBuilder.append("(").append(selection).append(") AND ");
		    whereBuilder.append(DbMessageInfo.getSentBySelection(senderId));
		    selection = whereBuilder.toString();
		    break;
		case MESSAGES_RECVD:
		    String receipId = uri.getLastPathSegment();
		    table = "Messages";
		    sortOrder = TextUtils.isEmpty(sortOrder) ? "time" + " DESC" : sortOrder;
		    if (! TextUtils.isEmpty(selection)) whereBuilder.append("(").append(selection).append(") AND ");
		    // Same composition as the sent case, using the recipient id taken from the last path
		    // segment.
		    whereBuilder.append(DbMessageInfo.getReceivedBySelection(receipId));
		    selection = whereBuilder.toString();
		    break;
		case CMP_TOKEN: table = "CmpToken"; sortOrder = TextUtils.isEmpty(sortOrder) ? "MODIFIED" + " DESC" : sortOrder; break;
		case CMP_PIN: table = "CmpPin"; sortOrder = TextUtils.isEmpty(sortOrder) ? "MODIFIED" + " DESC" : sortOrder; break;
		default: throw new IllegalArgumentException("Cannot match to a table : " + uri.toString());
	    }
    	SQLiteDatabase db = helper.getWritableDatabase();
    	SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    	qb.setTables(table);

	    Cursor cur = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	    if (cur != null) {
	    	// The cursor watches the request URI, so notify calls from the write methods on that
	    	// URI mark it as changed.
	    	cur.setNotificationUri(getContext().getContentResolver(), uri);
	    }
	    return cur;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
       String table;
       switch (sUriMatcher.match(uri)) {
		case CERTIFICATE: table = "Certificate"; break;
		case CONFIG_ITEM: table = "ConfigItem"; break;
		case DOCUMENT_STATUS: table = "DocumentStatus"; break;
		case USER_PROFILE: table = "UserProfile"; break;
		// Falls through to CACHE_ITEMS with the narrowed selection, as in delete.
		case CACHE_ITEM:
		    StringBuilder where = new StringBuilder();
		    selectionArgs = itemSelection(uri, selection, selectionArgs, where);
		    selection = where.toString();
		case CACHE_ITEMS: table = "CacheItem"; break;
		case PENDING_PIECES: table = "PendingPieces"; break;
		case RECENT_CONTACTS: table = "RecentContacts"; break;
		case SEARCH_RESULT: table = "SearchResult"; break;
		case MESSAGES: table = "Messages"; break;
		case CMP_TOKEN: table = "CmpToken"; break;
		case CMP_PIN: table = "CmpPin"; break;
		
		default: throw new IllegalArgumentException("Cannot match to a table : " + uri.toString());
	   }
	   SQLiteDatabase db = helper.getWritableDatabase();
	   int del = db.update(table, values, selection, selectionArgs);
	   // del holds the number of updated rows; observers are notified regardless of that count.
	   notify(uri);
       return del;
    }

    /**
     * The per-item address is CacheItem.getUri of the item's KEY: writes the selection, narrowed to
     * the rows with that KEY, into where and returns its arguments.
     */
    private String[] itemSelection(Uri uri, String selection, String[] selectionArgs, StringBuilder where) {
	    // Caller arguments come first because their placeholders precede the IN list in the built
	    // clause.
	    List<String> args = new ArrayList<String>();
	    if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
	    if (! TextUtils.isEmpty(selection)) where.append("(").append(selection).append(") AND ");
	    where.append(BaseColumns._ID).append(" IN (");
	    // Every CacheItem row is read, because the key-to-URI mapping is done by CacheItem.getUri
	    // in Java rather than in SQL. The cost therefore grows with the table size.
	    Cursor c = helper.getReadableDatabase().query("CacheItem", new String[] { BaseColumns._ID, "KEY" }, null, null, null, null, null);
	    String separator = "";
	    while (c.moveToNext()) {
	    	// Only the last path segments are compared. If no row matches, the clause ends as _id
	    	// IN (), which selects nothing, so the operation affects no rows.
	    	if (CacheItem.getUri(getContext(), c.getString(1)).getLastPathSegment().equals(uri.getLastPathSegment())) {
	    		where.append(separator).append("?");
	    		// Each matching row id becomes its own bound argument rather than being spliced
	    		// into the SQL text.
	    		args.add(c.getString(0));
	    		separator = ",";
	    	}
	    }
	    c.close();
	    where.append(")");
	    // For example, selection TIME>? with args [100] and matching rows 4 and 9 gives (TIME>?)
	    // AND _id IN (?,?) with args [100, 4, 9].
	    return args.toArray(new String[args.size()]);
    }

}
