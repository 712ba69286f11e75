/*
 * Exercises the screens that cloak and share files: CloakShareActivity taking a file from another
 * app, the file list's cloak, share and add-recipient actions, the note editor, and a camera photo
 * that is edited and uploaded to Dropbox. Foreign content and the phone's contacts come from Rows,
 * a provider registered under a chosen authority that answers every query with fixed rows.
 * contacts waits for the screen's contact picker to fill, and tapContact touches the row showing a
 * given address. cloak pairs a button press with the cloak_file operation, and recipients reads a
 * .clk file's licences back to check who it was cloaked for, in the order they are stored.
 */
package com.belvivik.cloak;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.OpenableColumns;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.net.Uri;
import android.widget.EditText;

import com.belvivik.cloak.ui.CloakFilesActivity;
import com.belvivik.cloak.ui.CloakShareActivity;
import com.aviary.android.feather.sdk.EditorActivity;
import com.dropbox.client2.android.AuthActivity;
import com.belvivik.cloak.ui.TextEntryActivity;
import com.belvivik.cloak.util.CloakFileManager;
import com.belvivik.cloak.utils.CloakUtils;
import com.belvivik.security.License;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Cloak and share, photo, note, add recipients and contacts. */
public class CloakShareJobsTest extends FilesTestBase {

	/**
	 * One username per licence, in the stored order, so assertions on this list also check the
	 * order of recipients.
	 */
	private static List<String> recipients(File clk) throws Exception {
		List<String> users = new ArrayList<>();
		for (License l : CloakFileManager.getCloakData(clk).getLicenses())
			users.add(l.getRecipientUsername());
		return users;
	}

	/** Presses the screen's cloak button and waits for the cloak and the screen's answer to it. */
	private Intent cloak(CloakShareActivity a, int button) {
		// Used for every button that ends in a cloak, bt_done included when recipients are added.
		List<Intent> got = listen("cloak_file");
		a.findViewById(button).performClick();
		Intent r = await(got, "cloak_file");
		settle();
		return r;
	}

	@Test
	public void fileSharedFromAnotherAppIsCloakedForTheNamedRecipients() throws Exception {
		// bob signs up and signs out, so alice is the signed-in user and bob's address can later
		// be picked as a contact.
		String bob = signedIn("bob");
		logout();
		String alice = signedIn("alice");
		// A send intent with no stream gives the file access error and closes the screen.
		CloakShareActivity none = open(CloakShareActivity.class, new Intent(Intent.ACTION_SEND)).get();
		assertEquals(none.getString(R.string.error_file_access), ShadowToast.getTextOfLatestToast());
		assertTrue(none.isFinishing());

		// Another app's attachment, which its provider names.
		Uri stream = Uri.parse("content://com.example.mail/attachment/7");
		// Rows answers the resolver's name and size query for the attachment, and the input stream
		// supplier gives its content.
		Rows.provide(stream.getAuthority(), new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, new String[] {"minutes.txt", "7"});
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(stream, () -> new ByteArrayInputStream("minutes".getBytes()));
		Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, stream);
		ActivityController<CloakShareActivity> c = open(CloakShareActivity.class, send);
		CloakShareActivity a = c.get();
		settle();
		// et_text is the name field; the .clk below takes its value, and the restored name adds
		// the original extension.
		assertEquals("minutes", ((EditText) a.findViewById(R.id.et_text)).getText().toString());
		// The phone's contacts, asked for on first use; the picker stays once they are allowed.
		Rows.provide(ContactsContract.AUTHORITY, CONTACT_COLUMNS, new String[] {"1", "Bob", bob, "b1", null});
		a.findViewById(R.id.button_add_phone_contacts).performClick();
		// The request is kept so its answer can be handed to the screen after it is recreated.
		ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
		// The screen turns while the permission is asked for.
		a = c.recreate().get();
		settle();
		// Granting through the shadow first means the screen finds the permission held when it
		// handles the result.
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		// Waits for the picker to list at least one contact, then taps bob's row.
		tapContact(contacts(a, 1), bob);
		a.findViewById(R.id.bt_done).performClick();
		settle();
		// Someone without an account yet is registered, and cloaked for through the key the server keeps.
		String newcomer = newUser("newcomer");
		a.findViewById(R.id.button_add_email).performClick();
		typeInDialog(a, newcomer);
		assertEquals(0, status(cloak(a, R.id.bt_cloak)));
		File clk = new File(CloakUtils.getDir(app), "minutes.clk");
		assertEquals("minutes.txt", CloakFileManager.getCloakData(clk).getMetadata().name);
		// The recipients come out as the picked contact, then the sender, then the typed address.
		assertEquals(Arrays.asList(bob, alice, newcomer), recipients(clk));
		assertEquals(CloakFilesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());

		// Cloak & share: the name typed first stays on the preview screen, whose More shows the share button.
		a = open(CloakShareActivity.class, send).get();
		settle();
		((EditText) a.findViewById(R.id.et_text)).setText("minutes-final");
		// The first bt_cloak_share press leads to the preview rather than cloaking; bt_more
		// becomes visible there, and after it is pressed bt_cloak_share does the cloak.
		a.findViewById(R.id.bt_cloak_share).performClick();
		settle();
		View more = a.findViewById(R.id.bt_more);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		assertEquals(0, status(cloak(a, R.id.bt_cloak_share)));
		clk = new File(CloakUtils.getDir(app), "minutes-final.clk");
		assertEquals("minutes-final.txt", CloakFileManager.getCloakData(clk).getMetadata().name);
		// The next activity carries the share intent in EXTRA_INTENT, and that intent's stream is
		// the new .clk file.
		Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(clk), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void fileCloakedAndSharedFromTheListKeepsTheTypedName() throws Exception {
		signedIn("hana");
		// A plain file put in the cloak folder before the list is loaded, so the list shows it.
		File doc = new File(CloakUtils.getDir(app), "report.pdf");
		Files.write(doc.toPath(), new byte[] {1, 2, 3});
		listFiles();
		CloakFilesActivity files = filesScreen(null);
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		shadowOf(files).clickMenuItem(R.id.action_cloak_document);
		// The document picker's result comes back with the file's URI, and the screen starts
		// CloakShareActivity with EX_FILENAME report, the name without its extension.
		shadowOf(files).receiveResult(shadowOf(files).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(doc)));
		assertEquals("report", shadowOf(files).getNextStartedActivity().getStringExtra(CloakShareActivity.EX_FILENAME));
		// The list's context menu on report.pdf offers cloak and share, which opens the cloak
		// screen for that file.
		fromContextMenu(fileList(files), doc, R.string.action_cloak_share);
		ActivityController<CloakShareActivity> c = open(CloakShareActivity.class, shadowOf(files).getNextStartedActivity());
		((EditText) c.get().findViewById(R.id.et_text)).setText("q3");
		// The typed name q3 must survive a recreate of the screen.
		c.recreate();
		settle();
		CloakShareActivity a = c.get();
		assertEquals("q3", ((EditText) a.findViewById(R.id.et_text)).getText().toString());
		// Because the screen was opened for cloak and share, bt_cloak here also ends in a share,
		// whose stream is the .clk file.
		assertEquals(0, status(cloak(a, R.id.bt_cloak)));
		File clk = new File(CloakUtils.getDir(app), "q3.clk");
		// The original extension stays on the restored name: q3 plus .pdf.
		assertEquals("q3.pdf", CloakFileManager.getCloakData(clk).getMetadata().name);
		Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(clk), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/**
	 * Each test row gives its values in this column order: id, name, e-mail, lookup key and photo.
	 */
	private static final String[] CONTACT_COLUMNS = {"contact_id", "display_name", "data1", "lookup", "photo_thumb_uri"};

	/** Another app's provider (the phone's contacts, a mail app), answering each query with its rows. */
	public static class Rows extends ContentProvider {
		/**
		 * Set by provide right after the provider is created; every query then returns these
		 * columns and rows.
		 */
		private String[] columns;
		private String[][] rows;

		static void provide(String authority, String[] columns, String[]... rows) {
			// create(authority) registers the provider under that authority, so the app's resolver
			// reaches it; each call builds a new provider.
			Rows p = Robolectric.buildContentProvider(Rows.class).create(authority).get();
			p.columns = columns;
			p.rows = rows;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The URI, projection, selection and sort order are ignored, and every query returns
			// all rows.
			MatrixCursor c = new MatrixCursor(columns);
			for (String[] row : rows)
				c.addRow(row);
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// The same type is reported for every URI.
			return "text/plain";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The contact picker the screen shows, once it lists n contacts. */
	private RecyclerView contacts(CloakShareActivity a, int n) {
		RecyclerView list;
		// Polls up to 10 s, settling on each pass, for the list to exist with at least n rows; on
		// timeout it returns what it has, possibly null, and the caller's use of it fails.
		long end = System.currentTimeMillis() + 10000;
		do {
			settle();
			list = (RecyclerView) a.findViewById(R.id.contactList);
		} while ((list == null || list.getChildCount() < n) && System.currentTimeMillis() < end);
		return list;
	}

	/** Taps the row of the contact list that shows the e-mail address. */
	private static void tapContact(RecyclerView list, String email) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (email.equals(((TextView) row.findViewById(R.id.tv_email)).getText().toString())) {
				// A down and an up 10 ms apart, one pixel inside the row's top left corner, make
				// the tap the list's touch handling receives.
				long t = SystemClock.uptimeMillis();
				list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getLeft() + 1, row.getTop() + 1, 0));
				list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, row.getLeft() + 1, row.getTop() + 1, 0));
				return;
			}
		}
		// Reached only when no row shows the address.
		fail("No contact " + email);
	}

	@Test
	public void recipientPickedFromContactsIsAddedToACloakedFile() throws Exception {
		String bob = signedIn("bob");
		logout();
		String alice = signedIn("alice");
		// alice cloaks plan, and a copy of the .clk is kept in the cache as the copy sent out
		// before bob was added.
		File clk = cloaked("plan", "the plan");
		File mailed = new File(app.getCacheDir(), "plan.clk");
		Files.copy(clk.toPath(), mailed.toPath());


		// Two contacts, bob and one other, so the picker has more than the one row to choose from.
		Rows.provide(ContactsContract.AUTHORITY, CONTACT_COLUMNS, new String[] {"1", "Bob", bob, "b1", null},
				new String[] {"2", "Zoe", "zoe@example.com", "z2", null});
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		CloakFilesActivity files = filesScreen(null);
		fromContextMenu(fileList(files), clk, R.string.add_recipients);
		CloakShareActivity a = open(CloakShareActivity.class, shadowOf(files).getNextStartedActivity()).get();
		// Both contacts must be listed before the picker is used.
		RecyclerView list = contacts(a, 2);
		// Done with no contact chosen is refused with a toast.
		a.findViewById(R.id.bt_done).performClick();
		assertEquals(a.getString(R.string.at_least_one_recipient), ShadowToast.getTextOfLatestToast());
		tapContact(list, bob);
		// bt_done here cloaks again on cloak_file, and bob is appended after alice in the same
		// file.
		assertEquals(0, status(cloak(a, R.id.bt_done)));
		assertEquals(Arrays.asList(alice, bob), recipients(clk));
		logout();

		// Bob's copy from before has no licence for him; the server's does.
		assertEquals(0, login(bob));
		// view must answer status 0 on the old copy, and the restored text is read from plan.txt
		// in the cloak folder.
		view(mailed, 0);
		assertEquals("the plan", read(new File(CloakUtils.getDir(app), "plan.txt")));
	}

	@Test
	public void noteIsCloakedUnderItsTitle() throws Exception {
		String u = signedIn("ivy");
		File dir = CloakUtils.getDir(app);
		write(new File(dir, "todo.txt"), "t");
		TextEntryActivity t = open(TextEntryActivity.class, null).get();
		EditText title = (EditText) t.findViewById(R.id.et_fileName);
		EditText text = (EditText) t.findViewById(R.id.et_fileData);
		// A new note gets a generated title starting with note-.
		assertTrue(title.getText().toString().startsWith("note-"));
		// The first menu item saves; with empty text it is refused.
		shadowOf(t).clickMenuItem(Menu.FIRST);
		assertEquals(t.getString(R.string.no_data_in_file), ShadowToast.getTextOfLatestToast());
		text.setText("buy milk");
		// A slash in the title is refused as not valid.
		title.setText("a/b");
		shadowOf(t).clickMenuItem(Menu.FIRST);
		assertEquals(t.getString(R.string.enter_valid_title), ShadowToast.getTextOfLatestToast());
		title.setText("todo");
		shadowOf(t).clickMenuItem(Menu.FIRST);
		settle();
		assertEquals(t.getString(R.string.file_name_conflict), dialogText(t));

		title.setText("shopping");
		List<Intent> got = listen("cloak_text");
		shadowOf(t).clickMenuItem(Menu.FIRST);
		assertEquals(0, status(await(got, "cloak_text")));
		settle();
		assertTrue(t.isFinishing());
		File clk = new File(dir, "shopping.clk");
		assertEquals(Arrays.asList(u), recipients(clk));
		assertEquals("shopping.txt", CloakFileManager.getCloakData(clk).getMetadata().name);
		// The note is cloaked for its author only, recorded as shopping.txt, and no plain
		// shopping.txt is left in the folder.
		assertFalse(new File(dir, "shopping.txt").exists());
	}

	private static File picture(File f, int width, int height) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A blank width by height bitmap written as JPEG at quality 90.
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void photoIsCloakedWithItsPreviewAndItsLinkGoesToDropbox() throws Exception {
		String u = signedIn("jack");
		// An installed app is signed; the upload screen logs its signature.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature("00")};
		CloakFilesActivity files = filesScreen(null);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		shadowOf(files).clickMenuItem(R.id.action_new_photo);
		Intent camera = shadowOf(files).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera intent names its output file through EXTRA_OUTPUT; an 80 by 60 picture is
		// written there before the OK result is delivered with no data.
		File photo = picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 80, 60);
		shadowOf(files).receiveResult(camera, Activity.RESULT_OK, null);
		ActivityController<CloakShareActivity> c = open(CloakShareActivity.class, shadowOf(files).getNextStartedActivity());
		CloakShareActivity a = c.get();
		settle();
		// More opens the preview and "cloak and share".
		a.findViewById(R.id.bt_more).performClick();
		a.findViewById(R.id.iv_preview).performClick();
		Intent editor = shadowOf(a).getNextStartedActivityForResult().intent;
		// The editor is run through setup, and its result code and intent are handed back to the
		// share screen, as on return from editing.
		EditorActivity e = Robolectric.buildActivity(EditorActivity.class, editor).setup().get();
		shadowOf(a).receiveResult(editor, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
		File edited = new File(shadowOf(e).getResultIntent().getData().getPath());
		assertEquals(0, status(cloak(a, R.id.bt_cloak_share)));
		String name = photo.getName().replace(".jpg", "");
		File clk = new File(CloakUtils.getDir(app), name + ".clk");
		// The cloak file carries exactly one preview.
		assertEquals(1, CloakFileManager.getCloakData(clk).getPreviewList().size());
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(edited.getPath(), o);
		// The edited image comes out square even though the photo was 80 by 60.
		assertEquals(o.outWidth, o.outHeight);
		// The preview path of the list's row for the .clk must point to an existing file.
		assertTrue(new File(row(clk).getPreview()).exists());

		List<Intent> got = listen("upload_dropbox");
		a.findViewById(R.id.ll_upload).performClick();
		signInOnStandIn(AuthActivity.class, u);
		// Pausing and resuming after the Dropbox sign-in lets the screen go on with the upload.
		c.pause().resume();
		assertEquals(0, status(await(got, "upload_dropbox")));
		settle();
		// Uploads land under dropbox-standin, this one in Shared Files under the .clk name.
		File uploaded = new File(app.getFilesDir(), "dropbox-standin/Shared Files/" + name + ".clk");
		assertTrue(uploaded.exists());
		// The link shown is the uploaded file's file URI.
		assertEquals(Uri.fromFile(uploaded).toString(), ((TextView) a.findViewById(R.id.tv_link)).getText().toString());
		a.findViewById(R.id.bt_facebook).performClick();
		settle();
		// With no Facebook app installed, the share button shows a dialog saying so.
		assertEquals(a.getString(R.string.no_facebook_app), dialogText(a));
	}
}
