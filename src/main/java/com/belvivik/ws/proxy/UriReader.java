/*
 * Reads bytes sequentially from a file URI, a content URI or an in-memory array. It records the
 * total size when it opens the source and counts the bytes consumed. The size comes from
 * File.length for file URIs and from the "_size" column of the first query row for content URIs.
 * length and position together let callers track progress.
 */
package com.belvivik.ws.proxy;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.belvivik.logging.Log;
import com.belvivik.logging.ServiceLogger;
import com.belvivik.util.FileUtil;
import com.belvivik.ws.proxy.exception.UnsupportedUriException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class UriReader {
	private static ServiceLogger logger = Log.getLogger(UriReader.class);
	protected Uri uri = null;
	protected BufferedInputStream rStream = null;
	protected InputStream is = null;
	protected Object lock = new Object();
	private long size = 0;
	
	/**
	 * Bytes handed out so far; only read advances it.
	 */
	private long current = 0;
	
	protected Context context;
	
	public UriReader(Context ctx, Uri uri) throws FileNotFoundException {
		if (uri == null) {
			throw new IllegalArgumentException("Uri cannot be NULL");
		}
		this.uri = uri;
		String scheme = uri.getScheme();

		if (scheme.equals("file")) {
			String uriPath = uri.getPath();
			if (uriPath == null) {
				throw new UnsupportedUriException(uri);
			}
			File f = new File(uriPath);
			size = f.length();
			is = new FileInputStream(f);			
		} else if (scheme.equals("content")) {
			ContentResolver cr = ctx.getContentResolver();
			Cursor cur = cr.query(uri, null, null, null, null);
			// A null cursor makes close throw, and the empty catch swallows that, so a null cursor
			// and an empty result both end in UnsupportedUriException.
			if (cur == null || !cur.moveToFirst()) {
				try {
					cur.close();
				} catch (Exception e) {
				}
				throw new UnsupportedUriException(uri);
			}
			int sizeIndex = cur.getColumnIndex("_size");
			try {
				// The cursor is closed even if reading the size column fails.
				this.size = cur.getLong(sizeIndex);
			} finally {
				cur.close();
			}
			is = cr.openInputStream(uri);			
		} else {
			throw new UnsupportedUriException(uri);			
		}
		rStream = new BufferedInputStream(is); 		
	}
	
	public UriReader(byte[] data) {
		if (data == null || data.length <= 0)
			throw new IllegalArgumentException("Data cannot be NULL or empty");
		is = new ByteArrayInputStream(data);
		size = data.length;
		rStream = new BufferedInputStream(is); 		
	}
	
	@Override
	public String toString() {
		return uri != null ? uri.toString() : super.toString();
	}
	
	public long length() {
		synchronized (lock) {
			return this.size;
		}
	}
	
	public long position() {
		synchronized (lock) {
			return this.current;
		}
	}
	
	public int read(byte[] buffer, int count) throws IllegalAccessException, IOException {
		if (buffer == null || count <= 0) {
			throw new IllegalArgumentException("Buffer should not be null and count should be +ve");
		}
		synchronized (lock) {			
			// FileUtil.readXBytes gives the count that current grows by; -1 leaves current
			// unchanged.
			int read = FileUtil.readXBytes(rStream, buffer, count);
			if (read != -1) {
				this.current += read;
			}
			return read;
		}
	}
	
	public void close() throws IOException {
		synchronized (lock) {			
			try {
				rStream.close();
				logger.debug("Read stream for file : {} closed.", uri);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				rStream = null;
			}
		}
	}
	
}
