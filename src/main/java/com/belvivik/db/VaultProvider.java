/*
 * A second content provider that owns its own small SQLite file, with a license table, a per-user
 * root folder table and a recent documents table. The inner Helper creates and upgrades those
 * tables, and the nested Tables classes hold each table's name, columns, URI and DDL. The CRUD
 * methods map a URI to a table through the matcher, and for the per-user root folder path they
 * also build the selection or column value from the last path segment. Writes notify the request
 * URI, and query cursors listen on it.
 */
package com.belvivik.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.belvivik.db.tables.RecentDoc;

public class VaultProvider extends ContentProvider {

	/**
	 * External callers reach this provider through these URIs; Tables.RootFolder.URI and
	 * Tables.License.URI are built from this value.
	 */
	public static final String AUTHORITY = "com.belvivik.kryptos.VaultProvider";

	private static final String DB_FILE_NAME = "vault_provider.db";
	private static final int VERSION = 1;

	private static final int LICENSES = 1;

	private static final int RECENT_DOCS = 70;
	private static final int ROOT_FOLDERS = 10;
	private static final int ROOT_FOLDER_FOR_USER = 11;

	private static final String TAG = VaultProvider.class.getSimpleName();

	/**
	 * Unlike the provider with an authority-rewriting matcher, this one requires the URI authority
	 * to equal AUTHORITY exactly.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sUriMatcher.addURI(AUTHORITY, Tables.License.TABLE, LICENSES);
		sUriMatcher.addURI(AUTHORITY, "RecentDocs", RECENT_DOCS);
		sUriMatcher.addURI(AUTHORITY, Tables.RootFolder.TABLE, ROOT_FOLDERS);
		// Matches ROOT_FOLDER/<user>, the form that Tables.RootFolder.forUser produces, with the
		// user taken from the last path segment.
		sUriMatcher.addURI(AUTHORITY, Tables.RootFolder.TABLE + "/*", ROOT_FOLDER_FOR_USER);
	}

	/**
	 * Bound to vault_provider.db at VERSION; onCreate builds all three tables on first open, and
	 * onUpgrade runs only after VERSION is raised.
	 */
	private class Helper extends SQLiteOpenHelper {
		public Helper(Context context) {
			super(context, DB_FILE_NAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Tables.License.create(db);
			Tables.RootFolder.create(db);
			RecentDoc.onCreate(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Tables.License.upgrade(db, oldVersion, newVersion);
			Tables.RootFolder.upgrade(db, oldVersion, newVersion);
			RecentDoc.onUpgrade(db, oldVersion, newVersion);
		}
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		boolean ret = true;
		try {
			helper = new Helper(getContext());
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
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The readable database is opened before the URI is checked, so even an unmatched URI
		// opens the file first.
		SQLiteDatabase db = helper.getReadableDatabase();
		String table = null;

		switch (sUriMatcher.match(uri)) {
		case LICENSES:
			table = Tables.License.TABLE; break;
		case ROOT_FOLDERS:
			table = Tables.RootFolder.TABLE; break;
		case ROOT_FOLDER_FOR_USER:
			String user = uri.getLastPathSegment(); 
			table = Tables.RootFolder.TABLE; 
			// For the per-user path, any selection and arguments from the caller are replaced, so
			// only rows whose col_user equals the path segment come back.
			selection = Tables.RootFolder.COL_USER + " = ?";
			selectionArgs = new String[] { user }; break;
		case RECENT_DOCS:
			table = "RecentDocs";
			// The LAST DESC default applies only to a null sortOrder.
			sortOrder = sortOrder == null ? "LAST" + " DESC" : sortOrder;
			break;
		default:
			throw new IllegalArgumentException("Cannot match to a table : " + uri.toString());
		}

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(table);
		Cursor cur = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		if (cur != null) {
			cur.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cur;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = null;

		switch (sUriMatcher.match(uri)) {
		case LICENSES:
			table = Tables.License.TABLE; break;
		// The user from the path is written into the values and the case then falls through to
		// ROOT_FOLDERS to choose the table, so a col_user in the caller's values is overwritten.
		case ROOT_FOLDER_FOR_USER:
			String user = uri.getLastPathSegment(); 
			values.put(Tables.RootFolder.COL_USER, user);
		case ROOT_FOLDERS:
			table = Tables.RootFolder.TABLE; break;
		case RECENT_DOCS:
			table = "RecentDocs"; break;
		default:
			throw new IllegalArgumentException("Cannot match to a table : " + uri.toString());
		}

		// Letting the autoincrement key assign _ID; the new id is appended to the request URI to
		// give the returned URI, or null on failure.
		if (values.containsKey(BaseColumns._ID)) {
			values.remove(BaseColumns._ID);
		}

		SQLiteDatabase db = helper.getWritableDatabase();
		long id = db.insert(table, null, values);
		Uri newUri = (id == -1) ? null : Uri.withAppendedPath(uri, String.valueOf(id));
		notify(uri);
		if (newUri != null) {
			notify(newUri);
		}
		return newUri;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		if (values == null) {
			return 0;
		}
		String table = null;
		switch (sUriMatcher.match(uri)) {
		case LICENSES: table = Tables.License.TABLE; break;
		case ROOT_FOLDERS: table = Tables.RootFolder.TABLE; break;
		case RECENT_DOCS: table = "RecentDocs"; break;
		}

		SQLiteDatabase db = helper.getWritableDatabase();
		int num = 0;
		db.beginTransaction();
		for (ContentValues v : values) {
			// Unlike insert, a caller-supplied _ID is kept here, so duplicate ids make that row
			// fail and leave it out of the count.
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
		case LICENSES:
			table = Tables.License.TABLE; break;
		// Falls through to ROOT_FOLDERS after the caller's selection is replaced by a col_user
		// match, so ROOT_FOLDER/u1 deletes exactly the rows of user u1.
		case ROOT_FOLDER_FOR_USER:
			String user = uri.getLastPathSegment(); 
			selection = Tables.RootFolder.COL_USER + " = ?";
			selectionArgs = new String[] { user };
		case ROOT_FOLDERS:
			table = Tables.RootFolder.TABLE; break;
		case RECENT_DOCS: table = "RecentDocs"; break;
		default:
			throw new IllegalArgumentException("Cannot match to a table : " + uri.toString());
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		int del = db.delete(table, selection, selectionArgs);
		notify(uri);
		return del;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table;
		switch (sUriMatcher.match(uri)) {
		case LICENSES: table = Tables.License.TABLE; break;
		// Same fall-through as delete: the path's user replaces the caller's selection before the
		// RootFolder table is chosen.
		case ROOT_FOLDER_FOR_USER:
			String user = uri.getLastPathSegment(); 
			selection = Tables.RootFolder.COL_USER + " = ?";
			selectionArgs = new String[] { user };
		case ROOT_FOLDERS: table = Tables.RootFolder.TABLE; break;
		case RECENT_DOCS:  table = "RecentDocs"; break;
		default:
			throw new IllegalArgumentException("Cannot match to a table : " + uri.toString());
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		int del = db.update(table, values, selection, selectionArgs);
		notify(uri);
		return del;
	}

	/**
	 * Nested holders of each table's name, columns, content URI and DDL, which the provider and
	 * outside callers share so that names stay consistent.
	 */
	public static abstract class Tables {
		public static class RootFolder extends Tables {
			public static final String TABLE = "ROOT_FOLDER";
			public static final String COL_USER = "col_user";
			public static final String COL_ROOT_FOLDER = "col_folder";

			/**
			 * Its path equals TABLE, the same string the matcher registers, so this URI resolves
			 * to ROOT_FOLDERS.
			 */
			public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

			/**
			 * Appends the user as one path segment, giving the ROOT_FOLDER_FOR_USER form that the
			 * CRUD methods read back with getLastPathSegment.
			 */
			public static Uri forUser(String user) {
				return Uri.withAppendedPath(URI, user);
			}
			/**
			 * Builds an _ID autoincrement key plus two VARCHAR columns, and Helper.onCreate runs
			 * it on first open.
			 */
			public static void create(SQLiteDatabase db) {
				StringBuilder sb = new StringBuilder();
				sb.append("create table ").append(TABLE).append(" (")
						.append(BaseColumns._ID).append(" integer primary key autoincrement,")
						.append(COL_USER).append(" VARCHAR(256),")
						.append(COL_ROOT_FOLDER).append(" VARCHAR(256)")
						.append(");");
				db.execSQL(sb.toString());
			}
			/**
			 * Ignores both version numbers and simply drops and recreates the table, so every
			 * stored root folder is lost on upgrade.
			 */
			public static void upgrade(SQLiteDatabase db, int oldV, int newV) {
				db.execSQL("DROP TABLE IF EXISTS " + TABLE);
				create(db);
			}
		}
		public static class License extends Tables {
			/**
			 * The table name, rather than the class name, is what the matcher registers and what
			 * URI uses as its path.
			 */
			public static final String TABLE = "LICENSE_UPLOAD";

			public static final String COL_ITEM_ID = "col_item_id";
			public static final String COL_USER = "col_user";
			public static final String COL_CERT_ID = "col_cert_id";
			public static final String COL_LICENSE_BODY = "col_license";

			public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

			public static void create(SQLiteDatabase db) {
				StringBuilder sb = new StringBuilder();
				sb.append("create table ").append(TABLE).append(" (")
				.append(BaseColumns._ID).append(" integer primary key autoincrement,")
				.append(COL_ITEM_ID).append(" VARCHAR(256),")
				.append(COL_USER).append(" VARCHAR(256),")
				.append(COL_CERT_ID).append(" VARCHAR(256),")
				.append(COL_LICENSE_BODY).append(" VARCHAR(256)")
				.append(");");
				db.execSQL(sb.toString());
			}
			/**
			 * Same drop-and-recreate rule as RootFolder, so license rows do not survive a version
			 * change.
			 */
			public static void upgrade(SQLiteDatabase db, int oldV, int newV) {
				db.execSQL("DROP TABLE IF EXISTS " + TABLE);
				create(db);
			}
		}
	}
}
