/*
 * Robolectric tests of sign-up: one walks from the login screen through sign-up and address
 * verification back to login, and the other checks the order of the sign-up form's input checks.
 * Activity results are passed back by hand through returnResult and ShadowActivity.receiveResult.
 * The hand-off that makes the login screen sign in is wrapped in tap so that its login reply can
 * be checked.
 */
package com.belvivik.cloak;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.belvivik.cloak.ui.CertificateActivity;
import com.belvivik.cloak.ui.LoginActivity;
import com.belvivik.ui.SignupActivity;
import com.belvivik.ui.VerificationActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sign up, verify the address (and resend the code), then the first login. */
public class SignUpJobsTest extends AccountTestBase {

	@Test
	public void signUpVerifyAndLogIn() {
		String u = newUser("new");
		LoginActivity login = show(LoginActivity.class, new Intent(app, LoginActivity.class));
		login.findViewById(R.id.sign_up).performClick();
		SignupActivity signup = follow(SignupActivity.class);
		fill(signup, u, PASSWORD, PASSWORD);
		((CheckBox) signup.findViewById(R.id.cb_agree_terms)).setChecked(true);
		((CheckBox) signup.findViewById(R.id.cb_receive_offers)).setChecked(true);
		// The signup reply must be status 0, and the ticked offers box reaches the backend as
		// receiving updates.
		assertEquals(0, CloakService.getStatus(tap("signup", () -> signup.findViewById(R.id.bt_sign_up).performClick())));
		assertEquals(Boolean.TRUE, backend().receivesUpdates(u));

		VerificationActivity verify = follow(VerificationActivity.class);
		// The first code is kept: after a resend it no longer verifies and the dialog shows
		// verification_failed, while the newly sent code succeeds.
		String first = backend().verificationCode(u);
		tap("send_verification_email", () -> verify.findViewById(R.id.bt_resend).performClick());
		assertEquals(text(R.string.verification_mail_sent), toast());
		assertNotEquals(first, backend().verificationCode(u));
		((EditText) verify.findViewById(R.id.et_verification_code)).setText(first);
		tap("email_verify", () -> verify.findViewById(R.id.bt_verify).performClick());
		assertEquals(text(R.string.verification_failed), dialogText(verify));
		((EditText) verify.findViewById(R.id.et_verification_code)).setText(backend().verificationCode(u));
		tap("email_verify", () -> verify.findViewById(R.id.bt_verify).performClick());
		assertEquals(text(R.string.account_verified), toast());

		// Results go back one screen at a time, verification to sign-up and then sign-up to login,
		// and only the second hand-off starts a login.
		returnResult(verify, signup);
		Intent r = tap("login", () -> returnResult(signup, login));
		assertEquals(7009, CloakService.getStatus(r)); // signed in; the key certificate is made next
		assertEquals(CertificateActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signUpScreenChecksInput() {
		SignupActivity signup = show(SignupActivity.class, new Intent(app, SignupActivity.class));
		// Checks run in order: the unticked terms box first, then the empty email, then a
		// confirmation password that differs from the first.
		signup.findViewById(R.id.bt_sign_up).performClick();
		assertEquals(text(R.string.agree_terms_conditions), toast());
		((CheckBox) signup.findViewById(R.id.cb_agree_terms)).setChecked(true);
		signup.findViewById(R.id.bt_sign_up).performClick();
		assertEquals(text(R.string.error_invalid_email), toast());
		fill(signup, "bob@example.com", PASSWORD, "secret2");
		signup.findViewById(R.id.bt_sign_up).performClick();
		assertEquals(text(R.string.toast_mismatch_password), toast());
	}

	private static void fill(SignupActivity signup, String email, String password, String confirm) {
		((EditText) signup.findViewById(R.id.et_email)).setText(email);
		((EditText) signup.findViewById(R.id.et_password)).setText(password);
		((EditText) signup.findViewById(R.id.et_confirm_password)).setText(confirm);
	}

	/** Hands the finished screen's result to the screen that started it for one. */
	private void returnResult(Activity finished, Activity caller) {
		// The screen must already be finishing, which means it has set its result code and data
		// and closed.
		assertTrue(finished.isFinishing());
		ShadowActivity s = shadowOf(finished);
		// Passing the intent that started the finished screen lets Robolectric match it to the
		// request the caller made; settle then lets the caller's follow-up work run.
		shadowOf(caller).receiveResult(finished.getIntent(), s.getResultCode(), s.getResultIntent());
		settle();
	}
}
