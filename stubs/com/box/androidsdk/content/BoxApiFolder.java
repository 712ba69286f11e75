// Stand-in for the Box Android SDK (not served by any registry): the folder requests, on the local store.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxListItems;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequest;

import java.io.File;

/**
 * Folder requests act on local store directories when sent, not on the Box service; a delete
 * erases the folder and any contents from disk, whereas Box moves them to its trash.
 */
public class BoxApiFolder extends BoxApi {

	public class DeleteFolder extends BoxRequest<Void> {
		private final String id;
		private boolean recursive;

		DeleteFolder(String id) {
			this.id = id;
		}

		public DeleteFolder setRecursive(boolean recursive) {
			this.recursive = recursive;
			return this;
		}

		@Override
		public Void send() throws BoxException {
			File folder = existing(id, true);
			if (!recursive && folder.list().length > 0) {
				throw new BoxException("folder_not_empty: " + id, 400, null);
			}
			delete(folder);
			return null;
		}
	}

	public BoxApiFolder(BoxSession session) {
		super(session);
	}

	public BoxRequest<BoxFolder> getCreateRequest(final String parentId, final String name) {
		return new BoxRequest<BoxFolder>() {
			@Override
			public BoxFolder send() throws BoxException {
				if (!newChild(parentId, name).mkdir()) {
					throw new BoxException("create failed: " + name, 500, null);
				}
				return (BoxFolder) item(parentId + "/" + name);
			}
		};
	}

	public BoxRequest<BoxListItems> getItemsRequest(final String id) {
		return new BoxRequest<BoxListItems>() {
			@Override
			public BoxListItems send() throws BoxException {
				BoxListItems items = new BoxListItems();
				for (String name : existing(id, true).list()) {
					items.add(item(id + "/" + name));
				}
				return items;
			}
		};
	}

	public DeleteFolder getDeleteRequest(String id) {
		return new DeleteFolder(id);
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
