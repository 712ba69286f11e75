// Stand-in for the Box Android SDK (not served by any registry): the file requests, on the local store.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxDownload;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Requests act on the local store when sent, not on the Box service: a new version overwrites the
 * file and a delete erases it from disk, whereas Box keeps earlier versions and trashes deleted
 * items.
 */
public class BoxApiFile extends BoxApi {

	public BoxApiFile(BoxSession session) {
		super(session);
	}

	public BoxRequest<BoxFile> getUploadRequest(final InputStream stream, final String name, final String parentId) {
		return new BoxRequest<BoxFile>() {
			@Override
			public BoxFile send() throws BoxException {
				return write(stream, newChild(parentId, name), parentId + "/" + name);
			}
		};
	}

	public BoxRequest<BoxFile> getUploadNewVersionRequest(final InputStream stream, final String id) {
		return new BoxRequest<BoxFile>() {
			@Override
			public BoxFile send() throws BoxException {
				return write(stream, existing(id, false), id);
			}
		};
	}

	public BoxRequest<BoxDownload> getDownloadRequest(final OutputStream stream, final String id) {
		return new BoxRequest<BoxDownload>() {
			@Override
			public BoxDownload send() throws BoxException {
				File file = existing(id, false);
				try {
					InputStream in = new FileInputStream(file);
					try {
						copy(in, stream);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					throw new BoxException("download failed: " + id, e);
				}
				return new BoxDownload("application/octet-stream", file.length());
			}
		};
	}

	public BoxRequest<Void> getDeleteRequest(final String id) {
		return new BoxRequest<Void>() {
			@Override
			public Void send() throws BoxException {
				existing(id, false).delete();
				return null;
			}
		};
	}

	private BoxFile write(InputStream stream, File file, String id) throws BoxException {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				copy(stream, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new BoxException("upload failed: " + id, e);
		}
		return (BoxFile) item(id);
	}
}
