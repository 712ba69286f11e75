/*
 * Wraps the document client's server calls (count, list, copy, move, remove, rename, description
 * update and create) and, after a call that succeeds, patches the cached listing of the affected
 * folder so later reads see the change. Cached listings are read with fetchFromCache and written
 * back with storeListing, both inherited, and a document's folder is its path up to and including
 * the last '/'. Rename, description update and the three-argument remove also clear one of the
 * current user's rights caches. Success is judged by a non-null result, the client's boolean, or a
 * last status of 0.
 */
package com.belvivik.ws.proxy;

import android.content.Context;

import com.belvivik.ws.client.UserCredential;
import com.belvivik.ws.client.vault.DocumentClient;
import com.belvivik.ws.criteria.DocumentCriteria;
import com.belvivik.ws.data.DocumentInfo;
import com.belvivik.ws.data.FolderListing;

import java.util.LinkedList;
import java.util.List;

/**
 * Document Service Proxy
 * 
 */

public class DocumentServiceProxy extends DocumentFolderServiceProxy {
	public DocumentServiceProxy(Context context) {
		super(context);
	}

	public DocumentServiceProxy(ServiceProxyManager manager) {
		super(manager);
	}

	private DocumentClient getClient() {
		return getClient(DocumentClient.class);
	}

	public Long count(DocumentCriteria criteria) {
		return getClient().getCount(criteria);
	}

	public List<DocumentInfo> list(DocumentCriteria criteria) {
		return getClient().list(criteria);
	}

	/**
	 * Short form that addresses the document only by id and the destination only by folder id;
	 * every owner, path and folder-name argument goes through as null.
	 */
	public DocumentInfo copyOrMove(boolean move, boolean overwrite,
			String docId, String dstFolderId) {
		return copyOrMove(move, overwrite, docId, null, null, dstFolderId, null,
				null, null);
	}

	public DocumentInfo copyOrMove(boolean move, boolean overwrite,
			String docId, String owner, String path, String dstFolderId,
			String dstOwner, String dstPath, String dstFolder) {

		// Both client calls take the destination owner and path before the destination folder id,
		// which is a different order from this method's parameters.
		return move ? getClient().move(docId, owner, path, dstOwner, dstPath,
				dstFolderId, dstFolder, overwrite) : getClient().copy(docId,
				owner, path, dstOwner, dstPath, dstFolderId, dstFolder,
				overwrite);
	}

	public boolean remove(String docId, String owner, String path,
			List<String> revisions) {
		// A null revisions list reaches the client as null, while a non-null list always becomes a
		// list of numbers, possibly empty: ["3", "x", "5"] becomes [3, 5].
		List<Integer> revs = null;
		if (revisions != null) {
			revs = new LinkedList<Integer>();
			// revisions that are not numbers are skipped
			for (String rev : revisions)
				try {
					revs.add(Integer.valueOf(rev));
				} catch (Exception e) {
				}
		}
		return getClient().remove(docId, owner, path, revs);
	}

	public void updateDocument(String documentId, String description) {
		getClient().updateDescription(documentId, description);
	}

	public void rename(String owner, String path, String newName) {
		// Parent folder is everything up to and including the last '/': "/a/b/doc.txt" gives
		// "/a/b/". A path with no '/' gives an empty parent.
		String parent = path.substring(0, path.lastIndexOf('/') + 1);
		// A rename is a move within the same owner and folder, without overwrite, with the
		// document addressed by owner and path rather than id.
		DocumentInfo info = copyOrMove(true, false, null, owner, path, null,
				owner, parent + newName, null);
		if (info != null) {
			// The cache is touched only when the parent listing is already cached; the old entry
			// is found by owner and path and replaced by the entry the server returned.
			FolderListing fl = fetchFromCache(owner, parent);
			if (fl != null && fl.getDocuments() != null) {
				DocumentInfo dd = null;
				for (DocumentInfo d : fl.getDocuments())
					if (d.getOwner().equals(owner) && d.getPath().equals(path)) {
						dd = d;
						break;
					}
				if (dd != null)
					fl.getDocuments().remove(dd);
				fl.addDocument(info);
				storeListing(owner, parent, fl);

				// invalidate rights service cache
				UserCredential uc = getManager().getCredential();
				RightsServiceProxy rsp = getManager()
						.getRightsServiceProxy();
				// If the current user is not the owner, the shared-to cache is cleared; if the
				// user owns the document, the shared-from cache is cleared.
				if (!owner.equals(uc.userName))
					rsp.invalidateSharedToCache(uc.userName);
				else
					rsp.invalidateSharedFromCache(uc.userName);
			}
		}
	}

	/**
	 * dstPath names a destination folder, and the source file name is appended to it. For srcPath
	 * "/a/b/x.doc" and dstPath "/c/", docName is "x.doc", srcFolder is "/a/b/" and the target path
	 * is "/c/x.doc".
	 */
	public void copyOrMove(boolean move, boolean overwrite, String docId,
			String srcOwner, String srcPath, String dstOwner, String dstPath) {
		String docName = srcPath.substring(
				srcPath.lastIndexOf('/') + 1, srcPath.length());
		String srcFolder = srcPath.substring(0,
				srcPath.lastIndexOf('/') + 1);
		DocumentInfo info = copyOrMove(move, overwrite, docId, srcOwner,
				srcPath, null, dstOwner, dstPath + docName, null);
		// Cache updates run only when the server returned a document and the last status is 0.
		if (info != null && getLastStatus() == 0) {
			if (move) {
				// remove from src folder
				FolderListing listing = fetchFromCache(srcOwner, srcFolder);
				if (listing != null) {
					DocumentInfo di = null;
					// The source entry is matched by id here, not by path as in rename.
					for (DocumentInfo d : listing.getDocuments())
						if (d.getId().equals(docId)) {
							di = d;
							break;
						}
					if (di != null) {
						listing.remove(di);
						storeListing(srcOwner, srcFolder, listing);
					}
				}
			}

			// add to new location
			FolderListing listing = fetchFromCache(dstOwner, dstPath);
			// The destination listing is cached under the folder path, not under the full target
			// path.
			if (listing != null) {
				if (overwrite) {
					// first remove old guy if he exists
					DocumentInfo di = null;
					// With no break, the last entry whose path ends in "/" + docName is the one
					// removed, so the overwritten file is not listed twice.
					for (DocumentInfo d : listing.getDocuments())
						if (d.getPath().endsWith("/" + docName))
							di = d;

					if (di != null)
						listing.remove(di);
				}

				listing.addDocument(info);
				storeListing(dstOwner, dstPath, listing);
			}
		}
	}

	public void updateDocument(String docId, String owner, String path,
			String description) {
		getClient().updateDescription(docId, description);
		// The cached entry's description is changed only after the server call reports status 0.
		// The listing is written back even when no entry matched.
		if (getLastStatus() == 0) {
			String parent = path.substring(0, path.lastIndexOf('/') + 1);
			FolderListing fl = fetchFromCache(owner, parent);
			if (fl != null && fl.getDocuments() != null) {
				DocumentInfo dd = null;
				for (DocumentInfo d : fl.getDocuments())
					if (d.getOwner().equals(owner) && d.getPath().equals(path)) {
						dd = d;
						break;
					}
				if (dd != null)
					dd.setDescription(description);

				storeListing(owner, parent, fl);

				// invalidate rights service cache
				UserCredential uc = getManager().getCredential();
				RightsServiceProxy rsp = getManager()
						.getRightsServiceProxy();
				if (!owner.equals(uc.userName))
					rsp.invalidateSharedToCache(uc.userName);
				else
					rsp.invalidateSharedFromCache(uc.userName);
			}
		}
	}

	public void remove(String docId, String owner, String path) {
		// Passing null revisions removes the document as a whole; the cache is updated only when
		// the client returns true.
		if (getClient().remove(docId, owner, path, null)) {
			// succeeded

			String parent = path.substring(0, path.lastIndexOf('/') + 1);
			FolderListing fl = fetchFromCache(owner, parent);
			if (fl != null && fl.getDocuments() != null) {
				DocumentInfo dd = null;
				for (DocumentInfo d : fl.getDocuments())
					if (d.getOwner().equals(owner) && d.getPath().equals(path)) {
						dd = d;
						break;
					}
				if (dd != null)
					fl.remove(dd);

				storeListing(owner, parent, fl);

				// invalidate rights service cache
				UserCredential uc = getManager().getCredential();
				RightsServiceProxy rsp = getManager()
						.getRightsServiceProxy();
				if (!owner.equals(uc.userName))
					rsp.invalidateSharedToCache(uc.userName);
				else
					rsp.invalidateSharedFromCache(uc.userName);
			}
		}
	}

	public DocumentInfo create(String owner, String path) {
		DocumentInfo di = getClient().create(owner, path);

		// Status is read from the client itself here, unlike the other methods, which use the
		// proxy's getLastStatus().
		if (di != null && getClient().getLastStatus() == 0) {
			// must set these attributes
			di.setOwner(owner);
			di.setPath(path);

			// update caches
			String parent = path.substring(0, path.lastIndexOf('/') + 1);
			FolderListing fl = fetchFromCache(owner, parent);
			if (fl != null) {
				// remove old guy if exists
				if (fl.getDocuments() != null) {
					DocumentInfo dd = null;
					// An entry with the same id is dropped before the new one is added, so
					// creating over an existing document does not leave a duplicate in the
					// listing.
					for (DocumentInfo d : fl.getDocuments())
						if (d.getId().equals(di.getId())) {
							dd = d;
							break;
						}
					if (dd != null)
						fl.remove(dd);
				}

				// add new guy
				fl.addDocument(di);
				storeListing(owner, parent, fl);
			}
		}
		return di;
	}
}
