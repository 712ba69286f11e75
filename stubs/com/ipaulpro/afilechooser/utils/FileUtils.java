// Stand-in for aFileChooser (not served by any registry): the file and Uri helpers of its FileUtils.
package com.ipaulpro.afilechooser.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.net.URISyntaxException;

public final class FileUtils {
	private FileUtils() {
	}

	/**
	 * The extension of the last name in the path, with its dot: ".jpg" for "/a/b.jpg", "" when the
	 * name has none, null for a null path.
	 */
	public static String getExtension(String path) {
		if (path == null) {
			return null;
		}
		int dot = path.lastIndexOf('.');
		return dot > path.lastIndexOf('/') ? path.substring(dot) : "";
	}

	public static Uri getUri(File file) {
		return file != null ? Uri.fromFile(file) : null;
	}

	public static File getFile(Uri uri) {
		String path = uri != null ? uri.getPath() : null;
		return path != null ? new File(path) : null;
	}

	/**
	 * The file path of a file Uri, or of a content Uri whose provider gives one; null otherwise.
	 */
	public static String getPath(Context context, Uri uri) throws URISyntaxException {
		if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		// Only the data column is queried, while aFileChooser's getPath also resolves document
		// Uris of the storage, downloads and media providers.
		if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getString(0);
				}
			} catch (IllegalArgumentException e) {
				// The provider has no such column.
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return null;
	}

	public static Intent createGetContentIntent() {
		return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
	}
}
