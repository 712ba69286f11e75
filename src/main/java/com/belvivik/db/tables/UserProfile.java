/*
 * Holds one saved login profile and moves it between three forms. It becomes a row of the
 * UserProfile table through toContentValues and fromCursor, and a Parcel through writeToParcel and
 * the Parcel constructor that CREATOR uses. clone makes a field-by-field copy. Booleans become 1
 * or 0 in both the table and the parcel. The parcel layout is positional, so writeToParcel and the
 * Parcel constructor must handle the same fields in the same order. onUpgrade only re-runs the
 * create-if-missing statement, so existing profiles survive an upgrade.
 */
package com.belvivik.db.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class UserProfile extends Model implements Parcelable {
	public static final String CREATE_STATEMENT	= "create table if not exists UserProfile" + 
													" (_id integer primary key autoincrement, " +
													"USERNAME VARCHAR(256) not null, " +
													"DISPLAY_NAME VARCHAR(256), " +
													"PASSWORD VARCHAR(64), " +
													"REMEMBER_PASS TINYINT not null, " +
													"AUTOMATIC TINYINT not null, " +
													"USER_TYPE VARCHAR(50), " +
													"LAST_LOGIN integer);";
	public static final String TABLE_NAME		= "UserProfile";
	public static final String COL_USER_NAME 	= "USERNAME";
	public static final String COL_DISPLAY_NAME = "DISPLAY_NAME";
	public static final String COL_PASSWORD 	= "PASSWORD";
	public static final String COL_AUTOMATIC 	= "AUTOMATIC";
	public static final String COL_REMEMBER_PASSWORD = "REMEMBER_PASS";
	public static final String COL_USER_TYPE 	= "USER_TYPE";
	public static final String COL_LAST_LOGIN 	= "LAST_LOGIN";
	private static final Uri URI = Uri.parse("content://com.belvivik.sdk.BelvivikProvider/UserProfile");
	
	private String username;
	private String displayName;
	private String password;
	private boolean remember;
	private boolean isAutomatic;
	private String userType;
	/**
	 * Stays 0 for profiles built with the no-argument constructor until setLastLogin is called.
	 */
	private long lastLogin = 0;

	public UserProfile() {
		
	}
	
	public UserProfile(long _id, String username, String displayName, String password, boolean remember, boolean automatic, String userType, long lastLogin) {
		super(_id);
		this.username = username;
		this.displayName = displayName;
		this.password = password;
		this.remember = remember;
		this.isAutomatic = automatic;
		this.userType = userType;
		this.lastLogin = lastLogin;
	}
	
	@Override
	public UserProfile clone() {
		// Builds a new instance from the current field values. The String fields are shared
		// references, and Strings cannot be changed in place.
		UserProfile p = new UserProfile(getId(), username, displayName, password, remember, isAutomatic, userType, lastLogin);
		return p;
	}
	
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isRemember() {
		return remember;
	}

	public void setRemember(boolean remember) {
		this.remember = remember;
	}

	public boolean isAutomatic() {
		return isAutomatic;
	}

	public void setAutomatic(boolean isAutomatic) {
		this.isAutomatic = isAutomatic;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
	
	public long getLastLogin() {
		return lastLogin;
	}
	
	public void setLastLogin(long lastLogin) {
		this.lastLogin = lastLogin;
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel wrote them: id, remember, automatic,
	 * lastLogin, then one string array.
	 */
	public UserProfile(Parcel in) {
		super(in.readLong());
		remember = in.readInt() == 1 ? true : false;
		isAutomatic = in.readInt() == 1 ? true : false;
		lastLogin = in.readLong();
		// readStringArray fills an array of the given length. writeToParcel always writes four
		// strings, display name, user name, password and user type, in the order the indexes below
		// expect.
		String[] data = new String[4];
		in.readStringArray(data);
		displayName = data[0];
		username = data[1];
		password = data[2];
		userType = data[3];
	}
	
	public static UserProfile fromCursor(Cursor cursor) {
		UserProfile profile;
		// A null or exhausted cursor returns null. Otherwise the current row is read without
		// moving the cursor.
		if(cursor == null || cursor.isAfterLast())
			profile = null;
		else {
			long _id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			String username = cursor.getString(cursor.getColumnIndexOrThrow(COL_USER_NAME));
			String password = cursor.getString(cursor.getColumnIndexOrThrow(COL_PASSWORD));
			boolean remember;
			// Zero means false and any other value means true, the same rule the next line applies
			// to AUTOMATIC.
			if(cursor.getInt(cursor.getColumnIndexOrThrow(COL_REMEMBER_PASSWORD)) == 0)
				remember = false;
			else
				remember = true;
			boolean automatic = cursor.getInt(cursor.getColumnIndexOrThrow(COL_AUTOMATIC)) == 0 ? false : true;
			String displayName = cursor.getString(cursor.getColumnIndexOrThrow(COL_DISPLAY_NAME));
			String userType = cursor.getString(cursor.getColumnIndexOrThrow(COL_USER_TYPE));
			long lastLogin = cursor.getLong(cursor.getColumnIndexOrThrow(COL_LAST_LOGIN));
			profile = new UserProfile(_id, username, displayName, password, remember, automatic, userType, lastLogin);
		}
		return profile;
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = super.toContentValues();
		cv.put(COL_USER_NAME, username);
		cv.put(COL_DISPLAY_NAME, displayName);
		cv.put(COL_PASSWORD, password);
		// Flags are stored as 1 or 0 to fit the not-null TINYINT columns, and fromCursor treats
		// any non-zero value as true.
		cv.put(COL_REMEMBER_PASSWORD, remember ? 1 : 0);
		cv.put(COL_AUTOMATIC, isAutomatic ? 1 : 0);
		cv.put(COL_USER_TYPE, userType);
		cv.put(COL_LAST_LOGIN, lastLogin);
		return cv;
	}
	
	public static Uri getUri(Context c) {
		StringBuilder ub = new StringBuilder();
		ub.append("content://");
		ub.append(c.getPackageName());
		ub.append("/UserProfile");
		return Uri.parse(ub.toString());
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
		// The create statement uses if not exists, so an existing table and its rows are left
		// untouched and the table is only created when missing.
		onCreate(db);
	}
	
	private static void resetUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(Certificate.class.getName(),
			"Upgrading database from version " + oldVersion + " to "
			+ newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

	@Override
	public int describeContents() {
		// No special objects such as file descriptors are written, so no content flags are
		// reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the parcel format. Changing it without changing the Parcel constructor to
		// match garbles every profile read back.
		dest.writeLong(getId());
		dest.writeInt(remember ? 1 : 0);
		dest.writeInt(isAutomatic ? 1 : 0);
		dest.writeLong(lastLogin);
		dest.writeStringArray(new String[]{displayName, username, password, userType});
	}
	
	/**
	 * The framework looks up this static CREATOR to rebuild profiles from a Parcel through the
	 * Parcel constructor, and to allocate typed arrays of profiles.
	 */
	public static final Parcelable.Creator<UserProfile> CREATOR
		= new Parcelable.Creator<UserProfile>() {
		
		@Override
		public UserProfile createFromParcel(Parcel source) {
			return new UserProfile(source);
		}

		@Override
		public UserProfile[] newArray(int size) {
			return new UserProfile[size];
		}
		
	};
}
