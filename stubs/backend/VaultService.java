// Stand-in for the maker's backend server (can't be had): FolderService, DocumentService and DocumentItemService (the vault's folders, documents and their encrypted items).
package backend;

import static backend.BackendStandIn.fields;
import static backend.BackendStandIn.jsonMap;
import static backend.BackendStandIn.page;
import static backend.BackendStandIn.result;

import com.belvivik.util.JsonUtil;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Every user has a root folder "/". Folder paths end with "/", a document's path is its folder's
 * path and its name. Owners name as usernames come in and go out as ids, with a users map. The
 * owner may do anything; others reach a folder or document through the rights the owner approved
 * on it or on a folder above it (RightsService).
 */
final class VaultService {

	private final State st;
	/** Pending large uploads: token to the item being filled. */
	private final Map<String, Map<String, Object>> uploads = new LinkedHashMap<>();

	VaultService(BackendStandIn b) {
		st = b.state;
		b.route("GET", "/folder", "FolderService.READ", this::listFolders, "criteria");
		b.route("PUT", "/folder", "FolderService.CREATE", this::createFolder, "owner", "path");
		b.route("POST", "/folder/copy", "FolderService.UPDATE.COPY", c -> copyMoveFolder(c, false), "folderId", "owner",
				"path", "dstOwner", "dstPath", "overwrite");
		b.route("POST", "/folder/move", "FolderService.UPDATE.MOVE", c -> copyMoveFolder(c, true), "folderId", "owner",
				"path", "dstOwner", "dstPath", "overwrite");
		b.route("DELETE", "/folder", "FolderService.DELETE", this::removeFolder, "folderId", "owner", "path");
		b.route("GET", "/document", "DocumentService.READ", this::listDocuments, "criteria");
		b.route("PUT", "/document", "DocumentService.CREATE", this::createDocument, "owner", "path");
		b.route("POST", "/document", "DocumentService.UPDATE", this::describeDocument, "documentId", "description");
		b.route("POST", "/document/copy", "DocumentService.UPDATE.COPY", c -> copyMoveDocument(c, false), "documentId",
				"owner", "path", "dstOwner", "dstPath", "dstFolderId", "dstFolderPath", "overwrite");
		b.route("POST", "/document/move", "DocumentService.UPDATE.MOVE", c -> copyMoveDocument(c, true), "documentId",
				"owner", "path", "dstOwner", "dstPath", "dstFolderId", "dstFolderPath", "overwrite");
		b.route("DELETE", "/document", "DocumentService.DELETE", this::removeDocument, "documentId", "owner", "path",
				"revisions");
		b.route("GET", "/item", "DocumentItemService.READ", this::listItems, "criteria");
		b.route("PUT", "/item", "DocumentItemService.CREATE", this::upload, "documentId", "revision", "type",
				"extension", "created", "modified", "description", "data");
		b.route("POST", "/item/{itemId}", "DocumentItemService.UPDATE", this::updateItem, "itemId", "status",
				"description");
		b.route("DELETE", "/item/{itemId}", "DocumentItemService.DELETE", this::removeItem, "itemId");
		b.route("PUT", "/item/init", "DocumentItemService.CREATE.INIT", this::initUpload, "documentId", "size",
				"revision", "type", "extension", "created", "modified", "description");
		b.route("POST", "/item/upload/{token}", "DocumentItemService.UPDATE.UPLOAD", this::tokenUpload, "token",
				"offset", "data");
		b.route("POST", "/item/commit/{token}", "DocumentItemService.UPDATE.COMMIT", this::commitUpload, "token");
		b.route("DELETE", "/item/upload/{token}", "DocumentItemService.DELETE.UPLOAD", this::cancelUpload, "token");
		b.route("GET", "/item/download/{itemId}", "DocumentItemService.READ.DOWNLOAD", this::download, "itemId",
				"offset", "length");
	}

	/**
	 * The rights a user has on a folder or document: all for its owner, else those of the approved
	 * requests for the user on it or on a folder above it.
	 */
	static int access(State st, State.User u, String type, String id) {
		Map<String, Object> r = "DOCUMENT".equals(type) ? st.documents.get(id) : st.folders.get(id);
		if (r == null) {
			return 0;
		}
		if (u.id.equals(r.get("ownerId"))) {
			return 0xFFFF;
		}
		int rights = 0;
		for (Map<String, Object> q : st.rightsRequests.values()) {
			if ("APPROVED".equals(q.get("status")) && "USER".equals(q.get("targetType")) && u.id.equals(q.get("targetId"))
					&& type.equals(q.get("resourceType")) && id.equals(q.get("resourceId"))) {
				rights |= (Integer) q.get("rights");
			}
		}
		String parent = (String) r.get("DOCUMENT".equals(type) ? "folderId" : "parent");
		return parent == null ? rights : rights | access(st, u, "FOLDER", parent);
	}

	/** The user named, or the signed-in user for none. */
	private State.User owner(BackendStandIn.Call c, String name) {
		return name == null ? c.user() : st.user(name);
	}

	/** The folder of the owner at the path ("/" is made on first use). */
	private Map<String, Object> folderAt(State.User owner, String path) {
		if (owner == null || path == null) {
			return null;
		}
		path = path.endsWith("/") ? path : path + "/";
		for (Map<String, Object> f : st.folders.values()) {
			if (owner.id.equals(f.get("ownerId")) && path.equals(f.get("path"))) {
				return f;
			}
		}
		return "/".equals(path) ? newFolder(owner, null, "/", "") : null;
	}

	private Map<String, Object> newFolder(State.User owner, String parent, String path, String name) {
		long now = st.now();
		Map<String, Object> f = fields("id", UUID.randomUUID().toString(), "name", name, "path", path, "ownerId",
				owner.id, "parent", parent, "creation", now, "lastModified", now);
		st.folders.put((String) f.get("id"), f);
		return f;
	}

	private Map<String, Object> documentAt(State.User owner, String path) {
		for (Map<String, Object> d : st.documents.values()) {
			if (owner != null && owner.id.equals(d.get("ownerId")) && d.get("path").equals(path)) {
				return d;
			}
		}
		return null;
	}

	private Map<String, Object> source(Map<String, Map<String, Object>> all, BackendStandIn.Call c, String idName) {
		return c.get(idName) != null ? all.get(c.get(idName))
				: all == st.folders ? folderAt(owner(c, c.get("owner")), c.get("path")) : documentAt(owner(c, c.get("owner")), c.get("path"));
	}

	private Map<String, Object> users(List<Map<String, Object>> entries, String idField) {
		Map<String, Object> users = new LinkedHashMap<>();
		for (Map<String, Object> e : entries) {
			State.User u = st.userByNameOrId((String) e.get(idField));
			if (u != null) {
				users.put(u.id, fields("id", u.id, "username", u.username));
			}
		}
		return users;
	}

	private static boolean matches(Map<String, Object> criteria, String name, Object value) {
		return criteria.get(name) == null || criteria.get(name).equals(value);
	}

	/** By id, parent, or owner and path; with none of these, the signed-in user's folders. */
	private Map<String, Object> listFolders(BackendStandIn.Call c) {
		Map<String, Object> criteria = jsonMap(c.get("criteria"));
		if (criteria == null) {
			return result(1005);
		}
		State.User owner = criteria.get("owner") != null ? st.user((String) criteria.get("owner"))
				: criteria.get("id") == null && criteria.get("parent") == null ? c.user() : null;
		if (criteria.get("path") != null) {
			folderAt(owner, (String) criteria.get("path"));
		}
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> f : st.folders.values()) {
			if (matches(criteria, "id", f.get("id")) && matches(criteria, "parent", f.get("parent"))
					&& matches(criteria, "path", f.get("path")) && (owner == null || owner.id.equals(f.get("ownerId")))
					&& (access(st, c.user(), "FOLDER", (String) f.get("id")) & 1) != 0) {
				found.add(f);
			}
		}
		List<Map<String, Object>> list = page(found, criteria);
		return result(0, "list", list, "users", users(list, "ownerId"), "total", (long) found.size());
	}

	private Map<String, Object> createFolder(BackendStandIn.Call c) {
		State.User owner = owner(c, c.get("owner"));
		String path = c.get("path").endsWith("/") ? c.get("path") : c.get("path") + "/";
		String name = path.substring(0, path.length() - 1);
		name = name.substring(name.lastIndexOf('/') + 1);
		Map<String, Object> parent = folderAt(owner, path.substring(0, path.length() - name.length() - 1));
		if (parent == null) {
			return result(3026);
		}
		if ((access(st, c.user(), "FOLDER", (String) parent.get("id")) & 2) == 0) {
			return result(1010);
		}
		if (folderAt(owner, path) != null) {
			return result(3013);
		}
		return result(0, "info", newFolder(owner, (String) parent.get("id"), path, name));
	}

	/** Moves or copies the folder with all below it to dstPath (the folder's own new path). */
	private Map<String, Object> copyMoveFolder(BackendStandIn.Call c, boolean move) {
		Map<String, Object> f = source(st.folders, c, "folderId");
		State.User dstOwner = owner(c, c.get("dstOwner"));
		String dstPath = c.get("dstPath").endsWith("/") ? c.get("dstPath") : c.get("dstPath") + "/";
		String name = dstPath.substring(0, dstPath.length() - 1);
		name = name.substring(name.lastIndexOf('/') + 1);
		Map<String, Object> parent = folderAt(dstOwner, dstPath.substring(0, dstPath.length() - name.length() - 1));
		if (f == null || parent == null) {
			return result(3026);
		}
		if ((access(st, c.user(), "FOLDER", (String) f.get("id")) & (move ? 0x20 : 1)) == 0
				|| (access(st, c.user(), "FOLDER", (String) parent.get("id")) & 2) == 0) {
			return result(1010);
		}
		Map<String, Object> old = folderAt(dstOwner, dstPath);
		if (old != null && !"true".equals(c.get("overwrite"))) {
			return result(3022);
		}
		if (old != null) {
			remove(old);
		}
		String from = (String) f.get("path");
		Object fromOwner = f.get("ownerId");
		Map<String, Object> dst = move ? f : newFolder(dstOwner, null, dstPath, name);
		dst.putAll(fields("path", dstPath, "name", name, "ownerId", dstOwner.id, "parent", parent.get("id"),
				"lastModified", st.now()));
		for (Map<String, Object> sub : new ArrayList<>(st.folders.values())) {
			String p = (String) sub.get("path");
			if (sub != f && sub != dst && fromOwner.equals(sub.get("ownerId")) && p.startsWith(from)) {
				String to = dstPath + p.substring(from.length());
				Map<String, Object> parentTo = folderAt(dstOwner, to.substring(0, to.length() - ((String) sub.get("name")).length() - 1));
				(move ? sub : newFolder(dstOwner, null, to, (String) sub.get("name")))
						.putAll(fields("path", to, "ownerId", dstOwner.id, "parent", parentTo.get("id")));
			}
		}
		for (Map<String, Object> d : new ArrayList<>(st.documents.values())) {
			String p = (String) d.get("path");
			if (fromOwner.equals(d.get("ownerId")) && p.startsWith(from)) {
				String to = dstPath + p.substring(from.length());
				(move ? d : copyDocument(d)).putAll(fields("path", to, "ownerId", dstOwner.id,
						"folderId", folderAt(dstOwner, to.substring(0, to.lastIndexOf('/') + 1)).get("id")));
			}
		}
		return result(0, "info", dst);
	}

	private Map<String, Object> removeFolder(BackendStandIn.Call c) {
		Map<String, Object> f = source(st.folders, c, "folderId");
		if (f == null) {
			return result(3026);
		}
		if ((access(st, c.user(), "FOLDER", (String) f.get("id")) & 0x20) == 0 || f.get("parent") == null) {
			return result(1010);
		}
		remove(f);
		return result(0);
	}

	/** Drops the folder with everything below it. */
	private void remove(Map<String, Object> f) {
		String from = (String) f.get("path");
		st.folders.values().removeIf(s -> s.get("ownerId").equals(f.get("ownerId")) && ((String) s.get("path")).startsWith(from));
		for (Map<String, Object> d : new ArrayList<>(st.documents.values())) {
			if (d.get("ownerId").equals(f.get("ownerId")) && ((String) d.get("path")).startsWith(from)) {
				removeDocument(d, null);
			}
		}
	}

	/** By id, folder, or owner and path; the documents come with their items, folders and owners. */
	private Map<String, Object> listDocuments(BackendStandIn.Call c) {
		Map<String, Object> criteria = jsonMap(c.get("criteria"));
		if (criteria == null) {
			return result(1005);
		}
		State.User owner = criteria.get("owner") == null ? null : st.user((String) criteria.get("owner"));
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> d : st.documents.values()) {
			if (matches(criteria, "id", d.get("id")) && matches(criteria, "folderId", d.get("folderId"))
					&& matches(criteria, "path", d.get("path")) && (owner == null || owner.id.equals(d.get("ownerId")))
					&& (access(st, c.user(), "DOCUMENT", (String) d.get("id")) & 1) != 0) {
				found.add(d);
			}
		}
		List<Map<String, Object>> list = page(found, criteria);
		List<Map<String, Object>> items = new ArrayList<>();
		Map<String, Object> folders = new LinkedHashMap<>();
		for (Map<String, Object> d : list) {
			items.addAll(itemsOf(d));
			folders.put((String) d.get("folderId"), st.folders.get(d.get("folderId")));
		}
		return result(0, "list", list, "items", items, "folders", folders, "users", users(list, "ownerId"), "total",
				(long) found.size());
	}

	private List<Map<String, Object>> itemsOf(Map<String, Object> d) {
		List<Map<String, Object>> items = new ArrayList<>();
		for (Map<String, Object> i : st.items.values()) {
			if (d.get("id").equals(i.get("documentId")) && i.get("size") != null) {
				items.add(i);
			}
		}
		return items;
	}

	private Map<String, Object> createDocument(BackendStandIn.Call c) {
		State.User owner = owner(c, c.get("owner"));
		String path = c.get("path");
		Map<String, Object> folder = folderAt(owner, path.substring(0, path.lastIndexOf('/') + 1));
		if (folder == null) {
			return result(3026);
		}
		if ((access(st, c.user(), "FOLDER", (String) folder.get("id")) & 2) == 0) {
			return result(1010);
		}
		if (documentAt(owner, path) != null) {
			return result(3012);
		}
		Map<String, Object> d = fields("id", UUID.randomUUID().toString(), "name", path.substring(path.lastIndexOf('/') + 1),
				"path", path, "folderId", folder.get("id"), "ownerId", owner.id);
		st.documents.put((String) d.get("id"), d);
		return result(0, "info", d);
	}

	private Map<String, Object> describeDocument(BackendStandIn.Call c) {
		Map<String, Object> d = st.documents.get(c.get("documentId"));
		if (d == null) {
			return result(3019);
		}
		if ((access(st, c.user(), "DOCUMENT", (String) d.get("id")) & 2) == 0) {
			return result(1010);
		}
		d.put("description", c.get("description"));
		return result(0);
	}

	/**
	 * The destination is dstPath (the document's new path), or a folder (by id or path) that keeps
	 * the name. A copy gets copies of all items.
	 */
	private Map<String, Object> copyMoveDocument(BackendStandIn.Call c, boolean move) {
		Map<String, Object> d = source(st.documents, c, "documentId");
		State.User dstOwner = owner(c, c.get("dstOwner"));
		Map<String, Object> folder = c.get("dstFolderId") != null ? st.folders.get(c.get("dstFolderId"))
				: folderAt(dstOwner, c.get("dstFolderPath") != null ? c.get("dstFolderPath")
						: c.get("dstPath").substring(0, c.get("dstPath").lastIndexOf('/') + 1));
		if (d == null) {
			return result(3019);
		}
		if (folder == null) {
			return result(3026);
		}
		if ((access(st, c.user(), "DOCUMENT", (String) d.get("id")) & (move ? 0x20 : 1)) == 0
				|| (access(st, c.user(), "FOLDER", (String) folder.get("id")) & 2) == 0) {
			return result(1010);
		}
		String name = c.get("dstPath") != null ? c.get("dstPath").substring(c.get("dstPath").lastIndexOf('/') + 1) : (String) d.get("name");
		String path = folder.get("path") + name;
		dstOwner = st.userByNameOrId((String) folder.get("ownerId"));
		Map<String, Object> old = documentAt(dstOwner, path);
		if (old != null && old != d && !"true".equals(c.get("overwrite"))) {
			return result(3022);
		}
		if (old != null && old != d) {
			removeDocument(old, null);
		}
		Map<String, Object> dst = move ? d : copyDocument(d);
		dst.putAll(fields("name", name, "path", path, "folderId", folder.get("id"), "ownerId", dstOwner.id));
		List<Map<String, Object>> items = itemsOf(dst);
		return result(0, "info", dst, "item", items.isEmpty() ? null : items.get(items.size() - 1));
	}

	private Map<String, Object> copyDocument(Map<String, Object> d) {
		Map<String, Object> copy = new LinkedHashMap<>(d);
		copy.put("id", UUID.randomUUID().toString());
		st.documents.put((String) copy.get("id"), copy);
		for (Map<String, Object> i : itemsOf(d)) {
			Map<String, Object> ic = new LinkedHashMap<>(i);
			ic.put("id", UUID.randomUUID().toString());
			ic.put("documentId", copy.get("id"));
			st.items.put((String) ic.get("id"), ic);
			st.itemData.put((String) ic.get("id"), st.itemData.get(i.get("id")));
		}
		return copy;
	}

	/** The document, or only the given revisions of it. */
	private Map<String, Object> removeDocument(BackendStandIn.Call c) {
		Map<String, Object> d = source(st.documents, c, "documentId");
		if (d == null) {
			return result(3019);
		}
		if ((access(st, c.user(), "DOCUMENT", (String) d.get("id")) & 0x20) == 0) {
			return result(1010);
		}
		removeDocument(d, c.get("revisions") == null ? null
				: JsonUtil.forJsonString(c.get("revisions"), new TypeReference<List<Integer>>() {}));
		return result(0);
	}

	private void removeDocument(Map<String, Object> d, List<Integer> revisions) {
		st.items.values().removeIf(i -> d.get("id").equals(i.get("documentId"))
				&& (revisions == null || revisions.contains(i.get("version"))));
		if (revisions == null) {
			st.documents.remove(d.get("id"));
		}
	}

	/** By id or document, newest version last; with creators. */
	private Map<String, Object> listItems(BackendStandIn.Call c) {
		Map<String, Object> criteria = jsonMap(c.get("criteria"));
		if (criteria == null) {
			return result(1005);
		}
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> i : st.items.values()) {
			if (matches(criteria, "id", i.get("id")) && matches(criteria, "documentId", i.get("documentId"))
					&& i.get("size") != null && (access(st, c.user(), "DOCUMENT", (String) i.get("documentId")) & 1) != 0) {
				found.add(i);
			}
		}
		List<Map<String, Object>> list = page(found, criteria);
		return result(0, "list", list, "users", users(list, "creatorId"), "total", (long) found.size());
	}

	/** A new item of the document: the next version, unless a revision (other than 0) is given. */
	private Map<String, Object> newItem(BackendStandIn.Call c) {
		int version = 0;
		for (Map<String, Object> i : st.items.values()) {
			if (c.get("documentId").equals(i.get("documentId"))) {
				version = Math.max(version, (Integer) i.get("version"));
			}
		}
		Map<String, Object> i = fields("id", UUID.randomUUID().toString(), "documentId", c.get("documentId"),
				"version", c.get("revision") != null && !"0".equals(c.get("revision")) ? Integer.valueOf(c.get("revision")) : version + 1,
				"type", c.get("type"), "extension", c.get("extension"),
				"creation", c.get("created") == null ? st.now() : Long.valueOf(c.get("created")),
				"lastModified", c.get("modified") == null ? st.now() : Long.valueOf(c.get("modified")),
				"creatorId", c.user().id, "description", c.get("description"), "licenseExist", true);
		st.items.put((String) i.get("id"), i);
		return i;
	}

	private int writable(BackendStandIn.Call c) {
		return !st.documents.containsKey(c.get("documentId")) ? 3007
				: (access(st, c.user(), "DOCUMENT", c.get("documentId")) & 2) == 0 ? 1010 : 0;
	}

	private Map<String, Object> upload(BackendStandIn.Call c) {
		if (writable(c) != 0) {
			return result(writable(c));
		}
		byte[] data = Base64.getDecoder().decode(c.get("data"));
		Map<String, Object> i = newItem(c);
		i.put("size", (long) data.length);
		st.itemData.put((String) i.get("id"), data);
		return result(0, "itemId", i.get("id"), "revision", i.get("version"));
	}

	private Map<String, Object> initUpload(BackendStandIn.Call c) {
		if (writable(c) != 0) {
			return result(writable(c));
		}
		Map<String, Object> i = newItem(c);
		st.itemData.put((String) i.get("id"), new byte[Integer.parseInt(c.get("size"))]);
		String token = st.hex(16);
		uploads.put(token, i);
		return result(0, "itemId", i.get("id"), "token", token, "revision", i.get("version"));
	}

	private Map<String, Object> tokenUpload(BackendStandIn.Call c) {
		Map<String, Object> i = uploads.get(c.get("token"));
		if (i == null) {
			return result(3029);
		}
		byte[] data = Base64.getDecoder().decode(c.get("data"));
		byte[] all = st.itemData.get(i.get("id"));
		int offset = Integer.parseInt(c.get("offset"));
		if (offset + data.length > all.length) {
			return result(3021);
		}
		System.arraycopy(data, 0, all, offset, data.length);
		return result(0);
	}

	/** The item is listed from its commit on. */
	private Map<String, Object> commitUpload(BackendStandIn.Call c) {
		Map<String, Object> i = uploads.remove(c.get("token"));
		if (i == null) {
			return result(3029);
		}
		i.put("size", (long) st.itemData.get(i.get("id")).length);
		return result(0);
	}

	private Map<String, Object> cancelUpload(BackendStandIn.Call c) {
		Map<String, Object> i = uploads.remove(c.get("token"));
		if (i == null) {
			return result(3029);
		}
		st.items.remove(i.get("id"));
		st.itemData.remove(i.get("id"));
		return result(0);
	}

	private Map<String, Object> updateItem(BackendStandIn.Call c) {
		Map<String, Object> i = st.items.get(c.get("itemId"));
		if (i == null) {
			return result(3007);
		}
		if ((access(st, c.user(), "DOCUMENT", (String) i.get("documentId")) & 2) == 0) {
			return result(1010);
		}
		for (String f : Arrays.asList("status", "description")) {
			if (c.get(f) != null) {
				i.put(f, c.get(f));
			}
		}
		i.put("lastModified", st.now());
		return result(0);
	}

	private Map<String, Object> removeItem(BackendStandIn.Call c) {
		Map<String, Object> i = st.items.get(c.get("itemId"));
		if (i == null) {
			return result(3007);
		}
		if ((access(st, c.user(), "DOCUMENT", (String) i.get("documentId")) & 0x20) == 0) {
			return result(1010);
		}
		st.items.remove(i.get("id"));
		st.itemData.remove(i.get("id"));
		return result(0);
	}

	/** length bytes from offset (to the end for no length). */
	private Map<String, Object> download(BackendStandIn.Call c) {
		Map<String, Object> i = st.items.get(c.get("itemId"));
		if (i == null || i.get("size") == null) {
			return result(3007);
		}
		if ((access(st, c.user(), "DOCUMENT", (String) i.get("documentId")) & (1 | 4)) == 0) {
			return result(1010);
		}
		byte[] all = st.itemData.get(i.get("id"));
		int offset = c.get("offset") == null ? 0 : Math.min(all.length, Integer.parseInt(c.get("offset")));
		int end = c.get("length") == null ? all.length : (int) Math.min(all.length, offset + Long.parseLong(c.get("length")));
		return result(0, "data", Arrays.copyOfRange(all, offset, end));
	}
}
