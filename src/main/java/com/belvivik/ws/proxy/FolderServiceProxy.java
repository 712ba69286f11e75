/*
 * Wraps the folder client's server calls for creating, deleting, counting, listing, looking up,
 * renaming, copying and moving folders, and keeps the local caches consistent with them. Folder
 * paths end with '/', so a parent is found by dropping that trailing slash and cutting after the
 * slash before it. Empty owner, path or id arguments set lastStatus to 100002 without calling the
 * server. After a change, the parent's cached listing is patched through fetchFromCache and
 * storeListing. When the folder's owner is not the current user, the current user's shared-to
 * rights cache is cleared.
 */
package com.belvivik.ws.proxy;

import android.content.Context;
import android.text.TextUtils;

import com.belvivik.data.Document;
import com.belvivik.util.JsonUtil;
import com.belvivik.ws.client.UserCredential;
import com.belvivik.ws.client.vault.FolderClient;
import com.belvivik.ws.criteria.FolderCriteria;
import com.belvivik.ws.data.EntityInfo;
import com.belvivik.ws.data.FolderInfo;
import com.belvivik.ws.data.FolderListing;

import java.util.List;

/**
 * Folder Service Proxy
 * 
 */
public class FolderServiceProxy extends DocumentFolderServiceProxy {
	public FolderServiceProxy(Context context) {
		super(context);
	}

	public FolderServiceProxy(ServiceProxyManager manager) {
		super(manager);
	}

	private FolderClient getClient() {
		return getClient(FolderClient.class);
	}

	/**
	 * Create new folder
	 * 
	 * @param owner
	 *            owner of the new folder
	 * @param path
	 *            path of the new folder
	 * @return FolderInfo
	 */
	public FolderInfo createNewFolder(String owner, String path) {
		FolderInfo info = null;
		// Either argument empty means no server call, a null result and status 100002.
		if (TextUtils.isEmpty(owner) || TextUtils.isEmpty(path)) {
			lastStatus = 100002;
			info = null;
		} else
			info = getClient().create(owner, path);

		return info;
	}

	/**
	 * Deletes a folder.
	 * 
	 * @param id
	 * @return
	 */
	public int deleteFolder(String id) {
		// Returns the proxy's last status after the remove, or 100002 for an empty id.
		if (TextUtils.isEmpty(id)) {
			lastStatus = 100002;
			return lastStatus;
		} else {
			getClient().remove(id, null, null);
			return getLastStatus();
		}
	}

	/**
	 * Deletes a folder.
	 * 
	 * @param owner
	 * @param path
	 * @return
	 */
	public int deleteFolder(String owner, String path) {
		if (TextUtils.isEmpty(owner) || TextUtils.isEmpty(path)) {
			lastStatus = 100002;
			return lastStatus;
		} else {
			getClient().remove(null, owner, path);
			return getLastStatus();
		}
	}

	public Long count(FolderCriteria criteria) {
		return getClient().getCount(criteria);
	}

	public List<FolderInfo> list(FolderCriteria criteria) {
		List<FolderInfo> folders = getClient().list(criteria);
		// criteria must be non-null whenever the server returns a list, because it is read for
		// each folder.
		if (folders != null)
			for (FolderInfo fi : folders) {
				// Path and owner are filled in from the criteria. With parent path "/a/" and name
				// "b", the path becomes "/a/b/". An explicit criteria path is applied second, so
				// it overrides that value.
				if (criteria.getParentPath() != null)
					fi.setPath(criteria.getParentPath() + fi.getName() + "/");
				if (criteria.getPath() != null)
					fi.setPath(criteria.getPath());
				if (criteria.getOwner() != null)
					fi.setOwner(criteria.getOwner());
			}

		return folders;
	}

	/**
	 * Gets folder info for a folder by path.
	 * 
	 * @param owner
	 *            owner of the folder.
	 * @param path
	 *            path of the folder.
	 * @return
	 */
	public FolderInfo getFolderInfo(String owner, String path) {
		// Looks in the cache first. On a hit, the status is set to 0 because no server call ran.
		// On a miss, the first folder the server returns is cached under the same key.
		String ckey = CacheKeys.getFolderInfoCacheKey(owner, path);

		// check cache
		FolderInfo fi = getCachedItem(ckey, FolderInfo.class, 0L);

		if (fi == null) {
			// if folder info is not cached, fetch from server
			FolderCriteria criteria = new FolderCriteria();
			criteria.setPath(path);
			criteria.setOwner(owner);

			List<FolderInfo> list = getClient().list(criteria);
			if (list == null || list.isEmpty())
				fi = null;
			else {

				fi = list.get(0);
				logger.debug("Retrieved root folder info: {}",
						JsonUtil.toJsonString(fi, true));

				// save it to cache
				putSmallStuffInCache(ckey, fi);
			}
		} else {
			setLastStatus(0);
		}

		return fi;
	}

	public void create(String owner, String path) {

		FolderInfo info = getClient().create(owner, path);
		if (info != null) {
			// "/a/b/" becomes "/a/b" and then "/a/". The path must be non-empty, or substring(0,
			// -1) throws.
			String parent = path.substring(0, path.length() - 1);
			parent = parent.substring(0, parent.lastIndexOf('/') + 1);

			// retrieve folder listing for the parent folder
			FolderListing fl = fetchFromCache(owner, parent);
			if (fl != null) {
				// Whether the folder is already listed depends on FolderInfo equality; this check
				// keeps a folder from being added twice.
				if (!fl.getFolders().contains(info)) {
					// add the folder name
					fl.addFolder(info);
					storeListing(owner, parent, fl);
				}
			}
		}
	}

	public void remove(String id, String owner, String path) {
		if (getClient().remove(id, owner, path)) {
			logger.debug("Deleted Folder : {}/{}", owner, path);

			String parent = path.substring(0, path.length() - 1);
			parent = parent.substring(0, parent.lastIndexOf('/') + 1);

			// retrieve folder listing for the parent folder
			FolderListing fl = fetchFromCache(owner, parent);
			if (fl != null) {
				// remove the folder
				EntityInfo info = null;
				// The removed folder is looked up by id across all entries of the parent listing.
				for (EntityInfo ei : fl.getAll()) {
					if (ei.getId().equals(id)) {
						info = ei;
						break;
					}
				}
				if (info != null) {
					fl.remove(info);
					storeListing(owner, parent, fl);
				}
			}

			// remove everything from documents cache
			Document doc = new Document();
			doc.setOwner(owner);
			doc.setPath(path);
			doc.setVersion(-1);
			String key = CacheKeys.getDocumentKey(doc);

			int j = deleteCacheItem(key, true);
			logger.debug("Deleted {} cache items below {}/{}", j, owner, path);

			// invalidate rights service cache
			UserCredential uc = getManager().getCredential();
			if (!owner.equals(uc.userName)) {
				RightsServiceProxy rsp = getManager()
						.getRightsServiceProxy();
				rsp.invalidateSharedToCache(uc.userName);
			}
		}
	}

	public void rename(String owner, String path, String newName) {
		FolderInfo info = null;
		String parent = path.substring(0, path.length() - 1);
		parent = parent.substring(0, parent.lastIndexOf('/') + 1);

		// For path "/a/b/" and newName "c", parent is "/a/" and newPath is "/a/c/".
		String newPath = parent + newName + "/";

		FolderInfo res = getClient().move(null, owner, path, owner, newPath,
				false);
		if (res != null && getLastStatus() == 0) {
			// delete path cache for old path
			String key = CacheKeys.getDocumentListInfoKey(owner, path);
			// The cached listing of the old path is deleted, since its contents now live under
			// newPath.
			deleteCacheItem(key, true);

			// update the folder entry in the parent folder listing.
			key = CacheKeys.getDocumentListInfoKey(owner, parent);
			FolderListing list = fetchFromCache(owner, parent);
			if (list != null) {
				for (FolderInfo i : list.getFolders())
					if (i.getOwner().equals(owner) && i.getPath().equals(path)) {
						info = i;
						break;
					}
				list.remove(info);
				list.addFolder(res);

				storeListing(owner, parent, list);
			}

			// invalidate rights service cache
			UserCredential uc = getManager().getCredential();
			// Only the shared-to cache is cleared here; the document proxy clears shared-from
			// instead when the user is the owner.
			if (!owner.equals(uc.userName)) {
				RightsServiceProxy rsp = getManager()
						.getRightsServiceProxy();
				rsp.invalidateSharedToCache(uc.userName);
			}
		}
	}

	private FolderInfo copyOrMove(boolean move, boolean overwrite,
			String folderId, String owner, String path, String dstOwner,
			String dstPath) {
		return move ? getClient().move(folderId, owner, path, dstOwner,
				dstPath, overwrite) : getClient().copy(folderId, owner, path,
				dstOwner, dstPath, overwrite);
	}

	public void copyMove(boolean move, boolean overwrite, String id,
			String srcOwner, String srcPath, String destOwner, String destPath) {
		// srcPath must end with '/'. For "/a/b/", folderName is first "/a/b", srcFolder is "/a/",
		// folderName then becomes "b", and with destPath "/c/" the target is "/c/b/".
		String folderName = srcPath.substring(0, srcPath.lastIndexOf('/'));
		String srcFolder = folderName.substring(0,
				folderName.lastIndexOf('/') + 1);
		folderName = folderName.substring(folderName.lastIndexOf('/') + 1);
		String dstPath = destPath + folderName + "/";

		FolderInfo info = copyOrMove(move, overwrite, id, srcOwner, srcPath,
				destOwner, dstPath);

		if (info != null && getLastStatus() == 0) {
			if (move) {
				// remove from src folder
				FolderListing listing = fetchFromCache(srcOwner, srcFolder);
				if (listing != null) {
					FolderInfo di = null;
					for (FolderInfo d : listing.getFolders())
						if (d.getId().equals(id)) {
							di = d;
							break;
						}
					if (di != null) {
						listing.remove(di);
						storeListing(srcOwner, srcFolder, listing);
					}
				}
			}

			// invalidate rights service cache
			UserCredential uc = getManager().getCredential();
			// The shared-to cache is cleared if either the source or the destination owner is
			// someone other than the current user.
			if (!srcOwner.equals(uc.userName)
					|| !destOwner.equals(uc.userName)) {
				RightsServiceProxy rsp = getManager()
						.getRightsServiceProxy();
				rsp.invalidateSharedToCache(uc.userName);
			}

			// add to new location
			FolderListing listing = fetchFromCache(destOwner, destPath);
			if (listing != null) {
				if (overwrite) {
					// first remove old guy if exists
					FolderInfo fi = null;
					// With no break, the last folder whose path ends in "/b/" (for name "b") is
					// the one removed before the new entry is added.
					for (FolderInfo f : listing.getFolders())
						if (f.getPath().endsWith("/" + folderName + "/"))
							fi = f;

					if (fi != null)
						listing.remove(fi);
				}

				listing.addFolder(info);
				storeListing(destOwner, destPath, listing);
			}
		}
	}
}
