package com.belvivik.cloak;

import android.content.Intent;
import android.widget.EditText;

import com.belvivik.cloak.ui.CertificateActivity;
import com.belvivik.cloak.ui.CloakActivityLaunchActivity;
import com.belvivik.cloak.ui.CloakFilesActivity;
import com.belvivik.cloak.ui.LoginActivity;
import com.belvivik.util.SettingsManager;
import com.belvivik.ws.proxy.ServiceProxyManager;

import org.junit.Test;

import static org.junit.Assert.*;

/** J1 start and automatic sign-in, J3 local login with its two-factor code. */
public class SignInJobsTest extends AccountTestBase {

	@Test
	public void freshInstallStartsAtLoginScreen() {
		show(CloakActivityLaunchActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		CloakFilesActivity files = follow(CloakFilesActivity.class);
		assertTrue(files.isFinishing());
		assertFalse(follow(LoginActivity.class).isFinishing());
	}

	@Test
	public void storedProfileSignsInInBackground() throws Exception {
		String u = userWithCertificate("auto");
		dropAppState(); // a new process: only what is stored remains
		CloakFilesActivity files = show(CloakFilesActivity.class, new Intent(app, CloakFilesActivity.class));
		await(listen("login"), "login");
		settle();
		assertFalse(files.isFinishing());
		assertEquals(u, ServiceProxyManager.getInstance(app).getCredential().getUserName());
		assertTrue(ServiceProxyManager.getInstance(app).getCredential().isValid());
	}

	@Test
	public void localLoginOpensFilesScreen() throws Exception {
		String u = userWithCertificate("local");
		dropAppState();
		SettingsManager.removeAllUserProfiles(app);
		LoginActivity login = show(LoginActivity.class, new Intent(app, LoginActivity.class));
		((EditText) login.findViewById(R.id.text_username)).setText(u);
		((EditText) login.findViewById(R.id.text_password)).setText(PASSWORD);
		Intent r = tap("login", () -> login.findViewById(R.id.button_sign_in).performClick());
		assertEquals(0, CloakService.getStatus(r));
		assertTrue(login.isFinishing());
		follow(CloakFilesActivity.class);
		assertEquals(u, SettingsManager.getActiveUserProfile(app).getUsername());
		assertEquals(PASSWORD, SettingsManager.getActiveUserProfile(app).getPassword());
	}

	@Test
	public void loginScreenChecksInput() {
		LoginActivity login = show(LoginActivity.class, new Intent(app, LoginActivity.class));
		login.findViewById(R.id.button_sign_in).performClick();
		assertEquals(text(R.string.error_invalid_email), toast());
		((EditText) login.findViewById(R.id.text_username)).setText("bob@example.com");
		((EditText) login.findViewById(R.id.text_password)).setText("abc");
		login.findViewById(R.id.button_sign_in).performClick();
		assertEquals(text(R.string.weak_password_message), toast());
	}
}
