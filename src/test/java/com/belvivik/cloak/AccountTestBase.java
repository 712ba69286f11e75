/*
 * Drives the app's screens under Robolectric. It builds activities, remembers each one's
 * controller so its lifecycle can be replayed, and after every step calls settle so that started
 * services and main-looper work finish. tap calls listen before the action and await after it, so
 * a result sent while the action runs is not missed. The dialog helpers reach into an
 * OperationActivity's operation dialog and click its views.
 */
package com.belvivik.cloak;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.belvivik.cloak.ui.LoginActivity;
import com.belvivik.ui.OperationActivity;
import com.belvivik.ui.OperationDialog;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the account job tests: screens as Android shows them, and users the backend knows. */
public abstract class AccountTestBase extends AppTestBase {


	/**
	 * Keyed by activity instance and filled only by show, so comeBack on an activity not opened
	 * through show finds no controller and throws. Entries are never removed while the test object
	 * lives.
	 */
	private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

	/** Creates, starts and resumes the activity, then lets the app run. */
	protected <T extends Activity> T show(Class<T> c, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
		controllers.put(controller.get(), controller);
		settle();
		return controller.get();
	}

	/** The user leaves the screen for another app's and comes back to it. */
	protected void comeBack(Activity a) {
		// Replays the calls in the order Android makes them when a screen is left and shown again.
		controllers.get(a).pause().stop().restart().start().resume();
		settle();
	}

	/** Shows the activity the app started last, which must be of class c. */
	protected <T extends Activity> T follow(Class<T> c) {
		// Removes the newest recorded start from Robolectric's list, so an activity that follow
		// takes never appears in started.
		Intent i = shadowOf(app).getNextStartedActivity();
		assertNotNull("no activity started", i);
		assertEquals(c.getName(), i.getComponent().getClassName());
		return show(c, i);
	}

	/** The classes of the activities the app started since the last look, in the order started. */
	protected List<String> started() {
		List<String> names = new ArrayList<>();
		// The shadow returns the newest intent first, so inserting at the front restores start
		// order: starts A then B are read as B, A and listed as A, B. The regex drops everything
		// up to the last dot, so ".ui.LoginActivity" becomes "LoginActivity".
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
			names.add(0, i.getComponent().getShortClassName().replaceFirst(".*\\.", ""));
		return names;
	}

	/** Runs the action (a tap) and waits for the result of the operation it starts, as the screen gets it. */
	protected Intent tap(String op, Runnable action) {
		// Registers before the action runs so that a result broadcast fired during the tap is
		// still caught.
		List<Intent> got = listen(op);
		action.run();
		Intent r = await(got, op);
		// Runs the app once more so the screen reacts to the result before the test looks at it.
		settle();
		return r;
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected String text(int id) {
		return app.getString(id);
	}

	/** The message of the dialog the screen shows. */
	protected static String dialogText(OperationActivity a) {
		OperationDialog d = a.getOperationDialog();
		assertNotNull("no dialog", d);
		// Reads the message from the arguments the dialog fragment was created with, not from its
		// views.
		return d.getArguments().getString(OperationDialog.ARG_MESSAGE);
	}

	/** Presses a button of the alert the screen shows. */
	protected void press(OperationActivity a, int which) {
		// The cast holds only when the operation dialog is an AlertDialog; which is one of the
		// DialogInterface button constants.
		Dialog d = a.getOperationDialog().getDialog();
		((AlertDialog) d).getButton(which).performClick();
		settle();
	}

	/** Types into the text dialog the screen shows and presses OK. */
	protected void enter(OperationActivity a, String text) {
		Dialog d = a.getOperationDialog().getDialog();
		((EditText) d.findViewById(OperationDialog.VIEW_EDIT_TEXT)).setText(text);
		// The OK button's id comes from the ui library's R class, while the password dialog below
		// uses the app's own R.
		d.findViewById(com.belvivik.ui.R.id.button_ok).performClick();
		settle();
	}

	/** Fills the password dialog the screen shows (old password only where it asks for it) and presses Change. */
	protected void changePassword(OperationActivity a, String old, String password, String confirm) {
		Dialog d = a.getOperationDialog().getDialog();
		((EditText) d.findViewById(R.id.et_old_password_field)).setText(old);
		((EditText) d.findViewById(R.id.et_password_field)).setText(password);
		((EditText) d.findViewById(R.id.et_password_confirm_field)).setText(confirm);
		d.findViewById(R.id.button_change).performClick();
		settle();
	}

	/** The login screen, with the user name and password typed in. */
	protected LoginActivity loginScreen(String user, String password) {
		// Builds a new LoginActivity each time rather than reusing one shown earlier.
		LoginActivity login = show(LoginActivity.class, new Intent(app, LoginActivity.class));
		((EditText) login.findViewById(R.id.text_username)).setText(user);
		((EditText) login.findViewById(R.id.text_password)).setText(password);
		return login;
	}

	/** As in a new process: nothing stays in memory, only what the app stored. */
	protected void restart() throws Exception {
		// Drops state first and then sets the API setting and the application reference again,
		// just as the next test's @Before would.
		dropAppState();
		pointAppAtBackend();
	}
}
