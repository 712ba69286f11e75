// Stand-in for the Dropbox Android SDK v1 (not served by any registry): the API client, keeping the account's files in the folder dropbox-standin of the app's files dir.
package com.dropbox.client2;

import android.app.ActivityThread;
import android.net.Uri;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DropboxAPI<SESS_T extends Session> {

	public static class Account {
		public final String email;

		Account(String email) {
			this.email = email;
		}
	}

	public static class DropboxLink {
		public final String url;

		DropboxLink(String url) {
			this.url = url;
		}
	}

	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	public Account accountInfo() throws DropboxException {
		checkLinked();
		return new Account(((com.dropbox.client2.android.AndroidAuthSession) session).getAccountEmail());
	}

	/**
	 * Stores up to length bytes of the stream at path, replacing a file already there.
	 */
	public void putFile(String path, InputStream in, long length, String parentRev, ProgressListener listener)
			throws DropboxException {
		// parentRev is ignored and any existing file is overwritten; the SDK keeps that file
		// unless parentRev is its latest rev, storing the upload under a changed name.
		File file = file(path);
		file.getParentFile().mkdirs();
		long stored = 0;
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while (stored < length && (read = in.read(buffer, 0, (int) Math.min(buffer.length, length - stored))) != -1) {
					out.write(buffer, 0, read);
					stored += read;
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new DropboxException(e);
		}
		// One report, after the copy; the SDK reports during the upload.
		if (listener != null) {
			listener.onProgress(stored, length);
		}
	}

	public InputStream getFileStream(String path, String rev) throws DropboxException {
		try {
			// rev is ignored; the SDK reads that revision, or the latest for null.
			return new FileInputStream(existingFile(path));
		} catch (FileNotFoundException e) {
			throw new DropboxException(e);
		}
	}

	/**
	 * The link is the stored file's own address.
	 */
	public DropboxLink share(String path) throws DropboxException {
		return new DropboxLink(Uri.fromFile(existingFile(path)).toString());
	}

	private File existingFile(String path) throws DropboxException {
		File file = file(path);
		if (!file.exists()) {
			throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, path);
		}
		return file;
	}

	private void checkLinked() throws DropboxUnlinkedException {
		if (!session.isLinked()) {
			throw new DropboxUnlinkedException();
		}
	}

	private File file(String path) throws DropboxUnlinkedException {
		checkLinked();
		return new File(new File(ActivityThread.currentApplication().getFilesDir(), "dropbox-standin"), path);
	}
}
