/*
 * Tests of ListingApi and of the folder and document proxies, each run as a fresh user signed up
 * and signed in on the first device through VaultTestBase. Folder paths end with a slash. In copy
 * and move calls the first flag picks a move and the second lets an existing target be replaced,
 * as the 3022 refusals and later listings show.
 */
package com.belvivik.cloak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belvivik.api.document.ListingApi;
import com.belvivik.ws.criteria.DocumentCriteria;
import com.belvivik.ws.data.DocumentInfo;
import com.belvivik.ws.data.FolderInfo;
import com.belvivik.ws.proxy.DocumentServiceProxy;
import com.belvivik.ws.proxy.FolderServiceProxy;
import com.belvivik.ws.proxy.ServiceProxyManager;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class VaultFolderDocumentTest extends VaultTestBase {

	/** ListingApi.listFolder: subfolders, then documents, each by name, from /folder and /document. */
	@Test
	public void listFolder() throws Exception {
		String u = signUp("lee");
		ServiceProxyManager pm = signIn(u);
		FolderInfo docs = pm.getFolderProxy().createNewFolder(u, "/docs/");
		for (String f : new String[] {"/docs/b/", "/docs/a/"})
			pm.getFolderProxy().createNewFolder(u, f);
		// Documents are created in reverse, i running from 12 down to 1, so dm.txt ('a' + 12)
		// comes first and db.txt last; folders are made b before a. The expected order therefore
		// shows that the listing sorts by name.
		for (int i = 12; i > 0; i--)
			pm.getDocumentProxy().create(u, "/docs/d" + (char) ('a' + i) + ".txt");

		ListingApi api = new ListingApi(app);
		assertEquals(Arrays.asList("a", "b", "db.txt", "dc.txt", "dd.txt", "de.txt", "df.txt", "dg.txt", "dh.txt",
				"di.txt", "dj.txt", "dk.txt", "dl.txt", "dm.txt"), names(api.listFolder(docs.getId())));
		// An empty folder lists as an empty list, not null.
		assertEquals(Collections.emptyList(), api.listFolder(pm.getFolderProxy().getFolderInfo(u, "/docs/a/").getId()));
	}

	/** Documents: create, copy into a folder, move under a new name, describe, rename, remove. */
	@Test
	public void documents() throws Exception {
		String u = signUp("dee");
		ServiceProxyManager pm = signIn(u);
		FolderInfo archive = pm.getFolderProxy().createNewFolder(u, "/archive/");
		DocumentServiceProxy dp = pm.getDocumentProxy();
		DocumentInfo d = dp.create(u, "/a.txt");

		DocumentInfo copy = dp.copyOrMove(false, false, d.getId(), archive.getId());
		assertEquals("/archive/a.txt", copy.getPath());
		// The move into /archive/, which already holds the copy as a.txt, is refused with 3022
		// while the second flag is false; with it true the move succeeds.
		dp.copyOrMove(true, false, d.getId(), u, "/a.txt", u, "/archive/");
		assertEquals(3022, dp.getLastStatus());
		dp.copyOrMove(true, true, d.getId(), u, "/a.txt", u, "/archive/");
		dp.updateDocument(d.getId(), u, "/archive/a.txt", "moved over the copy");
		dp.rename(u, "/archive/a.txt", "b.txt");

		DocumentCriteria c = new DocumentCriteria();
		c.setFolderId(archive.getId());
		DocumentInfo moved = dp.list(c).get(0);
		// The moved document keeps its id through the move, the description update and the rename,
		// and a single remove leaves the count at 0, so the copy was replaced.
		assertEquals(Arrays.asList(d.getId(), "/archive/b.txt", "moved over the copy", u),
				Arrays.asList(moved.getId(), moved.getPath(), moved.getDescription(), moved.getOwner()));
		dp.remove(d.getId(), u, "/archive/b.txt");
		assertEquals(Long.valueOf(0), dp.count(c));
	}

	/** Folders: create, copy with contents, move, rename, delete with contents. */
	@Test
	public void folders() throws Exception {
		String u = signUp("fay");
		ServiceProxyManager pm = signIn(u);
		FolderServiceProxy fp = pm.getFolderProxy();
		FolderInfo a = fp.createNewFolder(u, "/a/");
		assertNull(fp.getFolderInfo(u, "/nope/"));
		fp.create(u, "/a/sub/");
		pm.getDocumentProxy().create(u, "/a/sub/x.txt");
		fp.createNewFolder(u, "/b/");

		// Copying a folder copies its contents too, so x.txt appears under /b/a/sub/.
		fp.copyMove(false, false, a.getId(), u, "/a/", u, "/b/");
		assertEquals(Arrays.asList("x.txt"), names(pm.getDocumentProxy().list(null, u, "/b/a/sub/")));
		fp.copyMove(true, false, a.getId(), u, "/a/", u, "/b/");
		assertEquals(3022, fp.getLastStatus());
		fp.rename(u, "/a/", "c");
		assertEquals(a.getId(), fp.getFolderInfo(u, "/c/").getId());
		assertEquals(Arrays.asList("x.txt"), names(pm.getDocumentProxy().fetchList(null, u, "/c/sub/")));

		// After deleteFolder returns 0, fetchList on a path under the removed folder gives null
		// rather than an empty list, and the root then holds only b and c.
		assertEquals(0, fp.deleteFolder(u, "/b/a/"));
		assertNull(pm.getDocumentProxy().fetchList(null, u, "/b/a/sub/"));
		assertEquals(Arrays.asList("b", "c"), names(pm.getDocumentProxy().fetchList(null, u, "/")));
	}
}
