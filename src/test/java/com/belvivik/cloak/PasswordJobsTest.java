/*
 * Tests the three password jobs: the forgot-password request, the change forced at login by a
 * temporary password, and a change made from Settings. Each starts from a user made by
 * verifiedUser or signedIn. It drives the screens and checks the operation status, the toast or
 * dialog text, and the password saved in the active profile.
 */
package com.belvivik.cloak;

import android.content.Intent;

import com.belvivik.cloak.ui.CloakFilesActivity;
import com.belvivik.cloak.ui.LoginActivity;
import com.belvivik.cloak.ui.SettingsActivity;
import com.belvivik.ui.util.Constants;
import com.belvivik.util.SettingsManager;

import org.junit.Test;

import static org.junit.Assert.*;

/** Forgot password, the password reset it forces at the next login, change password from Settings. */
public class PasswordJobsTest extends AccountTestBase {

	@Test
	public void forgotPasswordMailsATemporaryOne() {
		String u = verifiedUser("forgot");
		// The login screen is given the user and an empty password.
		LoginActivity login = loginScreen(u, "");
		login.findViewById(R.id.forgot_password).performClick();
		settle();
		// enter types the user name into the forgot-password dialog inside tap, so that
		// operation's result Intent is returned.
		Intent r = tap("forgot_password", () -> enter(login, u));
		assertEquals(0, CloakService.getStatus(r));
		assertEquals(text(R.string.reset_password_success), dialogText(login));
		assertNotNull(backend().temporaryPassword(u));
	}

	@Test
	public void temporaryPasswordMustBeChangedAtLogin() throws Exception {
		String u = signedIn("reset");
		// After restart the forgot_password operation is started directly with EX_USERNAME rather
		// than through the screens.
		restart();
		startOperation(app, CloakOperations.createIntent(app, "forgot_password", 1L).putExtra(Constants.EX_USERNAME, u),
				"forgot_password");
		// The temporary password is read from the backend and used to sign in.
		LoginActivity login = loginScreen(u, backend().temporaryPassword(u));
		// Login with the temporary password ends with status 100027, and the dialog left open is
		// tagged TAG_RESET, which is where the new password is entered.
		assertEquals(100027, CloakService.getStatus(tap("login", () -> login.findViewById(R.id.button_sign_in).performClick())));
		assertEquals(Constants.TAG_RESET, login.getOperationDialog().getStringTag());
		// Mismatched new passwords only show a toast; this call is not wrapped in tap.
		changePassword(login, null, "newpass1", "newpass2");
		assertEquals(text(R.string.toast_mismatch_password), toast());
		// The nested taps expect a change_password operation and, after it, a login.
		tap("login", () -> tap("change_password", () -> changePassword(login, null, "newpass1", "newpass1")));
		follow(CloakFilesActivity.class);
		assertEquals("newpass1", SettingsManager.getActiveUserProfile(app).getPassword());
	}

	@Test
	public void changePasswordFromSettings() {
		signedIn("change");
		// The login type is set before SettingsActivity is shown, as the settings() helper in
		// SettingsJobsTest does.
		SettingsManager.setLoginType(app, "login_belvivik");
		SettingsActivity settings = show(SettingsActivity.class, new Intent(app, SettingsActivity.class));
		settings.findViewById(R.id.bt_change_pwd).performClick();
		settle();
		// A wrong current password is rejected with a toast and runs outside tap, so no
		// change_password result is awaited.
		changePassword(settings, "wrong12", "newpass1", "newpass1");
		assertEquals(text(R.string.wrong_password), toast());
		Intent r = tap("change_password", () -> changePassword(settings, PASSWORD, "newpass1", "newpass1"));
		assertEquals(0, CloakService.getStatus(r));
		assertEquals(text(R.string.toast_password_changed), toast());
		assertEquals("newpass1", SettingsManager.getActiveUserProfile(app).getPassword());
	}
}
