/*
 * Base for the file and certificate job tests, built on AppTestBase's app, services, settle,
 * listen, await and startOperation. It tracks every screen a test opens so all of them are shut
 * down after the test. It drives dialogs and a file list's context menu the way a user would. It
 * also wraps the app's own operations: logout, list_files, cloak_file and the VIEW-started
 * uncloak. Most helpers call settle before and after they act so queued main-looper work and
 * background results are delivered before the next assertion.
 */
package com.belvivik.cloak;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.belvivik.cloak.db.AppFile;
import com.belvivik.cloak.ui.CloakFilesActivity;
import com.belvivik.cloak.ui.FileFragment;
import com.belvivik.cloak.utils.CloakUtils;
import com.belvivik.ui.OperationActivity;
import com.belvivik.ui.OperationDialog;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Signed-in users for the certificate and file job tests, made through the app's own operations. */
public abstract class FilesTestBase extends AppTestBase {

	/**
	 * Every controller made by open, in opening order, so closeScreens can end each one.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();

	/** A screen, created, started and resumed; it is closed at the end of the test. */
	<T extends Activity> ActivityController<T> open(Class<T> type, Intent i) {
		ActivityController<T> c = Robolectric.buildActivity(type, i);
		screens.add(c);
		// setup runs the create, start and resume steps before the controller is returned.
		return c.setup();
	}

	/**
	 * The screens of a test are closed, so work that ends after the test finds them gone.
	 */
	@After
	public void closeScreens() {
		// Each screen is paused, stopped and destroyed; a screen already finished or destroyed
		// throws, and that is ignored so the rest still close.
		for (ActivityController<?> c : screens) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished or closed
			}
		}
	}


	void logout() {
		// The logout result is not checked here.
		startOperation(app, CloakOperations.createIntent(app, "logout", null), "logout");
	}

	/** The message of the dialog the screen shows, or null. */
	static String dialogText(OperationActivity a) {
		OperationDialog d = a.getOperationDialog();
		// Null when no operation dialog is showing.
		return d == null ? null : d.getArguments().getString(OperationDialog.ARG_MESSAGE);
	}

	/**
	 * Robolectric reports a renamed file as deleted under its old name (Android reports MOVED_FROM,
	 * which the app's watcher ignores), so a test that renames stops the watchers as the service's
	 * end does.
	 */
	void stopFileWatchers() {
		// Calls onDestroy directly on the CloakService instance kept in services.
		services.get(CloakService.class.getName()).onDestroy();
	}

	void pressDialogButton(OperationActivity a, int which) {
		// Settling first lets the dialog appear; settling after lets the click's work and its
		// results run.
		settle();
		((AlertDialog) a.getOperationDialog().getDialog()).getButton(which).performClick();
		settle();
	}

	void typeInDialog(OperationActivity a, String text) {
		settle();
		Dialog d = a.getOperationDialog().getDialog();
		((EditText) d.findViewById(R.id.et_text)).setText(text);
		// No settle follows, so a toast raised by OK can be read right away, and a dialog kept
		// open can be typed into again.
		d.findViewById(R.id.button_ok).performClick();
	}

	/** The files screen of the signed-in user, opened with the given intent (may be null). */
	CloakFilesActivity filesScreen(Intent i) {
		CloakFilesActivity a = open(CloakFilesActivity.class, i).get();
		settle();
		return a;
	}

	static FileFragment fileList(CloakFilesActivity a) {
		// Null when the screen holds no FileFragment.
		for (android.support.v4.app.Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof FileFragment)
				return (FileFragment) f;
		return null;
	}

	/** The paths the list shows, once it shows n rows (the list reloads in the background). */
	List<String> listed(FileFragment ff, int n) {
		// Polls for up to 10 seconds; on timeout the last rows seen are returned so the caller's
		// assertion shows the mismatch.
		long end = System.currentTimeMillis() + 10000;
		List<String> paths = new ArrayList<>();
		do {
			settle();
			paths.clear();
			ListView lv = ff.getListView();
			for (int i = 0; i < lv.getAdapter().getCount(); i++) {
				// Each adapter item is a Cursor positioned on that row, and its PATH column holds
				// the file path.
				Cursor c = (Cursor) lv.getAdapter().getItem(i);
				paths.add(c.getString(c.getColumnIndex("PATH")));
			}
		} while (paths.size() != n && System.currentTimeMillis() < end);
		return paths;
	}

	/** Taps the file's row and picks the item from the context menu the list offers. */
	void fromContextMenu(FileFragment ff, File file, int item) {
		ListView lv = ff.getListView();
		// Asking for the current count only settles once and reads the paths; indexOf is -1 when
		// the file is not listed.
		int pos = listed(ff, lv.getAdapter().getCount()).indexOf(file.getPath());
		// The row on screen is bound again to the current list, as a layout pass would.
		lv.performItemClick(lv.getAdapter().getView(pos, lv.getChildAt(pos), lv), pos, lv.getAdapter().getItemId(pos));
		// The row tap shows the context menu as an AlertDialog, whose items are matched by their
		// text against the string resource.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		String title = ff.getString(item);
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			if (title.equals(menu.getListView().getAdapter().getItem(i).toString())) {
				((ShadowAlertDialog) shadowOf(menu)).clickOnItem(i);
				return;
			}
		}
		// Reached only when no menu item has the wanted title.
		fail("No menu item " + title);
	}

	static File write(File f, String text) throws Exception {
		// Text is stored as UTF-8, matching read.
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** The files screen opened by another app on the file (VIEW), after its uncloak result. */
	CloakFilesActivity view(File f, int expected) {
		List<Intent> got = listen("uncloak_file");
		// The files screen is opened with a VIEW on the file, and the uncloak it starts must end
		// with the expected status.
		CloakFilesActivity a = filesScreen(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
		assertEquals(expected, status(await(got, "uncloak_file")));
		settle();
		return a;
	}

	AppFile row(File f) {
		// The files table row with this exact path, or null; the cursor is closed either way.
		Cursor c = app.getContentResolver().query(AppFile.URI, null, "PATH = ?", new String[] {f.getPath()}, null);
		try {
			return c.moveToFirst() ? AppFile.fromCursor(c) : null;
		} finally {
			c.close();
		}
	}

	/** The list_files operation the app starts after each login. */
	void listFiles() {
		assertEquals(0, status(startOperation(app, CloakOperations.createIntent(app, "list_files", null), "list_files")));
	}

	/** A text cloaked by the signed-in user through the cloak_file operation; returns the .clk file. */
	File cloaked(String name, String text, String... recipients) throws Exception {
		// The plain text is written to the cache dir and passed as the intent data; the cloak is
		// expected to land in the app's folder as name.clk.
		Intent c = CloakOperations.createIntent(app, "cloak_file", null)
				.setData(Uri.fromFile(write(new File(app.getCacheDir(), name + ".txt"), text)));
		c.putExtra(CloakService.Params.Cloak.NAME.name(), name);
		c.putExtra(CloakService.Params.Cloak.RECIPIENTS.name(), new ArrayList<>(java.util.Arrays.asList(recipients)));
		assertEquals(0, status(startOperation(app, c, "cloak_file")));
		return new File(CloakUtils.getDir(app), name + ".clk");
	}
}
