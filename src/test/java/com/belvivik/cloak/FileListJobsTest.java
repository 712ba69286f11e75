/*
 * Exercises the files screen end to end: cloaking and uncloaking from a row's context menu,
 * opening cloaked files through VIEW intents as different users, saving text edits, following
 * folder changes across a screen restart, and the open, rename and delete row actions. Each test
 * signs a user in through the base class, writes plain files into the app's folder, and reads
 * results from three places. These are operation result intents caught with listen and await, the
 * files table through row, and the list rows through listed, which polls until the expected count
 * appears.
 */
package com.belvivik.cloak;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.Menu;
import android.widget.EditText;

import com.belvivik.cloak.db.AppFile;
import com.belvivik.cloak.ui.CloakFilesActivity;
import com.belvivik.cloak.ui.FileFragment;
import com.belvivik.cloak.ui.TextEntryActivity;
import com.belvivik.cloak.util.CloakFileManager;
import com.belvivik.cloak.utils.CloakUtils;
import com.belvivik.ui.util.StatusMessageHelper;
import com.belvivik.ws.client.cloak.CloakLicenseClient;
import com.belvivik.ws.criteria.CloakLicenseCriteria;
import com.belvivik.ws.proxy.ServiceProxyManager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Cloak from the list, uncloak, the file list and the actions on its rows. */
public class FileListJobsTest extends FilesTestBase {

	@Test
	public void fileCloakedFromTheListIsListedLicensedAndPosted() throws Exception {
		String u = signedIn("erin");
		File dir = CloakUtils.getDir(app);
		File plain = write(new File(dir, "notes.txt"), "my notes");
		// list_files fills the files table so the screen shows the plain file as soon as it opens.
		listFiles();
		CloakFilesActivity a = filesScreen(null);
		FileFragment ff = fileList(a);
		assertEquals(Arrays.asList(plain.getPath()), listed(ff, 1));

		// The listener is registered before the menu tap so the cloak_file result cannot be
		// missed.
		List<Intent> got = listen("cloak_file");
		fromContextMenu(ff, plain, R.string.action_cloak_document);
		assertEquals(0, status(await(got, "cloak_file")));
		File clk = new File(dir, "notes.clk");
		// The .clk file is listed next to the plain one, so two rows are expected.
		assertEquals(2, listed(ff, 2).size());
		AppFile af = row(clk);
		assertTrue(af.isCloakFile());
		assertEquals("notes.txt", af.getOriginalName());
		assertEquals(Arrays.asList(u), af.getRecipients());
		// The document id in the cloaked file's metadata is the resource both the licence query
		// and the last backend event refer to.
		String docId = CloakFileManager.getCloakData(clk).getMetadata().id;
		CloakLicenseCriteria criteria = new CloakLicenseCriteria();
		criteria.setRecipient(u);
		criteria.setResource(docId);
		assertEquals(1, new CloakLicenseClient(ServiceProxyManager.getInstance(app)).list(criteria).size());
		// The most recent backend event is taken as the one this cloak posted.
		Map<String, Object> event = backend().events().get(backend().events().size() - 1);
		assertEquals(Arrays.asList("CLOAK", docId, u), Arrays.asList(event.get("type"), event.get("resourceId"), event.get("recipientUsername")));

		// A cloak that fails (the file went away meanwhile) tells the user why.
		got = listen("cloak_file");
		fromContextMenu(ff, plain, R.string.action_cloak_document);
		// The plain file is removed between the tap and waiting for the result, so the operation
		// reports 100008.
		assertTrue(plain.delete());
		assertEquals(100008, status(await(got, "cloak_file")));
		settle();
		// The dialog must show the same text StatusMessageHelper gives for that status.
		assertEquals(StatusMessageHelper.getMessage(a, 100008, (String) null), dialogText(a));
	}

	@Test
	public void cloakedFileOpensForOwnerAndRecipientOnly() throws Exception {
		String bob = signedIn("bob");
		logout();
		String carol = signedIn("carol");
		logout();
		String alice = signedIn("alice");
		// alice cloaks the text for bob only; carol is a user the file was not cloaked for.
		File clk = cloaked("plan", "the plan", bob);
		// A copy outside the app's folder is later opened by each user through a VIEW intent, as a
		// received attachment would be.
		File mailed = new File(app.getCacheDir(), "plan.clk");
		Files.copy(clk.toPath(), mailed.toPath());

		CloakFilesActivity a = filesScreen(null);
		List<Intent> got = listen("uncloak_file");
		fromContextMenu(fileList(a), clk, R.string.uncloak);
		assertEquals(0, status(await(got, "uncloak_file")));
		settle();
		// The owner's uncloak writes plan.txt into the app's folder and announces it with a toast.
		assertEquals(a.getString(R.string.msg_uncloaked, "plan.txt"), ShadowToast.getTextOfLatestToast());
		assertEquals("the plan", read(new File(CloakUtils.getDir(app), "plan.txt")));
		fromContextMenu(fileList(a), clk, R.string.share);
		// Share starts a chooser, so the send intent and its stream are read from the chooser's
		// EXTRA_INTENT.
		Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(clk), share.getParcelableExtra(Intent.EXTRA_STREAM));
		// Read permission is granted first; the uncloak menu action then starts a picker whose
		// result is fed back by receiveResult.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		shadowOf(a).clickMenuItem(R.id.action_uncloak_document);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File(CloakUtils.getDir(app), "plan.txt"))));
		settle();
		// Picking the plain plan.txt is not accepted and the user is asked to pick a cloak file.
		assertEquals(a.getString(R.string.please_select_cloak_file), dialogText(a));
		// A picked file that is not cloaked is offered for cloaking.
		File junk = write(new File(app.getCacheDir(), "junk.clk"), "not cloaked");
		got = listen("uncloak_file");
		shadowOf(a).clickMenuItem(R.id.action_uncloak_document);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(junk)));
		// A .clk name is not enough: contents that were never cloaked give status 100031.
		assertEquals(100031, status(await(got, "uncloak_file")));
		settle();
		pressDialogButton(a, DialogInterface.BUTTON_POSITIVE);
		// The positive button starts an activity on the same picked file.
		assertEquals(Uri.fromFile(junk), shadowOf(a).getNextStartedActivity().getData());
		logout();

		assertEquals(0, login(bob));
		// bob is a named recipient, so the mailed copy opens with status 0 and yields the same
		// plan.txt.
		view(mailed, 0);
		assertEquals("the plan", read(new File(CloakUtils.getDir(app), "plan.txt")));
		logout();

		assertEquals(0, login(carol));
		// carol is refused with 100012, and the dialog offers to request the key from alice, the
		// creator.
		a = view(mailed, 100012);
		assertEquals(a.getString(R.string.key_request_confirmation, alice), dialogText(a));
		a = view(junk, 100031);
		assertEquals(a.getString(R.string.not_cloak_file), dialogText(a));
		File newer = new File(app.getCacheDir(), "newer.clk");
		// These few bytes give status 100030 when viewed, shown as the please-update message.
		Files.write(newer.toPath(), new byte[] {0x43, 0x4C, 0x4B, 0x00, 0x02});
		a = view(newer, 100030);
		assertEquals(a.getString(R.string.please_update), dialogText(a));
	}

	@Test
	public void noteEditsAreSavedOrStayOpen() throws Exception {
		signedIn("kim");
		File notes = write(new File(CloakUtils.getDir(app), "notes.txt"), "old");
		TextEntryActivity t = open(TextEntryActivity.class, new Intent(app, TextEntryActivity.class)
				.putExtra(com.belvivik.cloak.utils.Constants.EX_PATH, notes.getPath())).get();
		((EditText) t.findViewById(R.id.et_fileData)).setText("new");
		// The file can no longer be written: the edits stay on screen.
		assertTrue(notes.delete() && notes.mkdir());
		// Replacing the file with a directory of the same name makes the save from the Menu.FIRST
		// item fail; the error toast shows and the screen stays open.
		shadowOf(t).clickMenuItem(Menu.FIRST);
		assertEquals(t.getString(R.string.error_io), ShadowToast.getTextOfLatestToast());
		assertFalse(t.isFinishing());
		assertTrue(notes.delete());
		// With the directory removed, the same item writes the file and finishes the screen.
		shadowOf(t).clickMenuItem(Menu.FIRST);
		assertTrue(t.isFinishing());
		assertEquals("new", read(notes));
	}

	@Test
	public void listFollowsTheFoldersAndComesBack() throws Exception {
		signedIn("fred");
		File first = write(new File(CloakUtils.getDir(app), "a.txt"), "a");
		listFiles();
		// The controller is kept so the screen's lifecycle can be driven by hand below.
		ActivityController<CloakFilesActivity> c = open(CloakFilesActivity.class, null);
		settle();
		CloakFilesActivity a = c.get();
		FileFragment ff = fileList(a);
		assertEquals(Arrays.asList(first.getPath()), listed(ff, 1));
		assertTrue(first.delete());
		// The list drops the deleted file without any action from the test.
		assertEquals(0, listed(ff, 0).size());
		// The user leaves the app and comes back to the list.
		c.pause().stop().restart().start().resume();
		settle();
		File second = write(new File(CloakUtils.getDir(app), "b.txt"), "b");
		// After the screen comes back, the refresh action must still list a file written
		// meanwhile.
		shadowOf(a).clickMenuItem(R.id.action_refresh);
		assertEquals(Arrays.asList(second.getPath()), listed(ff, 1));
	}

	@Test
	public void rowsOpenRenameAndDelete() throws Exception {
		signedIn("gina");
		File dir = CloakUtils.getDir(app);
		File notes = write(new File(dir, "notes.txt"), "n");
		File todo = write(new File(dir, "todo.txt"), "t");
		listFiles();
		CloakFilesActivity a = filesScreen(null);
		FileFragment ff = fileList(a);
		listed(ff, 2);

		// Open-default starts the app's own TextEntryActivity with the path, while Open starts a
		// generic VIEW typed text/plain.
		fromContextMenu(ff, notes, R.string.action_open_default);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(TextEntryActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(notes.getPath(), open.getStringExtra(com.belvivik.cloak.utils.Constants.EX_PATH));
		fromContextMenu(ff, notes, R.string.action_open);
		open = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("text/plain", open.getType());

		// Watchers are stopped before renaming because of how Robolectric reports renames; see
		// stopFileWatchers.
		stopFileWatchers();
		fromContextMenu(ff, notes, R.string.action_rename);
		typeInDialog(a, "todo");
		assertEquals(a.getString(R.string.filename_taken), ShadowToast.getTextOfLatestToast());
		assertEquals("t", read(todo));
		typeInDialog(a, "diary");
		File diary = new File(dir, "diary.txt");
		assertEquals("n", read(diary));
		// The files table row follows the rename.
		assertEquals("diary.txt", row(diary).getOriginalName());

		fromContextMenu(ff, diary, R.string.action_delete);
		pressDialogButton(a, DialogInterface.BUTTON_POSITIVE);
		assertFalse(diary.exists());
		assertEquals(Arrays.asList(todo.getPath()), listed(ff, 1));
	}
}
