/*
 * Maps one recently opened document item to a row of the RecentDocs table and back.
 * toContentValues flattens the document and item into JSON text plus plain columns. fromCursor
 * rebuilds an instance from the cursor's current row by parsing that JSON into the same classes,
 * so both methods must keep using matching column names and types. onCreate and onUpgrade are
 * static hooks for the database helper: creation runs the create statement, and any upgrade drops
 * the table and recreates it empty.
 */
package com.belvivik.db.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.belvivik.util.JsonUtil;
import com.belvivik.ws.data.DocumentInfo;
import com.belvivik.ws.data.DocumentItemInfo;

public class RecentDoc extends Model {
	public static final String CREATE_STATEMENT		= "create table if not exists RecentDocs " +
													"(_id integer primary key autoincrement, " + 
													"DOC VARCHAR(256) not null, " +
													"ITEM VARCHAR(256) not null, " +
													"ITEM_ID VARCHAR(256) not null, " +
													"UNAME VARCHAR(256) not null, " + 
													"EXPORT TINYINT not null, " + 
													"LAST integer);";
	public static final String TABLE_NAME			= "RecentDocs";
	public static final Uri URI						= Uri.parse("content://com.belvivik.kryptos.VaultProvider/RecentDocs");
	public static final String COL_DOC				= "DOC";
	public static final String COL_ITEM				= "ITEM";
	public static final String COL_ITEM_ID			= "ITEM_ID";
	public static final String COL_CAN_EXPORT		= "EXPORT";
	public static final String COL_LAST				= "LAST";
	public static final String COL_USERNAME			= "UNAME";
	
	private DocumentInfo mDoc;
	private DocumentItemInfo mItem;
	private String mItemId;
	private boolean mCanExport;
	private long mLastTime;
	private String mUserName;
	
	public RecentDoc() {
		
	}
	
	/**
	 * Takes the item id from item.getId() rather than from a parameter, so item must not be null
	 * and the ITEM_ID value written later always matches the item's own id.
	 */
	public RecentDoc(long id, DocumentInfo meta, DocumentItemInfo item, boolean canExport, long time, String uname) {
		super(id);
		mDoc = meta;
		mItem = item;
		mItemId = item.getId();
		mCanExport = canExport;
		mLastTime = time;
		mUserName = uname;
	}
	
	public DocumentInfo getDoc() {
		return mDoc;
	}
	
	public DocumentItemInfo getItem() {
		return mItem;
	}
	
	public void setItem(DocumentItemInfo item) {
		mItem = item;
	}
	
	public String getItemId() {
		return mItemId;
	}
	
	public boolean canExport() {
		return mCanExport;
	}
	
	public long getLastTime() {
		return mLastTime;
	}
	
	@Override
	public ContentValues toContentValues() {
		ContentValues cv = super.toContentValues();
		// DOC and ITEM hold JSON text, which fromCursor parses back into DocumentInfo and
		// DocumentItemInfo.
		cv.put(COL_DOC, JsonUtil.toJsonString(mDoc));
		cv.put(COL_ITEM, JsonUtil.toJsonString(mItem));
		cv.put(COL_ITEM_ID, mItemId);
		cv.put(COL_LAST, mLastTime);
		// The export flag is stored as 1 or 0 in the not-null TINYINT column.
		cv.put(COL_CAN_EXPORT, mCanExport ? 1 : 0);
		cv.put(COL_USERNAME, mUserName);
		return cv;
	}
	
	public static RecentDoc fromCursor(Cursor cursor) {
		RecentDoc doc = null;
		// Reads only the row the cursor is already on and never moves it. A null, closed or
		// exhausted cursor yields null, so callers position and iterate the cursor themselves.
		if(cursor != null && !cursor.isClosed() && !cursor.isAfterLast()) {
			long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			String meta = cursor.getString(cursor.getColumnIndexOrThrow(COL_DOC));
			String item = cursor.getString(cursor.getColumnIndexOrThrow(COL_ITEM));
			DocumentInfo ometa = JsonUtil.forJsonString(meta, DocumentInfo.class);
			DocumentItemInfo oitem = JsonUtil.forJsonString(item, DocumentItemInfo.class);
			// Any non-zero value counts as true, so a row with EXPORT 2 still reads back as
			// exportable.
			boolean inApp = cursor.getInt(cursor.getColumnIndexOrThrow(COL_CAN_EXPORT)) == 0 ? false : true;
			cursor.getString(cursor.getColumnIndexOrThrow(COL_ITEM_ID));
			long time = cursor.getLong(cursor.getColumnIndexOrThrow(COL_LAST));
			doc = new RecentDoc(id, ometa, oitem, inApp, time, cursor.getString(cursor.getColumnIndexOrThrow(COL_USERNAME)));
		}
		return doc;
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
		Log.w(RecentDoc.class.getName(),
			"Upgrading database from version " + oldVersion + " to "
			+ newVersion + ", which will destroy all old data");
		// Every upgrade discards all saved rows before recreating the table, whatever the old and
		// new versions are.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}
}
