/*
 * Each test drives one way of signing in, from the login screen to the app's own login, and checks
 * the stored login type, the user name and the certificate screen that follows. pick opens a fresh
 * login screen and clicks through the provider dialog. The provider's reply is then fed in inside
 * tap("login", ...): an activity result, a provider screen, a Facebook callback or a gateway
 * account name. The Intent that tap returns goes to assertSignedIn. Dropbox and Box go on into
 * createCertificate, which expects the file list to start after the certificate is made.
 */
package com.belvivik.cloak;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.belvivik.cloak.ui.CertificateActivity;
import com.belvivik.cloak.ui.CloakFilesActivity;
import com.belvivik.cloak.ui.LoginActivity;
import com.belvivik.ui.util.TokenHelper;
import com.belvivik.util.SettingsManager;
import com.belvivik.ws.proxy.ServiceProxyManager;

import com.box.androidsdk.content.auth.OAuthActivity;
import com.dropbox.client2.android.AuthActivity;
import com.facebook.AccessToken;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in through Google, Facebook, Dropbox and Box (their stand-ins) and through a gateway token, up to the app's own login. */
public class OAuthJobsTest extends AccountTestBase {

	/** The login screen after the user picked a provider in its "sign in with" dialog. */
	private LoginActivity pick(int provider) {
		LoginActivity login = show(LoginActivity.class, new Intent(app, LoginActivity.class));
		login.findViewById(R.id.button_oauth_provider_select).performClick();
		// settle() lets the click's queued work run, so the operation dialog exists before its
		// provider button is looked up.
		settle();
		// provider is a view id inside that dialog, such as R.id.btnGoogle.
		login.getOperationDialog().getDialog().findViewById(provider).performClick();
		settle();
		return login;
	}

	/** The app's login went through with the provider's user, who has no key certificate yet; the certificate screen's intent. */
	private Intent assertSignedIn(Intent result, String provider, String user) {
		// Every provider path expects status 7009 after login. The username is read back under the
		// same provider key that was stored as the login type.
		assertEquals(7009, CloakService.getStatus(result));
		assertEquals(provider, SettingsManager.getLoginType(app));
		assertEquals(user, SettingsManager.getOAuthUsername(app, provider));
		// getNextStartedActivity takes the intent off the shadow queue, so the next call sees the
		// activity started after it; createCertificate relies on this to find CloakFilesActivity.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(CertificateActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Creates the certificate, kept by the server, on the screen the sign-in opened; the file list opens next. */
	private void createCertificate(Intent screen) {
		CertificateActivity ca = show(CertificateActivity.class, screen);
		// The yes button runs the create_certificate operation, which must end with status 0.
		assertEquals(0, CloakService.getStatus(tap("create_certificate", () -> ca.findViewById(R.id.bt_yes).performClick())));
		assertEquals(CloakFilesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void google() {
		String user = newUser("google");
		LoginActivity login = pick(R.id.btnGoogle);
		// Google starts an activity for a result; answering RESULT_OK with KEY_ACCOUNT_NAME set to
		// user is what triggers the login.
		Intent chooser = shadowOf(login).getNextStartedActivityForResult().intent;
		Intent r = tap("login", () -> shadowOf(login).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, user)));
		assertSignedIn(r, "google", user);
	}

	@Test
	public void dropbox() {
		String user = newUser("dropbox");
		LoginActivity login = pick(R.id.btnDropbox);
		// Dropbox needs two steps: the sign-in on AuthActivity happens outside tap, and the login
		// runs only when comeBack returns to the login screen.
		signInOnStandIn(AuthActivity.class, user);
		createCertificate(assertSignedIn(tap("login", () -> comeBack(login)), "dropbox", user));
	}

	@Test
	public void box() {
		String user = newUser("box");
		// Box logs in without comeBack, so both the provider pick and the sign-in sit inside the
		// tap.
		createCertificate(assertSignedIn(tap("login", () -> {
			pick(R.id.btnBox);
			signInOnStandIn(OAuthActivity.class, user);
		}), "box", user));
	}

	@Test
	public void facebook() {
		String user = newUser("facebook");
		Settings.setExecutor(command -> { }); // Facebook's own requests (the user's details) are not sent
		// The session is already open, with a token valid for 3600000 ms (one hour) and the email
		// permission, before the login screen is shown.
		Session.openActiveSessionWithAccessToken(app, AccessToken.createFromExistingAccessToken("fb-token",
				new Date(System.currentTimeMillis() + 3600000), null, null, Arrays.asList("email")), null);
		LoginActivity login = show(LoginActivity.class, new Intent(app, LoginActivity.class));
		GraphUser me = GraphObject.Factory.create(GraphUser.class); // what Facebook tells of the user
		me.setProperty("email", user);
		LoginButton button = (LoginButton) login.findViewById(R.id.button_facebook_sign_in);
		// The button's callback is invoked directly with me, so its email property is the user
		// name expected in the profile.
		assertSignedIn(tap("login", () -> button.getUserInfoChangedCallback().onUserInfoFetched(me)), "facebook", user);
	}

	@Test
	public void gatewayToken() {
		ComponentName scan = new ComponentName("com.belvivik.token", "com.belvivik.token.Scan"); // the token app
		IntentFilter filter = new IntentFilter("com.belvivik.token.SCAN");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// A scan activity with a matching SCAN filter is registered in the shadow package manager
		// before the logo click that starts the picker.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(scan);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(scan, filter);
		String user = newUser("gateway").replace("@", "-");
		LoginActivity login = show(LoginActivity.class, new Intent(app, LoginActivity.class));
		login.findViewById(R.id.image_belvivik_logo).performClick();
		Intent picker = shadowOf(login).getNextStartedActivityForResult().intent;
		// A bare "gw", without the ":erp:user" part, is refused with the invalid_gateway_account
		// toast and no login.
		shadowOf(login).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "gw"));
		assertEquals(text(R.string.invalid_gateway_account), toast());
		// The same picker intent is answered again. "gw:erp:" plus user yields the gateway code
		// gw, checked on the next lines, and the credential's user name.
		Intent r = tap("login", () -> shadowOf(login).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "gw:erp:" + user)));
		assertEquals(7009, CloakService.getStatus(r));
		assertEquals("gw", TokenHelper.getGatewayCode(app));
		assertEquals(user, ServiceProxyManager.getInstance(app).getCredential().getUserName());
		assertEquals(CertificateActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
