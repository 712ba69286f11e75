/*
 * Holds one listed file as a row of the AppFile table and converts it both ways: toContentValues
 * turns it into column values for writing, fromCursor builds it back from a query row, and
 * onCreate and onUpgrade manage the table. A cloaked file gets its fields from its CloakFile
 * metadata and licenses, while the long constructor serves rows read back and plain files. equals
 * and hashCode compare every column except the row id, so a freshly built instance can be checked
 * against a stored one to see whether its row must be rewritten.
 */
package com.belvivik.cloak.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.belvivik.cloak.util.CloakFile;
import com.belvivik.db.tables.Model;
import com.belvivik.security.License;
import com.belvivik.util.JsonUtil;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Row model of the AppFile table of CloakProvider: one file in the app's folders, listed for the
 * user who owns the listing. The table is a cache that list_files rebuilds from the folders.
 */
public class AppFile extends Model {

	public static final String TABLE_NAME = "AppFile";
	public static final Uri URI = Uri.parse(CloakProvider.PREFIX + CloakProvider.AUTHORITY + "/" + TABLE_NAME);

	public static final String COL_PATH = "PATH";
	/**
	 * Stored as an INTEGER; toContentValues puts the boolean and fromCursor treats any nonzero
	 * value as true.
	 */
	public static final String COL_CLOAK = "IS_CLOAK";
	public static final String COL_ORIG_NAME = "ORIG_NAME";
	public static final String COL_USER = "USER";
	public static final String COL_OWNER = "OWNER";
	public static final String COL_CREATED = "CREATED";
	public static final String COL_SIZE = "SIZE";
	public static final String COL_PREVIEW = "PREVIEW";
	/** The recipients' usernames as a JSON array; null for a plain file. */
	public static final String COL_RECIPIENTS = "RECIPIENTS";

	/**
	 * Only PATH, IS_CLOAK and USER are not null, so a row can exist without a name, owner, time,
	 * size, preview or recipients.
	 */
	public static final String CREATE_STATEMENT =
			"create table if not exists " + TABLE_NAME + " (_id integer primary key autoincrement, "
					+ COL_PATH + " TEXT not null, "
					+ COL_CLOAK + " INTEGER not null, "
					+ COL_ORIG_NAME + " TEXT, "
					+ COL_USER + " VARCHAR(256) not null, "
					+ COL_OWNER + " VARCHAR(256), "
					+ COL_CREATED + " INTEGER, "
					+ COL_SIZE + " INTEGER, "
					+ COL_PREVIEW + " TEXT, "
					+ COL_RECIPIENTS + " TEXT);";

	private String path;
	private boolean cloakFile;
	private String originalName;
	private String user;
	private String owner;
	private long created;
	private long size;
	private String preview;
	private ArrayList<String> recipients;

	public AppFile(long id, String path, boolean isCloakFile, String originalName, String user, String owner,
			long created, long size, String preview, ArrayList<String> recipients) {
		super(id);
		this.path = path;
		this.cloakFile = isCloakFile;
		this.originalName = originalName;
		this.user = user;
		this.owner = owner;
		this.created = created;
		this.size = size;
		this.preview = preview;
		this.recipients = recipients;
	}

	/**
	 * A cloaked file: name, creator and creation time come from its metadata (the file's time when
	 * the metadata has none), the recipients from its licenses.
	 */
	public AppFile(String user, File file, CloakFile cloakFile) {
		// this(...) must come first, so the recipient list starts empty here and is filled by the
		// loop below; row id 0 marks a row not yet written, and the preview starts null.
		this(0L, file.getPath(), true, cloakFile.getMetadata().name, user, cloakFile.getMetadata().creator,
				cloakFile.getMetadata().created != null ? cloakFile.getMetadata().created : file.lastModified(),
				file.length(), null, new ArrayList<String>());
		// One username per license, in license order; a file licensed twice to the same user lists
		// that name twice.
		for (License license : cloakFile.getLicenses()) {
			recipients.add(license.getRecipientUsername());
		}
	}

	public String getPath() {
		return path;
	}

	public boolean isCloakFile() {
		return cloakFile;
	}

	public String getOriginalName() {
		return originalName;
	}

	public long getCreated() {
		return created;
	}

	public long getSize() {
		return size;
	}

	public String getPreview() {
		return preview;
	}

	public void setPreview(String preview) {
		this.preview = preview;
	}

	/**
	 * Returns the stored list itself, so changes made through it change this object and its
	 * equality.
	 */
	public ArrayList<String> getRecipients() {
		return recipients;
	}

	/**
	 * The columns without _id, so the values serve for an update as well as an insert.
	 */
	@Override
	public ContentValues toContentValues() {
		// The boolean goes in as a boolean value and the recipients as JSON text; fromCursor
		// reverses both.
		ContentValues cv = new ContentValues();
		cv.put(COL_PATH, path);
		cv.put(COL_CLOAK, cloakFile);
		cv.put(COL_ORIG_NAME, originalName);
		cv.put(COL_USER, user);
		cv.put(COL_OWNER, owner);
		cv.put(COL_CREATED, created);
		cv.put(COL_SIZE, size);
		cv.put(COL_PREVIEW, preview);
		cv.put(COL_RECIPIENTS, JsonUtil.toJsonString(recipients));
		return cv;
	}

	/**
	 * Reads the cursor's current row.
	 */
	public static AppFile fromCursor(Cursor c) {
		// getColumnIndexOrThrow throws if the cursor lacks any of these columns, so the query must
		// project all of them, _id included.
		return new AppFile(c.getLong(c.getColumnIndexOrThrow("_id")),
				c.getString(c.getColumnIndexOrThrow(COL_PATH)),
				c.getInt(c.getColumnIndexOrThrow(COL_CLOAK)) != 0,
				c.getString(c.getColumnIndexOrThrow(COL_ORIG_NAME)),
				c.getString(c.getColumnIndexOrThrow(COL_USER)),
				c.getString(c.getColumnIndexOrThrow(COL_OWNER)),
				c.getLong(c.getColumnIndexOrThrow(COL_CREATED)),
				c.getLong(c.getColumnIndexOrThrow(COL_SIZE)),
				c.getString(c.getColumnIndexOrThrow(COL_PREVIEW)),
				JsonUtil.forJsonString(c.getString(c.getColumnIndexOrThrow(COL_RECIPIENTS)),
						new TypeReference<ArrayList<String>>() {
						}));
	}

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_STATEMENT);
	}

	/**
	 * The table only caches what is in the folders, so an upgrade starts it afresh.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists " + TABLE_NAME);
		onCreate(db);
	}

	/**
	 * Equal when every column but the row id is: a file read again from disk equals its stored row
	 * unless something changed.
	 */
	@Override
	public boolean equals(Object o) {
		// Anything that is not an AppFile, null included, is unequal; an instance of a subclass
		// can be equal.
		if (!(o instanceof AppFile))
			return false;
		AppFile f = (AppFile) o;
		// Arrays.equals compares element by element with equals, so recipient lists match when
		// they hold the same names in the same order.
		return Arrays.equals(values(), f.values());
	}

	@Override
	public int hashCode() {
		// Built from the same array as equals, so equal files hash alike.
		return Arrays.hashCode(values());
	}

	private Object[] values() {
		// Primitive fields are boxed here; a new column must be added to this array to take part
		// in equals and hashCode.
		return new Object[] { path, cloakFile, originalName, user, owner, created, size, preview, recipients };
	}
}
