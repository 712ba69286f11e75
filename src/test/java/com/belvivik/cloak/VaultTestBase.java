/*
 * Shared sign-up and sign-in for vault tests: signUp registers and verifies a KRYPTOS user, device
 * sets the ANDROID_ID, and signIn logs in as the user on the current id. The endpoints map carries
 * state between these calls within one test instance.
 */
package com.belvivik.cloak;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import com.belvivik.security.CryptoEngine;
import com.belvivik.util.PhoneUtils;
import com.belvivik.util.SettingsManager;
import com.belvivik.ws.client.common.RootKeyClient;
import com.belvivik.ws.client.util.CommonAuthenticator;
import com.belvivik.ws.data.ResourceInfo;
import com.belvivik.ws.data.UserRegistrationInfo;
import com.belvivik.ws.proxy.ServiceProxyManager;

import org.junit.Before;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Vault jobs run as a caller of the library runs them: KRYPTOS users signed up and signed in through
 * CommonAuthenticator, each user on each device (ANDROID_ID) on an endpoint of its own, whose id the
 * settings hold as that user's device would keep it.
 */
public abstract class VaultTestBase extends AppTestBase {

	/**
	 * Holds two kinds of keys. A "user on device" key maps to the endpoint id saved after that
	 * sign-in, and a bare username (value null) marks that the user's first sign-in and root key
	 * are done.
	 */
	private final Map<String, String> endpoints = new HashMap<>();

	@Before
	public void firstDevice() {
		device("device-1");
	}

	/** A new KRYPTOS user (a company of its own), verified with the code the server mailed. */
	protected String signUp(String name) {
		String u = newUser(name);
		ServiceProxyManager pm = ServiceProxyManager.getInstance(app);
		pm.getRegistrationProxy().register(UserRegistrationInfo.ServiceType.KRYPTOS, u, null, false, PASSWORD);
		assertEquals(0, pm.getVerificationProxy().verify(u, backend().verificationCode(u)));
		return u;
	}

	/**
	 * Signs the user in on this device (its ANDROID_ID), with the user's endpoint id there ("0" before
	 * the first sign-in); the user's first sign-in adds a root key to the user's company.
	 */
	protected ServiceProxyManager signIn(String user) throws Exception {
		CommonAuthenticator.logout(app);
		ServiceProxyManager.setProxyMode(ServiceProxyManager.ProxyMode.KRYPTOS);
		String device = user + " on " + PhoneUtils.getMachineId(app);
		// A device this user has not signed in from starts with endpoint id "0"; a later signIn on
		// the same device restores the saved id.
		SettingsManager.setEndpointId(app, endpoints.containsKey(device) ? endpoints.get(device) : "0");
		CommonAuthenticator auth = CommonAuthenticator.getInstance(app, user, PASSWORD);
		// On the user's first signIn only, login(true) runs and a root key from createSecretCert
		// is added to the user's company.
		if (!endpoints.containsKey(user)) {
			assertEquals(0, auth.login(true));
			ServiceProxyManager pm = ServiceProxyManager.getInstance(app);
			new RootKeyClient(pm).create(pm.getCredential().getCompanyId(),
					CryptoEngine.getInstance().createSecretCert(user, "root-pass", null));
			endpoints.put(user, null);
		}
		assertEquals(0, auth.loginKryptos());
		// The endpoint id is read from settings after loginKryptos, so the next sign-in of this
		// user on this ANDROID_ID reuses it.
		endpoints.put(device, SettingsManager.getEndpointId(app));
		return ServiceProxyManager.getInstance(app);
	}

	protected void device(String id) {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
	}

	/**
	 * Every element must be a ResourceInfo, or the cast throws ClassCastException.
	 */
	protected static List<String> names(List<? extends Object> resources) {
		List<String> names = new ArrayList<>();
		for (Object r : resources) {
			names.add(((ResourceInfo) r).getName());
		}
		return names;
	}
}
