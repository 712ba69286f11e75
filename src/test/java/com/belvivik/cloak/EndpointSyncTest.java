/*
 * Checks that licences for items a user already uploaded are made again for the certificate of the
 * same user's second endpoint. The user signs in on two simulated devices in turn, and the second
 * device's endpoint id, certificate and passphrase are captured. The first device then starts a
 * sync toward that endpoint. The queued licence row is opened with the second device's credential.
 * The order of device switches matters because each sign-in sets which endpoint id and credential
 * are current.
 */
package com.belvivik.cloak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.belvivik.db.VaultProvider;
import com.belvivik.security.Certificate;
import com.belvivik.security.License;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.SettingsManager;
import com.belvivik.ws.data.DocumentInfo;
import com.belvivik.ws.data.DocumentItemInfo;
import com.belvivik.ws.data.EndpointInfo;
import com.belvivik.ws.proxy.ServiceProxyManager;
import com.belvivik.ws.proxy.util.DocumentUtil;
import com.belvivik.ws.proxy.worker.EndpointSyncWorkerResponse;

import org.junit.Test;

import java.util.Date;

public class EndpointSyncTest extends VaultTestBase {

	/**
	 * EndpointServiceProxy.initiateSync (ws.proxy.worker): the licences of the user's items are
	 * made again for another endpoint's certificate and wait in VaultProvider's upload table.
	 */
	@Test
	public void syncLicencesToSecondEndpoint() throws Exception {
		String u = signUp("sam");
		ServiceProxyManager pm = signIn(u);
		DocumentInfo doc = pm.getDocumentProxy().create(u, "/kept.txt");
		byte[] text = "kept on both devices".getBytes();
		// One small text item is uploaded, so exactly one licence exists to be made again for the
		// other endpoint.
		pm.getDocumentItemServiceProxy().uploadSmallItem(1L, doc, (long) text.length, 0, "TEXT", "txt", new Date(), null,
				null, text, null);
		DocumentItemInfo item = pm.getDocumentItemServiceProxy().fetch(doc.getId(), u, doc.getPath()).get(0);
		String firstEndpoint = SettingsManager.getEndpointId(app);

		// Signing in on another simulated device registers a second endpoint for the same user;
		// its id and credential must be read before switching back, since a later sign-in replaces
		// them.
		device("device-2");
		pm = signIn(u);
		String secondEndpoint = SettingsManager.getEndpointId(app);
		Certificate secondCert = pm.getCredential().getUserCertificate();
		String secondPass = pm.getCredential().getPassphrase();
		device("device-1");
		pm = signIn(u);
		// The first device must get its original endpoint id back, or the sync below would start
		// from the wrong endpoint.
		assertEquals(firstEndpoint, SettingsManager.getEndpointId(app));

		EndpointInfo second = null;
		// If the fetched endpoints do not include the second one, second stays null and
		// initiateSync is handed null.
		for (EndpointInfo e : pm.getEndpointServiceProxy().fetch())
			if (e.getId().equals(secondEndpoint))
				second = e;
		EndpointSyncWorkerResponse r = pm.getEndpointServiceProxy().initiateSync(second);
		assertEquals(0, r.getLastStatus());
		// One uploaded item gives one licence.
		assertEquals(1, r.licenseCount);
		try (Cursor c = app.getContentResolver().query(VaultProvider.Tables.License.URI, null,
				VaultProvider.Tables.License.COL_CERT_ID + " = ?", new String[] {secondCert.getId()}, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(item.getId(), c.getString(c.getColumnIndex(VaultProvider.Tables.License.COL_ITEM_ID)));
			License lic = JsonUtil.forJsonString(c.getString(c.getColumnIndex(VaultProvider.Tables.License.COL_LICENSE_BODY)), License.class);
			// The licence only unlocks with the certificate and passphrase it was made for, so
			// success proves it targets the second endpoint; the document certificate's id begins
			// with the user name followed by the document path.
			Certificate docCert = DocumentUtil.unlockLicense(app, lic, secondCert, secondPass, null);
			assertTrue(docCert.getId().startsWith(u + doc.getPath()));
		}
	}
}
