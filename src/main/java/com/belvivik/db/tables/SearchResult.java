/*
 * Maps one search hit, a folder or a document with its access rights, root folder and depth, to a
 * row of the SearchResult table and back. Entity metadata is kept as JSON. JSON alone does not
 * record which class it came from, so an IS_FOLDER flag is written beside it and read first to
 * pick the class to parse into. getUri builds the content URI from the calling app's package name.
 * onCreate and onUpgrade are the static schema hooks, and an upgrade drops and recreates the
 * table.
 */
package com.belvivik.db.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.belvivik.security.AccessRights;
import com.belvivik.util.JsonUtil;
import com.belvivik.ws.data.DocumentInfo;
import com.belvivik.ws.data.EntityInfo;
import com.belvivik.ws.data.FolderInfo;

public class SearchResult extends Model {
	public static final String CREATE_STATEMENT		= "create table if not exists SearchResult" + 
													" (_id integer primary key autoincrement, " + 
													"METADATA VARCHAR(256) not null, " +
													"ACCESS integer not null, " +
													"ROOT VARCHAR(256), " +
													"UNAME VARCHAR(256), " +
													"DEPTH integer not null, " +
													"IS_FOLDER integer not null);";
	public static final String TABLE_NAME			= "SearchResult";
	public static final String COL_METADATA			= "METADATA";
	public static final String COL_ACCESS			= "ACCESS";
	public static final String COL_ROOT				= "ROOT";
	public static final String COL_USERNAME			= "UNAME";
	public static final String COL_DEPTH			= "DEPTH";
	public static final String COL_IS_FOLDER		= "IS_FOLDER";
	private static final Uri URI					= Uri.parse("content://com.belvivik.sdk.BelvivikProvider/SearchResult");
	
	private EntityInfo mData;
	private AccessRights mAccess;
	private String mRootFolder;
	private int mDepth;
	private String mUserName;
	private boolean mIsFolder;
	
	public static Uri getUri(Context c) {
		StringBuilder ub = new StringBuilder();
		ub.append("content://");
		ub.append(c.getPackageName());
		ub.append("/SearchResult");
		return Uri.parse(ub.toString());
	}
	
	public SearchResult() {
		
	}
	
	public SearchResult(long id, EntityInfo meta, 
			AccessRights access, 
			String root, 
			int depth, 
			String uname) {
		super(id);
		
		mData = meta;
		mAccess = access;
		mRootFolder = root;
		mDepth = depth;
		mUserName = uname;
		// The folder flag comes from the runtime type rather than from a parameter. Any EntityInfo
		// that is not a FolderInfo is stored as a non-folder and will be parsed back as
		// DocumentInfo.
		mIsFolder = (meta instanceof FolderInfo);
	}
	
	/**
	 * Takes the raw rights integer, as held in the ACCESS column, and wraps it in AccessRights.
	 */
	public SearchResult(long id, EntityInfo meta, 
			int access, 
			String root, 
			int depth, 
			String uname) {
		this(id, meta, new AccessRights(access), root, depth, uname);
	}
	
	public int getDepth() {
		return mDepth;
	}
	
	public String getRoot() {
		return mRootFolder;
	}
	
	public EntityInfo getData() {
		return mData;
	}
	
	public AccessRights getAccess() {
		return mAccess;
	}
	
	@Override
	public ContentValues toContentValues() {
		ContentValues cv = super.toContentValues();
		cv.put(COL_METADATA, JsonUtil.toJsonString(mData));
		// Only the integer rights are persisted, so mAccess must be set. On read, the int
		// constructor rebuilds the AccessRights object from this value.
		cv.put(COL_ACCESS, mAccess.getRights());
		cv.put(COL_DEPTH, mDepth);
		cv.put(COL_ROOT, mRootFolder);
		cv.put(COL_USERNAME, mUserName);
		cv.put(COL_IS_FOLDER, mIsFolder ? 1 : 0);
		return cv;
	}
	
	public static SearchResult fromCursor(Cursor cursor) {
		SearchResult item = null;
		// Reads the current row only and does not move the cursor. A null, closed or exhausted
		// cursor gives null.
		if(cursor != null && !cursor.isClosed() && !cursor.isAfterLast()) {
			long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			String meta = cursor.getString(cursor.getColumnIndexOrThrow(COL_METADATA));
			// Only exactly 1 means folder. A 0 or any other value makes the metadata parse as
			// DocumentInfo.
			boolean isFolder = cursor.getInt(cursor.getColumnIndexOrThrow(COL_IS_FOLDER)) == 1;
			EntityInfo ometa = JsonUtil.forJsonString(meta, isFolder ? FolderInfo.class : DocumentInfo.class);
			int rights = cursor.getInt(cursor.getColumnIndexOrThrow(COL_ACCESS));
			int depth = cursor.getInt(cursor.getColumnIndexOrThrow(COL_DEPTH));
			String root = cursor.getString(cursor.getColumnIndexOrThrow(COL_ROOT));
			// The UNAME column is not read, so the returned result carries a null user name.
			item = new SearchResult(id, ometa, rights, root, depth, null);
		}
		return item;
	}
	
	/**
	 * Called on database creation
	 * @param database
	 */
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_STATEMENT);
	}
	
	/**
	 * Called on database upgrade
	 * @param db
	 * @param newVersion 
	 * @param oldVersion 
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		resetUpgrade(db, oldVersion, newVersion);
	}
	
	private static void resetUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(SearchResult.class.getName(),
			"Upgrading database from version " + oldVersion + " to "
			+ newVersion + ", which will destroy all old data");
		// Drops all saved results on any upgrade before recreating the empty table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}
}
