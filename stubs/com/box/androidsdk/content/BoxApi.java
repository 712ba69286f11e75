// Stand-in for the Box Android SDK (not served by any registry): the local store behind the file and folder requests, in the folder box-standin of the app's files dir.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxEntity;
import com.box.androidsdk.content.models.BoxError;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.models.BoxUser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * An item's id is its path in the store: the root folder is "0", and a child's id is its
 * parent's id, "/" and its name.
 */
abstract class BoxApi {
	private final BoxSession session;

	BoxApi(BoxSession session) {
		this.session = session;
	}

	File file(String id) {
		return new File(new File(session.getApplicationContext().getFilesDir(), "box-standin"), id);
	}

	/**
	 * The stored file or folder of the id; a missing one, or one of the other kind, is not found.
	 */
	File existing(String id, boolean folder) throws BoxException {
		File file = file(id);
		if ("0".equals(id)) {
			file.mkdirs();
		}
		if (!file.exists() || file.isDirectory() != folder) {
			throw new BoxException("not_found: " + id, 404, null);
		}
		return file;
	}

	/**
	 * The place for a new item in a folder; a name in use there is a conflict with that item.
	 */
	File newChild(String parentId, String name) throws BoxException {
		File file = new File(existing(parentId, true), name);
		if (file.exists()) {
			ArrayList<BoxEntity> conflicts = new ArrayList<BoxEntity>();
			conflicts.add(item(parentId + "/" + name));
			throw new BoxException("item_name_in_use: " + name, 409, new BoxError(conflicts));
		}
		return file;
	}

	BoxItem item(String id) {
		File file = file(id);
		BoxUser owner = session.getAuthInfo().getUser();
		Date modifiedAt = new Date(file.lastModified());
		if (file.isDirectory()) {
			return new BoxFolder(id, file.getName(), modifiedAt, owner);
		}
		return new BoxFile(id, file.getName(), file.length(), modifiedAt, owner);
	}

	static void copy(InputStream in, OutputStream out) throws BoxException {
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			throw new BoxException("copy failed", e);
		}
	}
}
