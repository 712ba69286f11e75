/*
 * A content provider exposes one SQLite table of stored files under a single authority. A URI
 * matcher routes insert, query, update and delete, and it accepts only the AppFile path. A helper
 * created in onCreate owns the database and passes schema creation and upgrades to AppFile. Each
 * write notifies observers of the request URI, and query cursors watch that URI. Deleting rows
 * first removes the files named in their PATH and PREVIEW columns.
 */
package com.belvivik.cloak.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class CloakProvider extends ContentProvider {

	public static final String PREFIX = "content://";
	public static final String AUTHORITY = "com.belvivik.cloak.CloakProvider";
	
	private static final UriMatcher sUriMatcher;

	private static final int FILES = 1;
	
	private static final String DATABASE_NAME = "cloak_database.db";
	private static final int DATABASE_VERSION = 6;
	
	private SQLiteOpenHelper helper;
	
	 static {
         sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
         // Only the bare AppFile path matches. A URI with an appended id gets NO_MATCH, so every
         // operation given one throws IllegalArgumentException.
         sUriMatcher.addURI(AUTHORITY, "AppFile", FILES);
	}
	
	@Override
	public boolean onCreate() {
		try {
			// Building the helper does not open the database. Open errors therefore surface at the
			// first getWritableDatabase call, not here.
			helper = new CloakDbHelper();
		} catch (SQLiteException ex) {
			Log.e(getClass().getSimpleName(), "Sqlite database creation error : " +ex);
			return false;
		}
		return true;
	}
	
	private void notify(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		
		String table;
		switch(sUriMatcher.match(uri)){
		case FILES:
			table = "AppFile";
			// Remove the stored files and previews before deleting their rows
			Cursor c = db.query(table, new String[] {"PATH","PREVIEW"}, selection, selectionArgs, null, null, null);
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						while (!c.isAfterLast()) {
							String path = c.getString(0);
							String preview = c.getString(1);
							
							File f = new File(path);
							// The result of File.delete is ignored, so a file that is already gone
							// does not stop its row from being deleted.
							f.delete();
							
							if (!TextUtils.isEmpty(preview)) {
								File f1 = new File(preview);
								f1.delete();
							}
							
							c.moveToNext();
						}
					}
				} catch (Throwable e) {
					if (c != null) {
						c.close();
					}
					// The cursor is closed before the error is rethrown, and the close after the
					// block is then skipped.
					throw e;
				}
			}
			if (c != null) {
				c.close();
			}
			
			int del = db.delete(table, selection, selectionArgs);
			
			this.notify(uri);
			
			return del;
		default :
			throw new IllegalArgumentException("Cannot match to a table : " +uri.toString());
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		
		Uri u = null;
		String table;
		long id;
		
		switch(sUriMatcher.match(uri)){
		case FILES:
			table = "AppFile";
			// Dropping _id lets SQLite assign the row id. For example, id 12 returns AppFile/12.
			if (values.containsKey("_id")) {
				values.remove("_id");
			}
			SQLiteDatabase db = helper.getWritableDatabase();
				
			id = db.insert(table, null, values);

			// db.insert returns -1 on failure. The method then returns null but still notifies the
			// base URI.
			if (id != -1){
				u = Uri.withAppendedPath(uri, String.valueOf(id));
			}
			
			this.notify(uri);
			
			if(u != null){
				this.notify(u);
			}

			return u;
		default :
			throw new IllegalArgumentException("Cannot match to a table : " +uri.toString());
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String table;
		
		String where = null;
		switch(sUriMatcher.match(uri)){
		case FILES:
			table = "AppFile";
			if (TextUtils.isEmpty(sortOrder)){
				// With no order given, rows come back newest first by CREATED.
				sortOrder = "CREATED DESC";
			}
			
			SQLiteDatabase db = helper.getWritableDatabase();
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables(table);
			if (!TextUtils.isEmpty(where)){
				qb.appendWhere(where);
			}

			Cursor cur = qb.query(db, projection, selection, selectionArgs, null, null,
					sortOrder);
			
			if (cur != null){
				// Cursors watch the URI that the write methods notify, so they are told to refresh
				// after any change.
				cur.setNotificationUri(this.getContext().getContentResolver(), uri);
			}

			return cur;
		default :
			throw new IllegalArgumentException("Cannot match to a table : " +uri.toString());
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		String table;
		
		switch(sUriMatcher.match(uri)){
		case FILES:
			table = "AppFile";
				
			SQLiteDatabase db = helper.getWritableDatabase();
				
			int del = db.update(table, values, selection, selectionArgs);

			this.notify(uri);
				
			return del;
		default :
			throw new IllegalArgumentException("Cannot match to a table : " +uri.toString());
		}
	}
	
	private class CloakDbHelper extends SQLiteOpenHelper {

		public CloakDbHelper() {
			// This uses the provider's context, which is only available once onCreate runs.
			// Raising DATABASE_VERSION triggers onUpgrade on existing databases.
			super(CloakProvider.this.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			AppFile.onCreate(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			AppFile.onUpgrade(db, oldVersion, newVersion);
		}
		
	}

}
