/*
 * Runs the document item, licence, review and event calls of the service proxies for a freshly
 * signed-up user. Each test starts with upload, which signs up and signs in a new user, creates
 * /note.txt, uploads TEXT as its first item, and sets the fields user, pm and doc that the test
 * then uses. Items are read back through DocumentUtil.getSecureStream after downloadItem, and the
 * proxy calls report their outcome through getLastStatus, where the tests expect 0.
 */
package com.belvivik.cloak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belvivik.security.Certificate;
import com.belvivik.security.License;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.client.vault.LicenseClient;
import com.belvivik.ws.criteria.DocumentReviewCriteria;
import com.belvivik.ws.data.DocumentEventInfo;
import com.belvivik.ws.data.DocumentInfo;
import com.belvivik.ws.data.DocumentItemInfo;
import com.belvivik.ws.data.DocumentReviewInfo;
import com.belvivik.ws.data.LicenseInfo;
import com.belvivik.ws.proxy.DocumentItemServiceProxy;
import com.belvivik.ws.proxy.DocumentReviewServiceProxy;
import com.belvivik.ws.proxy.LicenseServiceProxy;
import com.belvivik.ws.proxy.ServiceProxyManager;
import com.belvivik.ws.proxy.util.DocumentUtil;

import org.junit.Test;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DocumentItemTest extends VaultTestBase {

	private static final byte[] TEXT = "the first draft of a note".getBytes();

	private String user;
	private ServiceProxyManager pm;
	private DocumentInfo doc;

	/** A signed-in user's document /note.txt with one item holding TEXT. */
	private DocumentItemInfo upload(String name) throws Exception {
		user = signUp(name);
		pm = signIn(user);
		doc = pm.getDocumentProxy().create(user, "/note.txt");
		DocumentItemServiceProxy ip = pm.getDocumentItemServiceProxy();
		// Request id 1, with type TEXT, extension txt and description draft.
		ip.uploadSmallItem(1L, doc, (long) TEXT.length, 0, "TEXT", "txt", new Date(), "draft", null, TEXT, null);
		assertEquals(0, ip.getLastStatus());
		// The first item listed for the document is the one just uploaded.
		return ip.fetch(doc.getId(), user, doc.getPath()).get(0);
	}

	/** /item: upload (encrypted, with its licences), list, update, download and read back, delete. */
	@Test
	public void documentItems() throws Exception {
		DocumentItemInfo item = upload("ida");
		DocumentItemServiceProxy ip = pm.getDocumentItemServiceProxy();
		// updateItem changes status and description only; the version stays 1 and the creator
		// stays the user.
		assertTrue(ip.updateItem(user, doc.getPath(), item.getId(), "FINAL", "the draft"));
		item = ip.fetch(doc.getId(), user, doc.getPath()).get(0);
		assertEquals(Arrays.asList(1, "FINAL", "the draft", user), Arrays.asList(item.getVersion(), item.getStatus(),
				item.getDescription(), item.getCreator()));

		ip.downloadItem(2L, doc, item, null);
		assertEquals(0, ip.getLastStatus());
		// A fresh stream reads the whole text in one read; a second fresh stream checks that skip
		// stops at the end, answering the text length for a request of 1000, after which read
		// gives -1.
		try (InputStream in = DocumentUtil.getSecureStream(app, doc, item)) {
			byte[] read = new byte[TEXT.length];
			assertEquals(TEXT.length, in.read(read));
			assertArrayEquals(TEXT, read);
		}
		try (InputStream in = DocumentUtil.getSecureStream(app, doc, item)) {
			assertEquals(TEXT.length, in.skip(1000));
			assertEquals(-1, in.read());
		}

		assertTrue(ip.deleteItem(user, doc.getPath(), item.getId()));
		assertEquals(0, ip.fetch(doc.getId(), user, doc.getPath()).size());
	}

	/** /item/init, /item/upload, /item/commit: a large item goes up in slices and reads back whole. */
	@Test
	public void largeItem() throws Exception {
		upload("lars");
		// 1200000 bytes from seed 7, sent as the document's second item through the sliced upload.
		byte[] big = new byte[1200000];
		new java.util.Random(7).nextBytes(big);
		DocumentItemServiceProxy ip = pm.getDocumentItemServiceProxy();
		ip.uploadLargeItem(3L, doc, null, (long) big.length, 0, "TEXT", "txt", new Date(), "second", null, big, null);
		assertEquals(0, ip.getLastStatus());
		// Index 1 is the large item, listed after the first, with version 2.
		DocumentItemInfo item = ip.fetch(doc.getId(), user, doc.getPath()).get(1);
		assertEquals(Arrays.asList(2, "second"), Arrays.asList(item.getVersion(), item.getDescription()));
		ip.downloadItem(4L, doc, item, null);
		assertEquals(0, ip.getLastStatus());
		try (InputStream in = DocumentUtil.getSecureStream(app, doc, item)) {
			byte[] read = new byte[big.length];
			int n = 0;
			// read may return fewer bytes than asked, so the loop keeps reading until the buffer
			// is full or the stream ends.
			for (int r; n < read.length && (r = in.read(read, n, read.length - n)) > 0; n += r) ;
			assertArrayEquals(big, read);
		}
	}

	/** /license: the item's licence for the user's certificate unlocks the document key; it is signed, then revoked. */
	@Test
	public void licences() throws Exception {
		DocumentItemInfo item = upload("lin");
		LicenseServiceProxy lp = pm.getLicenseServiceProxy();
		String certId = pm.getCredential().getCertId();
		List<LicenseInfo> byDocCert = lp.getByDocCert(item.getId(), certId, false);
		License lic = byDocCert.get(0).getLicense();
		assertEquals(item.getId(), lic.getResourceId());
		// The unlocked document certificate's id begins with the user name followed by the
		// document path.
		Certificate docCert = DocumentUtil.unlockLicense(app, lic, null, null, null);
		assertTrue(docCert.getId().startsWith(user + doc.getPath()));
		// Listing by user returns the same licence first.
		assertEquals(lic.getId(), lp.getByUser(user, true).get(0).getUuid());
		// Uploading a licence the server already holds answers 4036 rather than 0.
		assertEquals(4036, lp.upload(lic));

		LicenseClient lc = new LicenseClient(pm);
		// A signature over the bytes of abcd is added under the user's certificate id; the licence
		// is then revoked and can no longer be found by id.
		assertEquals(0, lc.addSignature(lic.getId(), StringUtil.getByteArray("abcd"), certId));
		assertEquals(0, lc.revoke(lic.getId()));
		assertNull(lp.getById(lic.getId(), true));
	}

	/** /review: a signed review of the item, listed with its reviewer, then taken back. */
	@Test
	public void reviews() throws Exception {
		DocumentItemInfo item = upload("rae");
		DocumentReviewServiceProxy rp = pm.getReviewServiceProxy();
		// The review is signed with the user's certificate, and the listing reports that
		// certificate's id as the signer.
		DocumentReviewInfo made = rp.create(item.getId(), "APPROVED", "reads well", pm.getCredential().getUserCertificate());
		DocumentReviewInfo listed = rp.list(new DocumentReviewCriteria()).get(0);
		assertEquals(Arrays.asList(made.getId(), "APPROVED", "reads well", user, item.getId(), pm.getCredential().getCertId()),
				Arrays.asList(listed.getId(), listed.getStatus(), listed.getReview(), listed.getReviewer().getUsername(),
						listed.getItem().getId(), listed.getSigningCertId()));
		assertTrue(rp.delete(made.getId()));
		// After the delete the count for empty criteria is back to 0, so the new user's listing
		// held only this review.
		assertEquals(Long.valueOf(0), rp.getCount(new DocumentReviewCriteria()));
	}

	/** /e/documentEvent: events sent for the item come back newest first. */
	@Test
	public void documentEvents() throws Exception {
		DocumentItemInfo item = upload("eve");
		pm.getDocumentEventProxy().sendEvent(doc, item, "OPEN", 0);
		// The event sent with 1010 is listed as ACCESS_DENIED, while the one sent with 0 shows
		// SUCCESS.
		pm.getDocumentEventProxy().sendEvent(doc, item, "EXPORT", 1010);
		List<DocumentEventInfo> events = pm.getDocumentEventProxy().getDocumentEvents(doc.getId());
		// EXPORT, sent last, comes back first; the older OPEN event names the user and reports the
		// format as TEXT.txt.
		assertEquals(Arrays.asList("EXPORT", "ACCESS_DENIED", "OPEN", "SUCCESS", user, "TEXT.txt"), Arrays.asList(
				events.get(0).eventType, events.get(0).status, events.get(1).eventType, events.get(1).status,
				events.get(1).username, events.get(1).documentFormat));
	}
}
