/*
 * Runs the KRYPTOS sign-in against the backend. A first login is made before any company root key
 * exists. A root key is then created and the login repeated so the endpoint and its certificate
 * get registered. The endpoint record is then checked against the device and the credential,
 * renamed and revoked.
 */
package com.belvivik.cloak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belvivik.security.Certificate;
import com.belvivik.security.CryptoEngine;
import com.belvivik.util.PhoneUtils;
import com.belvivik.util.SettingsManager;
import com.belvivik.ws.client.common.RootKeyClient;
import com.belvivik.ws.client.util.CommonAuthenticator;
import com.belvivik.ws.data.EndpointInfo;
import com.belvivik.ws.proxy.ServiceProxyManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class KryptosSignInTest extends VaultTestBase {

	/**
	 * /ep, /rootkey, /cert: the endpoint is registered, and its certificate is made once a company
	 * root key exists; the endpoint is then described and revoked.
	 */
	@Test
	public void signInRegistersEndpointAndCertificate() throws Exception {
		String u = signUp("kim");
		// The proxy mode is set before the authenticator is built so the logins go through the
		// KRYPTOS services.
		ServiceProxyManager.setProxyMode(ServiceProxyManager.ProxyMode.KRYPTOS);
		CommonAuthenticator auth = CommonAuthenticator.getInstance(app, u, PASSWORD);
		// Without a company root key the login returns 21107; after one is created below, the same
		// call returns 0.
		assertEquals(21107, auth.loginKryptos());

		ServiceProxyManager pm = ServiceProxyManager.getInstance(app);
		// The root certificate is made locally with its own passphrase and then stored for the
		// user's company.
		Certificate root = CryptoEngine.getInstance().createSecretCert(u, "root-pass", null);
		assertNotNull(new RootKeyClient(pm).create(pm.getCredential().getCompanyId(), root));
		assertEquals(root.getId(), pm.getRootKeyServiceProxy().getRootCertificates().get(0).getId());
		assertEquals(0, auth.loginKryptos());

		EndpointInfo ep = pm.getEndpointServiceProxy().getById(SettingsManager.getEndpointId(app));
		// The endpoint key is the device's machine id, and the endpoint's certificate is the one
		// the credential now holds.
		assertEquals(PhoneUtils.getMachineId(app), ep.getEndpointKey());
		assertEquals(ep.getCertificateInfo().getId(), pm.getCredential().getCertId());
		assertEquals(pm.getCredential().getCertId(), pm.getCredential().getUserCertificate().getId());

		ep.setDescription("work phone");
		assertTrue(pm.getEndpointServiceProxy().update(ep));
		List<Integer> results = new ArrayList<>();
		assertTrue(pm.getEndpointServiceProxy().revoke(Collections.singletonList(ep.getId()), results));
		ep = pm.getEndpointServiceProxy().getById(ep.getId());
		// Revoking reports 0 for the one endpoint and leaves the record with its new description
		// and TERMINATED status.
		assertEquals(Arrays.asList(0, "work phone", "TERMINATED"), Arrays.asList(results.get(0), ep.getDescription(), ep.getStatus()));
	}
}
