/*
 * Tests key requests between a file's owner and a user the file was not cloaked for, through the
 * operations and through the files screen's message lists, dialogs, notification and sync adapter.
 * Before each test both users are signed up, the owner cloaks a file, and the recipient is refused
 * its key; the refused result's extras then feed every send_request. Users take turns through
 * switchTo, which first waits for background operations to finish. Messages are checked in the
 * provider table through rows, and screens are polled with until, since lists and operations
 * update in the background.
 */
package com.belvivik.cloak;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivik.cloak.ui.CloakActivity;
import com.belvivik.cloak.ui.CloakFilesActivity;
import com.belvivik.cloak.ui.KeyRequestActivity;
import com.belvivik.cloak.ui.MainPagerAdapter;
import com.belvivik.cloak.ui.MessageFragment;
import com.belvivik.db.tables.DbMessageInfo;
import com.belvivik.enumeration.MessageType;
import com.belvivik.security.License;
import com.belvivik.ui.OperationDialog;
import com.belvivik.ui.util.Operations;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.TransactionCache;
import com.belvivik.ws.proxy.CacheKeys;
import com.belvivik.ws.proxy.transaction.TaskExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * Key requests and messages between a file's owner and a recipient the owner did not
 * cloak it for, on the screens and operations the app uses.
 */
public class MessageJobsTest extends AppTestBase {

	/**
	 * The Android XML namespace, used to read attributes from the sync adapter's XML.
	 */
	private static final String NS = "http://schemas.android.com/apk/res/android";

	private String owner;
	private String recipient;
	/** The owner's cloaked file, and the uncloak result the recipient got for it. */
	private File clk;
	/**
	 * Its extras carry the creator and licence details that send_request needs.
	 */
	private Intent refused;
	/**
	 * Files screens opened by the test, destroyed in closeScreens.
	 */
	private final List<ActivityController<CloakFilesActivity>> screens = new ArrayList<>();

	/** The owner cloaks a file for no one else; the recipient, signed in, is refused its key. */
	@Before
	public void ownerCloaksRecipientIsRefused() throws Exception {
		// Android also tells the observers of URIs below a changed one, as the lists on
		// Messages/received|sent/<user> are; Robolectric tells only those at or above it.
		app.getContentResolver().registerContentObserver(DbMessageInfo.getUri(app), false, new ContentObserver(null) {
			// Each change to the messages URI is passed on to both users' received and sent URIs,
			// which the screen's lists watch.
			@Override
			public void onChange(boolean selfChange) {
				for (String u : new String[] {owner, recipient}) {
					app.getContentResolver().notifyChange(DbMessageInfo.getReceivedUri(app, u), null);
					app.getContentResolver().notifyChange(DbMessageInfo.getSentUri(app, u), null);
				}
			}
		});
		// signUpWithCertificate logs out first, so the owner, made second, ends up signed in.
		recipient = signUpWithCertificate("recipient");
		owner = signUpWithCertificate("owner");
		File plain = new File(app.getCacheDir(), "plan.txt");
		Files.write(plain.toPath(), "the plan".getBytes(StandardCharsets.UTF_8));
		Intent cloak = CloakOperations.createIntent(app, "cloak_file", null).setData(Uri.fromFile(plain));
		cloak.putExtra(CloakService.Params.Cloak.NAME.name(), "plan");
		// No recipients are given, so only the owner can open the file.
		Intent r = op(cloak);
		assertEquals(0, status(r));
		// The cloak result names where the .clk file was written.
		clk = new File(r.getStringExtra(CloakService.Params.Cloak.DEST.name()));
		switchTo(recipient);
		refused = op(CloakOperations.createIntent(app, "uncloak_file", null).setData(Uri.fromFile(clk)));
		assertEquals(100012, status(refused));
		// The refused result names the owner as creator, which the key request dialog shows.
		assertEquals(owner, refused.getStringExtra(CloakService.Params.Uncloak.RES_CREATOR_UNAME.name()));
	}

	/** In one round: request, fetch, approval, the granted key fetched and the file opened. */
	@Test
	public void fullRoundOwnerApprovesAndRecipientOpens() throws Exception {
		assertEquals(0, status(sendRequest()));
		switchTo(owner);
		Intent f = fetch();
		// The owner's fetch reports one received message, the request.
		assertEquals(1, f.getIntExtra(CloakService.Params.FetchMessage.RECEIVED.name(), -1));
		DbMessageInfo request = rows(owner).get(0);
		assertEquals(MessageType.REQ_CLK_LIC, request.getType());
		assertEquals(recipient, request.getSenName());
		assertEquals(0, status(answer(request, true)));

		switchTo(recipient);
		// Listening starts before the fetch, because the fetch itself starts download_license for
		// a granted key.
		List<Intent> download = listen("download_license");
		f = fetch();
		assertEquals(1, f.getIntExtra(CloakService.Params.FetchMessage.SENT.name(), -1));
		assertEquals(0, status(await(download, "download_license")));
		String doc = request.getDocId();
		// The granted licence is kept in TransactionCache under the recipient's cloak licence key
		// for the document, which lets the uncloak below succeed.
		assertNotNull(TransactionCache.getCachedItem(app, recipient, CacheKeys.getCloakLicense(recipient, doc), License.class, 0L));
		Intent open = op(CloakOperations.createIntent(app, "uncloak_file", null).setData(Uri.fromFile(clk)));
		assertEquals(0, status(open));
		assertEquals("the plan", read(open.getStringExtra(CloakService.Params.Uncloak.PATH.name())));
	}

	/** The refused uncloak on the files screen asks to request the key; Yes sends it to the owner. */
	@Test
	public void keyRequestFromUncloakDialog() {
		Account account = new Account(CloakActivity.ACCOUNT, CloakActivity.ACCOUNT_TYPE);
		CloakFilesActivity a = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(clk)));
		// The refused uncloak runs in the background, so the test waits for its dialog.
		until(() -> dialog(a, CloakFilesActivity.Tags.TAG_UNCLOAK) != null);
		AlertDialog ask = dialog(a, CloakFilesActivity.Tags.TAG_UNCLOAK);
		assertEquals(app.getString(R.string.key_request_confirmation, owner), shadowOf(ask).getMessage().toString());
		// The sync count is read before Yes so exactly one new sync request can be checked.
		int syncs = ShadowContentResolver.getStatus(account, CloakActivity.AUTHORITY).syncRequests;
		List<Intent> sent = listen("send_request");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(0, status(await(sent, "send_request")));
		settle();
		// the result closes the wait dialog and asks for a message sync
		assertNull(a.getOperationDialog());
		// The send_request result must also trigger one message sync for the app's account.
		assertEquals(syncs + 1, ShadowContentResolver.getStatus(account, CloakActivity.AUTHORITY).syncRequests);

		switchTo(owner);
		fetch();
		assertEquals(recipient, rows(owner).get(0).getSenName());
		// The request carries the document id of the cloaked file's licence.
		assertEquals(clkDocId(), rows(owner).get(0).getDocId());
	}

	/** A file with a preview shows it on the no-rights screen, whose Request button sends the request. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void keyRequestFromPreviewScreen() throws Exception {
		switchTo(owner);
		File png = new File(app.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// A small PNG is cloaked so the refused uncloak can offer a preview.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent cloak = CloakOperations.createIntent(app, "cloak_file", null).setData(Uri.fromFile(png));
		cloak.putExtra(CloakService.Params.Cloak.NAME.name(), "photo");
		cloak.putExtra(CloakService.Params.Cloak.PATH.name(), png.getPath());
		File photo = new File(op(cloak).getStringExtra(CloakService.Params.Cloak.DEST.name()));
		switchTo(recipient);
		CloakFilesActivity a = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(photo)));
		until(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult preview = shadowOf(a).getNextStartedActivityForResult();
		// The preview screen is started for a result with request code 501.
		assertEquals(501, preview.requestCode);
		// KeyRequestActivity is built from the intent the files screen started, since Robolectric
		// does not start it.
		KeyRequestActivity k = Robolectric.buildActivity(KeyRequestActivity.class, preview.intent).setup().get();
		assertEquals(app.getString(R.string.no_rights_to_image, owner),
				((TextView) k.findViewById(R.id.tv_preview_text)).getText().toString());
		k.findViewById(R.id.bt_request).performClick();
		assertTrue(k.isFinishing());
		List<Intent> sent = listen("send_request");
		// Its result is handed back to the files screen, which then sends the request.
		shadowOf(a).receiveResult(preview.intent, shadowOf(k).getResultCode(), shadowOf(k).getResultIntent());
		assertEquals(0, status(await(sent, "send_request")));

		switchTo(owner);
		fetch();
		assertEquals(recipient, rows(owner).get(0).getSenName());
	}

	/** Pulling the received list fetches the request; the notification opens that tab. */
	@Test
	public void pullToRefreshNotifiesAndOpensReceivedTab() {
		sendRequest();
		switchTo(owner);
		CloakFilesActivity a = open(new Intent());
		ListView list = list(a, MainPagerAdapter.RECEIVED_POS);
		List<Intent> fetched = listen("fetch_messages");
		pull(list);
		assertEquals(0, status(await(fetched, "fetch_messages")));
		// The count in the received tab's title arrives separately from the rows, so both are
		// awaited.
		until(() -> list.getCount() == 1 && tab(a, MainPagerAdapter.RECEIVED_POS).getText().toString().endsWith("(1)"));
		settle();
		assertEquals(recipient, ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
		assertEquals("plan.txt", ((TextView) list.getChildAt(0).findViewById(R.id.doc_name)).getText().toString());
		// The sent tab, with nothing in it, keeps its plain title.
		assertEquals(app.getString(R.string.requests), tab(a, MainPagerAdapter.SENT_POS).getText().toString());

		NotificationManager nm = (NotificationManager) app.getSystemService(Service.NOTIFICATION_SERVICE);
		// The new request is shown as a notification with id 12321, titled new request and naming
		// the recipient.
		Notification n = shadowOf(nm).getNotification(12321);
		assertEquals(app.getString(R.string.new_request), shadowOf(n).getContentTitle().toString());
		assertEquals(recipient, shadowOf(n).getContentText().toString());
		// Opening the notification's saved intent must select the received tab and clear the
		// notification.
		CloakFilesActivity shown = open(shadowOf(n.contentIntent).getSavedIntent());
		assertEquals(MainPagerAdapter.RECEIVED_POS, ((ViewPager) shown.findViewById(R.id.pager)).getCurrentItem());
		assertNull(shadowOf(nm).getNotification(12321));
	}

	/** Scrolling to the end of the list fetches older pages until none are left. */
	@Test
	public void scrollFetchesOlderPages() {
		// 41 requests give pages of 20: the pull shows 20, then each scroll to the last row adds a
		// page, 40 then 41.
		for (int i = 0; i < 41; i++)
			sendRequest();
		switchTo(owner);
		CloakFilesActivity a = open(new Intent());
		ListView list = list(a, MainPagerAdapter.RECEIVED_POS);
		pull(list);
		until(() -> list.getCount() == 20);
		for (int expected : new int[] {40, 41}) {
			list.setSelection(list.getCount() - 1);
			until(() -> list.getCount() == expected);
		}
		// With every page loaded, fetchOlder reports nothing more to fetch.
		assertFalse(MessageHelper.fetchOlder(a));
	}

	/** Tapping the request and Yes grants the key: the response goes out and the request is answered. */
	@Test
	public void approveFromReceivedList() {
		sendRequest();
		switchTo(owner);
		fetch();
		CloakFilesActivity a = open(new Intent());
		ListView list = list(a, MainPagerAdapter.RECEIVED_POS);
		until(() -> list.getCount() == 1);
		settle();
		List<Intent> read = listen("update_status");
		// Tapping the row first reports it as read through update_status, then shows the approval
		// dialog.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		assertEquals(0, status(await(read, "update_status")));
		AlertDialog ask = dialog(a, CloakFilesActivity.Tags.TAG_KEY_REQ);
		assertEquals(recipient + " wants access to the following file.\n\nplan.txt\n\n Approve ?", shadowOf(ask).getMessage().toString());
		List<Intent> answered = listen("send_response");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(0, status(await(answered, "send_response")));
		// Approving marks the owner's copy RESPONDED.
		assertEquals("RESPONDED", rows(owner).get(0).getStatus());

		switchTo(recipient);
		fetch();
		DbMessageInfo grant = rows(recipient).get(0);
		assertEquals(MessageType.RES_CLK_LIC, grant.getType());
		// The recipient's fetch brings the approving response.
		assertTrue(grant.isApproved());
	}

	/** A rejection, an answer to an answered request (1306) and to a withdrawn one (1304). */
	@Test
	public void rejectAlreadyAnsweredAndWithdrawn() {
		sendRequest();
		switchTo(owner);
		fetch();
		DbMessageInfo request = rows(owner).get(0);
		assertEquals(0, status(answer(request, false)));
		// A second answer to the same request is refused with 1306 and the status stays RESPONDED.
		assertEquals(1306, status(answer(request, false)));
		assertEquals("RESPONDED", rows(owner).get(0).getStatus());

		switchTo(recipient);
		List<Intent> download = listen("download_license");
		fetch();
		DbMessageInfo rejection = rows(recipient).get(0);
		assertEquals(MessageType.RES_CLK_LIC, rejection.getType());
		assertFalse(rejection.isApproved());
		// A rejection brings no licence, so no download starts and the file is still refused.
		assertTrue(download.isEmpty());
		assertEquals(100012, status(op(CloakOperations.createIntent(app, "uncloak_file", null).setData(Uri.fromFile(clk)))));

		sendRequest();
		switchTo(owner);
		fetch();
		DbMessageInfo second = rows(owner).get(0);
		switchTo(recipient);
		fetch();
		// The recipient deletes its copy of the second request, withdrawing it, so the owner's
		// answer gets 1304.
		assertEquals(0, status(delete(rows(recipient).get(0))));
		switchTo(owner);
		assertEquals(1304, status(answer(second, true)));
	}

	/** A granted key arrives with the fetch on the sent list, and the file then opens from the screen. */
	@Test
	public void grantedKeyOpensFile() {
		sendRequest();
		switchTo(owner);
		fetch();
		// The owner approves, so the recipient's next fetch brings the key.
		answer(rows(owner).get(0), true);
		switchTo(recipient);
		CloakFilesActivity a = open(new Intent());
		ListView list = list(a, MainPagerAdapter.SENT_POS);
		List<Intent> download = listen("download_license");
		pull(list);
		assertEquals(0, status(await(download, "download_license")));
		until(() -> list.getCount() == 1);
		settle();
		// The sent row now shows the approved time.
		assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.time)).getText().toString()
				.startsWith(app.getString(R.string.approved)));

		List<Intent> opened = listen("uncloak_file");
		open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(clk)));
		assertEquals(0, status(await(opened, "uncloak_file")));
		settle();
		assertEquals(app.getString(R.string.msg_uncloaked, "plan.txt"), ShadowToast.getTextOfLatestToast());
	}

	/** The owner's fetch reports delivery, the owner's tap reports reading; the unread count goes. */
	@Test
	public void deliveredAndReadReachTheRequester() {
		sendRequest();
		fetch();
		// After sending, the recipient's copy stays SENT until the owner fetches.
		assertEquals("SENT", rows(recipient).get(0).getStatus());
		switchTo(owner);
		List<Intent> delivered = listen("update_status");
		fetch();
		assertEquals(0, status(await(delivered, "update_status")));
		// The owner's fetch reports delivery through update_status.
		assertEquals("DELIVERED", rows(owner).get(0).getStatus());

		CloakFilesActivity a = open(new Intent());
		ListView list = list(a, MainPagerAdapter.RECEIVED_POS);
		until(() -> list.getCount() == 1 && tab(a, MainPagerAdapter.RECEIVED_POS).getText().toString().endsWith("(1)"));
		settle();
		List<Intent> read = listen("update_status");
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		assertEquals(0, status(await(read, "update_status")));
		// Neutral closes the dialog without answering; the tap alone made the request READ.
		dialog(a, CloakFilesActivity.Tags.TAG_KEY_REQ).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertEquals("READ", rows(owner).get(0).getStatus());
		// With no unread request left, the received tab's title loses its count.
		until(() -> tab(a, MainPagerAdapter.RECEIVED_POS).getText().toString().equals(app.getString(R.string.approvals)));

		switchTo(recipient);
		fetch();
		// The READ status reaches the recipient with its next fetch.
		assertEquals("READ", rows(recipient).get(0).getStatus());
	}

	/** Withdrawing a request from the sent list removes it here and, with the owner's next fetch, there. */
	@Test
	public void deleteFromSentList() {
		sendRequest();
		switchTo(owner);
		fetch();
		// The owner's copy shares its message id with the recipient's copy of the same request.
		String first = rows(owner).get(0).getMessageId();
		switchTo(recipient);
		sendRequest();
		fetch();
		CloakFilesActivity a = open(new Intent());
		ListView list = list(a, MainPagerAdapter.SENT_POS);
		until(() -> list.getCount() == 2);
		settle();
		// Child 0 is the newer request, since the remaining row carries the first request's
		// message id.
		list.showContextMenuForChild(list.getChildAt(0));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.action_delete), shadowOf(menu).getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		settle();
		List<Intent> deleted = listen("delete_message");
		dialog(a, CloakFilesActivity.Tags.TAG_DEL_MSG).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(0, status(await(deleted, "delete_message")));
		until(() -> list.getCount() == 1);
		assertEquals(first, rows(recipient).get(0).getMessageId());
		fetch();
		// A further fetch does not bring the deleted request back.
		assertEquals(1, rows(recipient).size());

		switchTo(owner);
		fetch();
		// The owner's next fetch removes its copy of the withdrawn request.
		assertEquals(1, rows(owner).size());
	}

	/** The message sync the files screen requests runs through the manifest's sync adapter and fetches messages. */
	@Test
	public void requestedSyncFetchesMessages() throws Exception {
		sendRequest();
		switchTo(owner);
		open(new Intent());
		Account account = new Account(CloakActivity.ACCOUNT, CloakActivity.ACCOUNT_TYPE);
		ShadowContentResolver.Status sync = ShadowContentResolver.getStatus(account, CloakActivity.AUTHORITY);
		// Opening the files screen requested one sync for the app's account and authority.
		assertEquals(1, sync.syncRequests);

		// Android's part: the sync adapter declared for the authority and account type, bound and started
		List<ResolveInfo> adapters = app.getPackageManager().queryIntentServices(
				new Intent("android.content.SyncAdapter").setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
		assertEquals(1, adapters.size());
		ServiceInfo si = adapters.get(0).serviceInfo;
		XmlResourceParser xml = app.getResources().getXml(si.metaData.getInt("android.content.SyncAdapter"));
		// The parser is advanced to the root element, where the authority and account type are
		// read.
		while (xml.getEventType() != XmlResourceParser.START_TAG)
			xml.next();
		assertEquals(CloakActivity.AUTHORITY, xml.getAttributeValue(NS, "contentAuthority"));
		assertEquals(CloakActivity.ACCOUNT_TYPE, xml.getAttributeValue(NS, "accountType"));
		// The adapter's service is created from the manifest class name and bound like the
		// platform does.
		Service service = Robolectric.buildService(Class.forName(si.name).asSubclass(Service.class)).create().get();
		List<Intent> fetched = listen("fetch_messages");
		// The binder call is made with the system uid as caller.
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")))
				.startSync(null, CloakActivity.AUTHORITY, account, sync.syncExtras);
		assertEquals(0, status(await(fetched, "fetch_messages")));
		assertEquals(recipient, rows(owner).get(0).getSenName());
	}

	// ---- users, operations and rows

	/** A new user, signed up, verified and given a certificate, who stays signed in. */
	private String signUpWithCertificate(String name) {
		logout();
		// signedIn signs up, verifies and gives a certificate to the new user.
		return signedIn(name);
	}

	private void logout() {
		assertEquals(0, status(op(CloakOperations.createIntent(app, "logout", null))));
	}

	private void switchTo(String u) {
		// Background work of the current user must finish before logging out, or it would run
		// under the next user.
		quiet();
		logout();
		assertEquals(0, login(u));
	}

	private Intent op(Intent i) {
		// The operation name is read from the intent itself.
		return startOperation(app, i, Operations.getOperation(i));
	}

	/** The signed-in recipient asks the owner for the key, with what the refused uncloak gave. */
	private Intent sendRequest() {
		// The refused uncloak's extras supply the creator and licence for the request.
		return op(CloakOperations.createIntent(app, "send_request", null, refused.getExtras()));
	}

	/** Fetches the messages and lets the operations the fetch starts finish. */
	private Intent fetch() {
		Intent r = op(CloakOperations.createIntent(app, "fetch_messages", null));
		// A fetch starts other operations, such as update_status and download_license, which are
		// awaited here.
		quiet();
		return r;
	}

	private Intent answer(DbMessageInfo request, boolean approved) {
		return op(CloakOperations.createIntent(app, "send_response", null)
				.putExtra(CloakService.Params.SendResponse.MESSAGE.name(), request)
				.putExtra(CloakService.Params.SendResponse.APPROVED.name(), approved));
	}

	private Intent delete(DbMessageInfo message) {
		return op(CloakOperations.createIntent(app, "delete_message", null)
				.putExtra(CloakService.Params.DeleteMessage.ID.name(), message));
	}

	/** The user's copies of messages, newest first. */
	private List<DbMessageInfo> rows(String user) {
		List<DbMessageInfo> rows = new ArrayList<>();
		// Only the given user's copies are read; each user keeps a separate copy of a message.
		try (Cursor c = app.getContentResolver().query(DbMessageInfo.getUri(app), null, "userName = ?",
				new String[] {user}, null)) {
			while (c.moveToNext())
				rows.add(DbMessageInfo.fromCursor(c));
		}
		return rows;
	}

	private String clkDocId() {
		// The licence from the refused uncloak gives the cloaked file's document id.
		return JsonUtil.forJsonString(refused.getStringExtra(CloakService.Params.Uncloak.RES_CREATOR_LICENSE.name()),
				License.class).getResourceId();
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	// ---- the files screen

	private CloakFilesActivity open(Intent intent) {
		// The intent always targets CloakFilesActivity, whatever it was built with.
		intent.setClass(app, CloakFilesActivity.class);
		screens.add(Robolectric.buildActivity(CloakFilesActivity.class, intent).setup());
		settle();
		return screens.get(screens.size() - 1).get();
	}

	/** Closes the screens: their receivers would otherwise hear the next test's results. */
	@After
	public void closeScreens() {
		// Background operations are awaited before the screens are destroyed.
		quiet();
		for (ActivityController<CloakFilesActivity> c : screens)
			c.pause().stop().destroy();
	}

	private static TextView tab(CloakFilesActivity a, int page) {
		// The tab strip's first child holds the tab views, one per page.
		return (TextView) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(page);
	}

	/** Opens a message tab by its title and gives its list. */
	private ListView list(CloakFilesActivity a, int page) {
		tab(a, page).performClick();
		settle();
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			// The fragment for a page is matched by its inbox flag: true for the received page,
			// false for the sent page.
			if (f instanceof MessageFragment && f.getArguments().getBoolean(MessageFragment.EX_INBOX) == (page == MainPagerAdapter.RECEIVED_POS)) {
				ListView list = ((MessageFragment) f).getListView();
				// The list counts as ready once either the list or its empty view is shown.
				until(() -> list.isShown() || list.getEmptyView().isShown());
				return list;
			}
		}
		throw new AssertionError("No list on page " + page);
	}

	/** Drags the list's pull-to-refresh layout down by its height. */
	private void pull(ListView list) {
		View v = list;
		// Walks up from the list to the enclosing pull-to-refresh layout.
		while (!(v instanceof PullToRefreshLayout))
			v = (View) v.getParent();
		long t = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		// Down at y 5, moves past the layout's height to 5 + height then 10 + height, then up, all
		// at x 5.
		float[] ys = {5, 5 + v.getHeight(), 10 + v.getHeight(), 10 + v.getHeight()};
		for (int i = 0; i < actions.length; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 5, ys[i], 0));
	}

	private static AlertDialog dialog(CloakFilesActivity a, CloakFilesActivity.Tags tag) {
		OperationDialog od = (OperationDialog) a.getSupportFragmentManager().findFragmentByTag(tag.name());
		// Null when no dialog with that tag is showing.
		return od == null ? null : (AlertDialog) od.getDialog();
	}

	/** Waits for the operations that others started, as a fetch starts update_status and download_license. */
	private void quiet() {
		// TaskExecutor's static executor is read by reflection so its active task count can be
		// checked.
		ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(TaskExecutor.class, "executor");
		settle();
		sleep(20);
		// Waits until no task runs and no service start is pending.
		until(() -> pool.getActiveCount() == 0 && shadowOf(app).peekNextStartedService() == null);
	}

	/** Runs the services and the main looper until the condition holds (up to 30 s). */
	private void until(BooleanSupplier condition) {
		// Fails the test with "Timed out" after 30 seconds; the condition is checked again after
		// each settle and 20 ms pause.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("Timed out", System.currentTimeMillis() < end);
			settle();
			sleep(20);
		}
	}
}
