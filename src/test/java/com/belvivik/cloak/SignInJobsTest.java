/*
 * Robolectric tests of app start and sign-in. Each test sets up an account through base-class
 * helpers, then shows a screen or clicks a button. It then checks the login reply's status, the
 * toasts, which activities finish or start, and the stored profile. listen is set up before
 * showing a screen whose start runs login in the background, and await then waits for that reply.
 * tap wraps a click and returns the reply intent.
 */
package com.belvivik.cloak;

import android.content.Intent;
import android.widget.EditText;

import com.belvivik.cloak.ui.CertificateActivity;
import com.belvivik.cloak.ui.CloakActivityLaunchActivity;
import com.belvivik.cloak.ui.CloakFilesActivity;
import com.belvivik.cloak.ui.LoginActivity;
import com.belvivik.ui.util.Constants;
import com.belvivik.util.SettingsManager;
import com.belvivik.ws.proxy.ServiceProxyManager;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

/** Start and automatic sign-in, local login with its two-factor code. */
public class SignInJobsTest extends AccountTestBase {

	@Test
	public void freshInstallStartsAtLoginScreen() {
		// With no stored profile, the launch hands on to the files screen, which finishes at once
		// and leaves the login screen open.
		show(CloakActivityLaunchActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		CloakFilesActivity files = follow(CloakFilesActivity.class);
		assertTrue(files.isFinishing());
		assertFalse(follow(LoginActivity.class).isFinishing());
	}

	@Test
	public void storedProfileSignsInInBackground() throws Exception {
		String u = signedIn("auto");
		restart();
		List<Intent> login = listen("login");
		CloakFilesActivity files = show(CloakFilesActivity.class, new Intent(app, CloakFilesActivity.class));
		// The background login must reply 0. After that the files screen stays open, nothing else
		// starts, and the toast names the user.
		assertEquals(0, CloakService.getStatus(await(login, "login")));
		settle();
		assertFalse(files.isFinishing());
		assertEquals(Collections.emptyList(), started());
		assertEquals(app.getString(R.string.sign_in_complete, u), toast());
		assertTrue(ServiceProxyManager.getInstance(app).getCredential().isValid());
	}

	@Test
	public void localLoginOpensFilesScreen() throws Exception {
		String u = signedIn("local");
		restart();
		// Profiles are removed so the credentials can only come from the login form; the last two
		// checks show that the login stored a new active profile holding them.
		SettingsManager.removeAllUserProfiles(app);
		LoginActivity login = loginScreen(u, PASSWORD);
		Intent r = tap("login", () -> login.findViewById(R.id.button_sign_in).performClick());
		assertEquals(0, CloakService.getStatus(r));
		assertTrue(login.isFinishing());
		follow(CloakFilesActivity.class);
		assertEquals(u, SettingsManager.getActiveUserProfile(app).getUsername());
		assertEquals(PASSWORD, SettingsManager.getActiveUserProfile(app).getPassword());
	}

	@Test
	public void loginScreenChecksInput() {
		// Checks run in order: with both fields empty the email error comes first, then a valid
		// email with the three-letter password abc fails the strength check.
		LoginActivity login = show(LoginActivity.class, new Intent(app, LoginActivity.class));
		login.findViewById(R.id.button_sign_in).performClick();
		assertEquals(text(R.string.error_invalid_email), toast());
		((EditText) login.findViewById(R.id.text_username)).setText("bob@example.com");
		((EditText) login.findViewById(R.id.text_password)).setText("abc");
		login.findViewById(R.id.button_sign_in).performClick();
		assertEquals(text(R.string.weak_password_message), toast());
	}

	@Test
	public void twoFactorCodeCompletesLogin() throws Exception {
		String u = signedIn("mfa");
		restart();
		backend().enableMfa(u);
		LoginActivity login = loginScreen(u, PASSWORD);
		// With two-factor sign-in on, the first login replies 100028 instead of 0, and the
		// operation dialog switches to the code prompt.
		assertEquals(100028, CloakService.getStatus(tap("login", () -> login.findViewById(R.id.button_sign_in).performClick())));
		assertEquals(Constants.TAG_MFA_CODE, login.getOperationDialog().getStringTag());
		// An empty entry and one containing a letter are both refused on the screen itself, with
		// no operation reply to wait for, so enter is not wrapped in tap here.
		for (String bad : new String[] {"", "12a"}) {
			enter(login, bad);
			assertEquals(text(R.string.mfa_must_be_number), toast());
		}
		Intent r = tap("login", () -> enter(login, String.valueOf(backend().mfaCode(u))));
		assertEquals(0, CloakService.getStatus(r));
		follow(CloakFilesActivity.class);
	}

	@Test
	public void failedAutoSignInLeavesTheCertificateStepOpen() throws Exception {
		String u = verifiedUser("recover");
		startOperation(app, CloakOperations.createIntent(app, "login", 3L).putExtra(Constants.EX_USERNAME, u)
				.putExtra(Constants.EX_PASSWORD, PASSWORD), "login");
		// a key kept only on the user's other device
		startOperation(app, CloakOperations.createIntent(app, "create_certificate", 4L)
				.putExtra(CloakService.Params.CreateCert.STORE_WITH_BELVIVIK.name(), false), "create_certificate");
		restart();
		// After the restart the local certificate rows are deleted, and the key was stored only
		// off this device. The background login then replies 100013, and CertificateActivity is
		// the one activity started.
		app.getContentResolver().delete(com.belvivik.db.tables.Certificate.getUri(app), null, null);
		List<Intent> login = listen("login");
		show(CloakFilesActivity.class, new Intent(app, CloakFilesActivity.class));
		assertEquals(100013, CloakService.getStatus(await(login, "login")));
		settle();
		assertEquals(Arrays.asList("CertificateActivity"), started());
	}
}
