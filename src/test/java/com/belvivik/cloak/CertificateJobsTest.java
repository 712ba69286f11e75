/*
 * Drives the certificate screens end to end: a new user's first sign-in is routed to the
 * certificate screen, which creates a key certificate and backs it up to the server, Dropbox or
 * Box. Later sign-ins recover the certificate after the phone's copy is deleted. Each button press
 * is paired with listen and await on the named operation, and settle runs after each answer so the
 * screen can act on it. The current credential is looked up through ServiceProxyManager at each
 * check, and backups are read back as .cert files from the dropbox-standin and box-standin folders
 * under the app's files directory.
 */
package com.belvivik.cloak;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.belvivik.cloak.ui.CertificateActivity;
import com.belvivik.cloak.ui.CloakFilesActivity;
import com.belvivik.cloak.ui.LoginActivity;
import com.belvivik.cloak.utils.UserPreferences;
import com.belvivik.security.Certificate;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.SettingsManager;
import com.belvivik.ws.client.UserCredential;
import com.belvivik.ws.proxy.ServiceProxyManager;
import com.belvivik.ui.oauth.BoxSessionHelper;
import com.box.androidsdk.content.auth.OAuthActivity;
import com.dropbox.client2.android.AuthActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Create, back up and recover the user's key certificate. */
public class CertificateJobsTest extends FilesTestBase {

	/** Signs in on the login screen and returns the screen it opens next. */
	private Intent signInOnScreen(String u, int expected) {
		// The login screen is opened without an intent; the awaited status must equal expected
		// (7009 on a user's first login in both tests), and the activity the screen starts is
		// returned for the caller to open.
		LoginActivity la = open(LoginActivity.class, null).get();
		((EditText) la.findViewById(R.id.text_username)).setText(u);
		((EditText) la.findViewById(R.id.text_password)).setText(PASSWORD);
		// The listener for the login operation is taken before the sign-in click, so an answer
		// sent during the click is still there for await.
		List<Intent> got = listen("login");
		la.findViewById(R.id.button_sign_in).performClick();
		assertEquals(expected, status(await(got, "login")));
		// settle runs before the next started activity is read, since the screen starts it only
		// once it has handled the login answer.
		settle();
		return shadowOf(la).getNextStartedActivity();
	}

	/** Presses a button and waits for the operation it starts, then for the screen to handle it. */
	private Intent press(Activity a, int button, String op) {
		// Returns the operation's answer, not the next screen; callers pass it to status and read
		// the next screen from the shadow themselves.
		List<Intent> got = listen(op);
		a.findViewById(button).performClick();
		Intent r = await(got, op);
		settle();
		return r;
	}

	private UserCredential credential() {
		// Looked up on every call rather than kept, so each check sees whatever credential the
		// manager holds at that moment, including after a logout and a new login.
		return ServiceProxyManager.getInstance(app).getCredential();
	}

	@Test
	public void firstLoginCreatesCertificateKeptByServerAndBacksItUpLater() throws Exception {
		String u = verifiedUser("carl");
		Intent next = signInOnScreen(u, 7009);
		assertEquals(CertificateActivity.class.getName(), next.getComponent().getClassName());
		CertificateActivity ca = open(CertificateActivity.class, next).get();
		// The first click on bt_belvivik clears the server option, so bt_yes is refused with a
		// toast; the second click selects it again and the creation goes through.
		ca.findViewById(R.id.bt_belvivik).performClick();
		ca.findViewById(R.id.bt_yes).performClick();
		assertEquals(ca.getString(R.string.select_atleast_1backup_location), ShadowToast.getTextOfLatestToast());
		ca.findViewById(R.id.bt_belvivik).performClick();
		assertEquals(0, status(press(ca, R.id.bt_yes, "create_certificate")));
		assertEquals(CloakFilesActivity.class.getName(), shadowOf(ca).getNextStartedActivity().getComponent().getClassName());
		// The certificate stored for the user under the credential's cert id, kept to compare its
		// id with the Dropbox backup and the recovered one.
		Certificate mine = SettingsManager.getCertificate(app, u, credential().getCertId());
		// Backup later, from the file list's menu: the certificate the server keeps is backed up to Dropbox.
		CloakFilesActivity files = open(CloakFilesActivity.class, null).get();
		settle();
		shadowOf(files).clickMenuItem(R.id.action_backup_certificate);
		// The menu item starts the certificate screen again, now for backup; it is held in a
		// controller so it can be paused and resumed around the Dropbox sign-in.
		ActivityController<CertificateActivity> bc = open(CertificateActivity.class, shadowOf(files).getNextStartedActivity());
		bc.get().findViewById(R.id.bt_dropbox).performClick();
		signInOnStandIn(AuthActivity.class, u);
		// Pausing and resuming lets the screen pick up the finished Dropbox sign-in, as when it
		// comes back to the front.
		bc.pause().resume();
		List<Intent> dropbox = listen("backup_dropbox");
		bc.get().findViewById(R.id.bt_other_backup).performClick();
		assertEquals(0, status(await(dropbox, "backup_dropbox")));
		settle();
		assertTrue(bc.get().isFinishing());
		// The Dropbox upload lands under dropbox-standin, and its certificate id must be the one
		// created at first login.
		assertEquals(mine.getId(), backup(new File(app.getFilesDir(), "dropbox-standin")).getId());
		// The passphrase is kept so the recovered credential can be checked against it.
		String pass = credential().passphrase;
		assertNotNull(mine);
		// Recovery from the server: the next login on a phone that lost the certificate gets it back.
		app.getContentResolver().delete(com.belvivik.db.tables.Certificate.getUri(app), null, null);
		logout();
		assertEquals(0, login(u));
		assertEquals(mine.getId(), credential().getCertId());
		assertEquals(pass, credential().passphrase);
		assertEquals(mine.getId(), credential().getUserCertificate().getId());
		assertNotNull(SettingsManager.getCertificate(app, u, mine.getId()));
	}

	/** Waits until the Box sign-in the screen started has called back, then lets the screen catch up. */
	private void awaitBoxSignIn() {
		// Polls every 20 ms for at most 10 s; on timeout the loop just ends, leaving any failure
		// to the assertions that follow.
		long end = System.currentTimeMillis() + 10000;
		while (!BoxSessionHelper.getInstance(app).isSignedIn() && System.currentTimeMillis() < end)
			sleep(20);
		settle();
	}

	private Certificate backup(File store) throws Exception {
		// Walks the whole folder tree, so the .cert file is found in whatever subfolder the upload
		// used; exactly one must exist.
		File[] found = Files.walk(store.toPath()).map(java.nio.file.Path::toFile).filter(f -> f.getName().endsWith(".cert")).toArray(File[]::new);
		assertEquals(1, found.length);
		// The file holds UTF-8 JSON of a UserPreferences.BackupObj, whose certificate field is
		// returned.
		return JsonUtil.forJsonString(new String(Files.readAllBytes(found[0].toPath()), "UTF-8"), UserPreferences.BackupObj.class).certificate;
	}

	@Test
	public void certificateBackedUpToDropboxAndBoxIsRecoveredAfterItIsLost() throws Exception {
		String u = verifiedUser("dora");
		ActivityController<CertificateActivity> cc = open(CertificateActivity.class, signInOnScreen(u, 7009));
		CertificateActivity ca = cc.get();
		// bt_no is pressed instead of bt_yes, and the certificate is later created through
		// bt_other_backup once both services are signed in.
		ca.findViewById(R.id.bt_no).performClick();
		ca.findViewById(R.id.bt_dropbox).performClick();
		signInOnStandIn(AuthActivity.class, u);
		cc.pause().resume();
		ca.findViewById(R.id.bt_box).performClick();
		signInOnStandIn(OAuthActivity.class, u);
		// The Box sign-in calls back on its own time, so the test waits for a Box session before
		// going on.
		awaitBoxSignIn();
		// Both upload listeners are taken before the press, since create_certificate goes on to
		// start both backups.
		List<Intent> dropbox = listen("backup_dropbox"), box = listen("backup_box");
		assertEquals(0, status(press(ca, R.id.bt_other_backup, "create_certificate")));
		assertEquals(0, status(await(dropbox, "backup_dropbox")));
		assertEquals(0, status(await(box, "backup_box")));
		settle();
		assertEquals(ca.getString(R.string.certificate_backup_succeeded), ShadowToast.getTextOfLatestToast());
		assertTrue(ca.isFinishing());
		String certId = credential().getCertId();
		assertEquals(certId, backup(new File(app.getFilesDir(), "dropbox-standin")).getId());
		assertEquals(certId, backup(new File(app.getFilesDir(), "box-standin")).getId());

		// Recovery is tried once from each service; every round deletes the local certificate and
		// logs out first, so no round can reuse the one before it.
		for (int source : new int[] {R.id.bt_dropbox, R.id.bt_box}) {
			app.getContentResolver().delete(com.belvivik.db.tables.Certificate.getUri(app), null, null);
			logout();
			// With the certificate gone from the phone, login answers 100013 and the next screen
			// carries EX_RECOVER set to true.
			Intent next = signInOnScreen(u, 100013);
			assertTrue(next.getBooleanExtra(CertificateActivity.EX_RECOVER, false));
			CertificateActivity ra = open(CertificateActivity.class, next).get();
			ra.findViewById(R.id.bt_other_backup).performClick();
			assertEquals(ra.getString(R.string.select_at_least_1_recovery_source), ShadowToast.getTextOfLatestToast());
			ra.findViewById(source).performClick();
			// Called in both rounds; the loop ends as soon as a Box session exists or after 10 s,
			// so a Dropbox round may wait here up to that long.
			awaitBoxSignIn();
			assertEquals(0, status(press(ra, R.id.bt_other_backup, "recover_certificat")));
			assertEquals(CloakFilesActivity.class.getName(), shadowOf(ra).getNextStartedActivity().getComponent().getClassName());
			// The recovered certificate must be both the credential's own and the one stored under
			// the user.
			assertEquals(certId, credential().getUserCertificate().getId());
			assertEquals(certId, SettingsManager.getCertificate(app, u, certId).getId());
		}
	}
}
