/*
 * Runs one document share from owner to reader through the service proxies and the VaultProvider
 * licence table, then reads the shared bytes back as the reader. The reader signs in first only to
 * learn their certificate id. The owner then creates and uploads the document, shares it and
 * uploads the reader's licence from the local table. Finally the reader signs in again, finds the
 * document in the inbox, downloads it and decrypts it through DocumentUtil. signIn returns a
 * ServiceProxyManager for that user, so pm is replaced halfway through.
 */
package com.belvivik.cloak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.belvivik.db.VaultProvider;
import com.belvivik.security.AccessRights;
import com.belvivik.security.License;
import com.belvivik.util.JsonUtil;
import com.belvivik.ws.data.CircleInfo;
import com.belvivik.ws.data.DocumentInfo;
import com.belvivik.ws.data.DocumentItemInfo;
import com.belvivik.ws.data.ResourceAccessInfo;
import com.belvivik.ws.data.UserInfo;
import com.belvivik.ws.parameter.vault.RightsServiceResult;
import com.belvivik.ws.proxy.DocumentItemServiceProxy;
import com.belvivik.ws.proxy.RightsServiceProxy;
import com.belvivik.ws.proxy.ServiceProxyManager;
import com.belvivik.ws.proxy.util.DocumentUtil;

import org.junit.Test;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RightsTest extends VaultTestBase {

	/**
	 * Uploaded as the document's only item and expected back byte for byte.
	 */
	private static final byte[] TEXT = "for your eyes".getBytes();

	/**
	 * /rights, /cert, /license, VaultProvider: the owner shares a document; the reader's licence waits
	 * in the upload table, goes up, and the reader finds the document in the inbox and reads it.
	 */
	@Test
	public void shareDocumentToUser() throws Exception {
		String reader = signUp("rob");
		// The certificate id is taken now, before the owner signs in, because the licence row is
		// looked up by it.
		String readerCert = signIn(reader).getCredential().getCertId();
		String owner = signUp("ann");
		ServiceProxyManager pm = signIn(owner);
		DocumentInfo doc = pm.getDocumentProxy().create(owner, "/shared.txt");
		pm.getDocumentItemServiceProxy().uploadSmallItem(1L, doc, (long) TEXT.length, 0, "TEXT", "txt", new Date(), null,
				null, TEXT, null);

		RightsServiceProxy rp = pm.getRightsServiceProxy();
		// READ plus DOWNLOAD is the grant; the outbox entry checked next must name the reader and
		// carry access value 5.
		rp.shareDocumentToUser(doc, reader, new AccessRights(AccessRights.READ, AccessRights.DOWNLOAD), "have a look", null, null);
		assertEquals(0, rp.getLastStatus());
		RightsServiceResult.ReadOutbox out = rp.getOutboxItems();
		assertEquals(Arrays.asList(reader, 5), Arrays.asList(out.access.get(0).getUser().getUsername(), out.access.get(0).getAccess()));
		// The share must have left at least one licence row for the reader's certificate;
		// try-with-resources closes the cursor.
		try (Cursor c = app.getContentResolver().query(VaultProvider.Tables.License.URI, null,
				VaultProvider.Tables.License.COL_CERT_ID + " = ?", new String[] {readerCert}, null)) {
			assertTrue(c.moveToFirst());
			// The licence body column holds JSON that is parsed into a License and uploaded by the
			// owner, which must return 0.
			License lic = JsonUtil.forJsonString(c.getString(c.getColumnIndex(VaultProvider.Tables.License.COL_LICENSE_BODY)), License.class);
			assertEquals(0, pm.getLicenseServiceProxy().upload(lic));
		}

		pm = signIn(reader);
		List<ResourceAccessInfo> access = new ArrayList<>();
		Map<String, UserInfo> users = new HashMap<>();
		// listInbox fills access and users; the circles map is passed in but not checked.
		assertTrue(pm.getRightsServiceProxy().listInbox(reader, access, users, new HashMap<String, CircleInfo>()));
		DocumentInfo shared = access.get(0).getDocument();
		assertEquals(Arrays.asList(doc.getId(), owner), Arrays.asList(shared.getId(), shared.getOwner()));
		DocumentItemServiceProxy ip = pm.getDocumentItemServiceProxy();
		// The item is found by document id, owner and path, then downloaded with id 2L.
		DocumentItemInfo item = ip.fetch(shared.getId(), owner, shared.getPath()).get(0);
		ip.downloadItem(2L, shared, item, null);
		assertEquals(0, ip.getLastStatus());
		// A single read of TEXT.length bytes must return all of them, matching the upload.
		try (InputStream in = DocumentUtil.getSecureStream(app, shared, item)) {
			byte[] read = new byte[TEXT.length];
			assertEquals(TEXT.length, in.read(read));
			assertArrayEquals(TEXT, read);
		}
	}
}
