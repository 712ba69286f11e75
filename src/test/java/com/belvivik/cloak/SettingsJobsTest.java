/*
 * Covers the settings actions (clearing the cache, the feedback link, signing out with and without
 * a network) and the local screen lock. settings() sets the login type before opening
 * SettingsActivity. The lock tests set OperationActivity's static lastActive two minutes into the
 * past, so opening CloakFilesActivity leads to LocalLoginActivity. unlockWith types a password,
 * clicks unlock and runs the main looper's delayed work.
 */
package com.belvivik.cloak;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.belvivik.cloak.ui.CloakActivityLaunchActivity;
import com.belvivik.cloak.ui.CloakFilesActivity;
import com.belvivik.cloak.ui.LoginActivity;
import com.belvivik.cloak.ui.SettingsActivity;
import com.belvivik.ui.LocalLoginActivity;
import com.belvivik.ui.OperationActivity;
import com.belvivik.ui.util.Constants;
import com.belvivik.util.SettingsManager;
import com.belvivik.util.TransactionCache;
import com.belvivik.ws.proxy.ServiceProxyManager;

import org.junit.Test;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings, sign out, screen lock with local unlock. */
public class SettingsJobsTest extends AccountTestBase {

	private SettingsActivity settings() {
		SettingsManager.setLoginType(app, "login_belvivik");
		return show(SettingsActivity.class, new Intent(app, SettingsActivity.class));
	}

	@Test
	public void settingsClearCacheAndLinks() throws Exception {
		String u = signedIn("settings");
		// A JSON string value under key "k" for this user, which clearing must remove.
		TransactionCache.putSmallStuffInCache(app, u, "k", "\"v\"");
		SettingsActivity settings = settings();
		settings.findViewById(R.id.bt_clear_cache).performClick();
		settle();
		press(settings, DialogInterface.BUTTON_POSITIVE);
		// Clearing may finish after press returns, so the check polls up to 100 times at 20 ms,
		// about two seconds, before the final assertion.
		for (int i = 0; i < 100 && TransactionCache.getCachedItem(app, u, "k", String.class, 0) != null; i++)
			sleep(20);
		assertNull(TransactionCache.getCachedItem(app, u, "k", String.class, 0));
		settings.findViewById(R.id.bt_feedback).performClick();
		// The feedback button starts an activity whose data is a mailto URI.
		assertEquals("mailto:support@vendor.example", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void signOutEndsTheSessionAndForgetsTheUser() {
		signedIn("signout");
		SettingsActivity settings = settings();
		settings.findViewById(R.id.bt_sign_out).performClick();
		settle();
		// Confirming the sign-out dialog runs the logout operation. Afterwards settings must
		// finish, the profile is gone, the credential is invalid and the login screen starts.
		tap("logout", () -> press(settings, DialogInterface.BUTTON_POSITIVE));
		assertTrue(settings.isFinishing());
		assertNull(SettingsManager.getActiveUserProfile(app));
		assertFalse(ServiceProxyManager.getInstance(app).getCredential().isValid());
		follow(LoginActivity.class);
	}

	@Test
	public void signOutNeedsNoNetwork() {
		signedIn("offline");
		SettingsActivity settings = settings();
		// A null active network means no connection, yet logout still returns 0 and clears the
		// profile.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		settings.findViewById(R.id.bt_sign_out).performClick();
		settle();
		assertEquals(0, CloakService.getStatus(tap("logout", () -> press(settings, DialogInterface.BUTTON_POSITIVE))));
		assertNull(SettingsManager.getActiveUserProfile(app));
	}

	@Test
	public void lockedScreenUnlocksWithThePassword() throws Exception {
		signedIn("lock");
		((Spinner) settings().findViewById(R.id.sp_local_login)).setSelection(1);
		assertEquals(60000L, SettingsManager.getScreenLockTimeout(app));
		LocalLoginActivity lock = lockAfterTwoMinutes();
		// A wrong password only shows a toast and leaves the lock screen open.
		unlockWith(lock, "wrong12");
		assertEquals(text(R.string.err_invalid_unlock_password), toast());
		unlockWith(lock, PASSWORD);
		assertTrue(lock.isFinishing());
		assertEquals(OperationActivity.RESULT_OK, shadowOf(lock).getResultCode());
	}

	@Test
	public void lockScreenRestoredInANewProcessTakesThePassword() throws Exception {
		String u = signedIn("restored");
		restart();
		// After restart the lock screen is opened directly with EX_CURRENT_USER and still accepts
		// the password.
		LocalLoginActivity lock = show(LocalLoginActivity.class,
				new Intent(app, LocalLoginActivity.class).putExtra(Constants.EX_CURRENT_USER, u));
		unlockWith(lock, PASSWORD);
		assertEquals(OperationActivity.RESULT_OK, shadowOf(lock).getResultCode());
	}

	@Test
	public void threeWrongPasswordsSignOut() throws Exception {
		signedIn("lockout");
		// The timeout is set directly here instead of through the spinner.
		SettingsManager.setScreenLockTimeout(app, 60000L);
		LocalLoginActivity lock = lockAfterTwoMinutes();
		unlockWith(lock, "wrong12");
		unlockWith(lock, "wrong12");
		// Only the third wrong attempt is wrapped in tap("logout"), since that one signs out.
		tap("logout", () -> unlockWith(lock, "wrong12"));
		assertEquals(text(R.string.err_too_many_unlock_attempts_logout), toast());
		// After logout the launch activity starts, then a login attempt, then the login screen.
		follow(CloakActivityLaunchActivity.class);
		tap("login", () -> follow(CloakFilesActivity.class)); // the password is gone: it fails
		follow(LoginActivity.class);
	}

	/** The files screen, reopened two minutes after the last use. */
	private LocalLoginActivity lockAfterTwoMinutes() throws Exception {
		// lastActive is a private static field, so it is made accessible and set with a null
		// target.
		Field lastActive = OperationActivity.class.getDeclaredField("lastActive");
		lastActive.setAccessible(true);
		// 120000 ms puts the last use two minutes back, past the one-minute timeout both lock
		// tests use.
		lastActive.set(null, System.currentTimeMillis() - 120000);
		show(CloakFilesActivity.class, new Intent(app, CloakFilesActivity.class));
		return follow(LocalLoginActivity.class);
	}

	private void unlockWith(LocalLoginActivity lock, String password) {
		((EditText) lock.findViewById(R.id.local_login_password)).setText(password);
		lock.findViewById(R.id.local_login_unlock).performClick();
		// idleFor runs main-looper tasks delayed up to two seconds after the click, then settle()
		// runs anything they queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		settle();
	}
}
