/*
 * Collects unrelated helpers: finding a file path from a URI, checking the age of millisecond
 * timestamps against the current clock, reading the current time, and building SQL IN clauses.
 */
package com.belvivik.util;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class Utils {

	/**
	 * Development build switch: dev server, self-signed TLS, screenshots and logging. CheckConfig
	 * fails a release build while it is true.
	 */
	public static final boolean DEV_ENV = false;

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
	 */
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private Utils() {
	}

	/**
	 * The file path behind a file URI, or the MediaStore DATA column of a content URI. Null when
	 * the provider has no such column or no row.
	 */
	public static String getRealPathFromURI(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor != null) {
			try {
				int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (column != -1 && cursor.moveToFirst())
					path = cursor.getString(column);
			} finally {
				cursor.close();
			}
		}
		return path;
	}

	public static boolean moreThanADayOld(long timeMillis) {
		// The test is strictly greater, so a time exactly one day old gives false; a timestamp in
		// the future is never more than a day old.
		return System.currentTimeMillis() - timeMillis > DAY_MILLIS;
	}

	public static boolean withinTimespan(long timeMillis, long spanMillis) {
		// The test is inclusive: a time exactly spanMillis ago counts as within, and future times
		// always count.
		return System.currentTimeMillis() - timeMillis <= spanMillis;
	}

	public static Date getGMTTime() {
		// The Date is the current instant; the GMT zone affects only the Calendar's fields, not
		// the Date's millisecond value.
		return Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime();
	}

	/**
	 * Builds "column IN ('a','b')" with each value escaped as an SQL string literal. Null for no
	 * values.
	 */
	public static String constructInString(String column, Iterable<String> values) {
		if (values == null)
			return null;
		StringBuilder b = new StringBuilder();
		for (String value : values) {
			// The first value opens the clause and later ones add a comma: column id with values a
			// and o'k gives id IN ('a','o''k').
			b.append(b.length() == 0 ? column + " IN (" : ",").append(DatabaseUtils.sqlEscapeString(value));
		}
		return b.length() == 0 ? null : b.append(')').toString();
	}
}
