package com.belvivik.cloak;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.belvivik.ui.OperationActivity;
import com.belvivik.ui.OperationDialog;
import com.belvivik.ui.util.Constants;
import com.belvivik.ui.util.Operations;

/** Signed-in users for the certificate and file job tests, made through the app's own operations. */
public abstract class FilesTestBase extends AppTestBase {

	static final String PASSWORD = "secret1";

	static int status(Intent result) {
		return result.getIntExtra(Constants.EX_STATUS, -1);
	}

	/** A signed-up, verified user who has not signed in yet. */
	String verifiedUser(String name) {
		String u = newUser(name);
		Intent i = Operations.createIntent(app, "signup", null);
		i.putExtra(Constants.EX_USERNAME, u);
		i.putExtra(Constants.EX_PASSWORD, PASSWORD);
		assertEquals(0, status(startOperation(app, i, "signup")));
		Intent v = Operations.createIntent(app, "email_verify", null);
		v.putExtra(Constants.EX_EMAIL, u);
		v.putExtra(Constants.EX_VERIFICATION_CODE, backend().verificationCode(u));
		assertEquals(0, status(startOperation(app, v, "email_verify")));
		return u;
	}

	/** A user signed in with a certificate kept by the server. */
	String signedIn(String name) {
		String u = verifiedUser(name);
		assertEquals(7009, login(u));
		assertEquals(0, status(startOperation(app, CloakOperations.createIntent(app, "create_certificate", null), "create_certificate")));
		return u;
	}

	int login(String u) {
		Intent l = CloakOperations.createIntent(app, "login", null);
		l.putExtra(Constants.EX_USERNAME, u);
		l.putExtra(Constants.EX_PASSWORD, PASSWORD);
		l.putExtra(Constants.EX_PROVIDER, "login_belvivik");
		return status(startOperation(app, l, "login"));
	}

	void logout() {
		startOperation(app, CloakOperations.createIntent(app, "logout", null), "logout");
	}

	/** The message of the dialog the screen shows, or null. */
	static String dialogText(OperationActivity a) {
		OperationDialog d = a.getOperationDialog();
		return d == null ? null : d.getArguments().getString(OperationDialog.ARG_MESSAGE);
	}
}
