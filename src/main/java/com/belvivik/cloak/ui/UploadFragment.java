/*
 * Drives the upload step of sharing a cloaked file: it links a Dropbox account, asks the service
 * layer to upload the file, and then offers the returned link for sharing, Facebook posting or
 * clipboard copy. onCreate reads the file and preview paths from the arguments and builds the
 * Dropbox session from tokens saved for the current user. A click on the upload area either starts
 * the upload or begins Dropbox login, and onResume finishes the login, stores the tokens and
 * resumes the pending upload. The request id, link and uploading flag survive recreation through
 * saved state, and handleUpload applies the service result to the buttons.
 */
package com.belvivik.cloak.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvivik.cloak.CloakOperations;
import com.belvivik.cloak.CloakService;
import com.belvivik.cloak.R;
import com.belvivik.cloak.utils.UserPreferences;
import com.belvivik.ui.OpHandler;
import com.belvivik.ui.OperationDialog;
import com.belvivik.ui.OperationFragment;
import com.belvivik.ui.util.ApiHelper;
import com.belvivik.ui.util.DialogUtils;
import com.belvivik.util.StatusCode;
import com.belvivik.ws.proxy.ServiceProxyManager;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.TokenPair;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;
import com.facebook.widget.FacebookDialog;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Fragment handing all the actions needed by the upload.
 */
public class UploadFragment extends OperationFragment implements View.OnClickListener, View.OnLongClickListener, Session.StatusCallback {

	private static final int REQ_FB_POST = 1;
	private static final String EX_UPLOAD_REQUEST = "ex_upload_request";
	private Logger logger = LoggerFactory.getLogger(getClass());
	View mLink, mUpload;
	Button mPost, mShareLink;
	TextView mTextLink;
	TextView mSendToDropbox;
	android.widget.ImageView mPreview;
	ProgressBar mUploading;
	String mCloakFile, mPreviewFile;
	String mUploadLink;
	/**
	 * Id of the service request in flight; null when none is pending, and set back to null by
	 * handleUpload once a result is applied.
	 */
	Long mUploadRequest;
	/**
	 * True while an upload runs or while Dropbox login is underway for a wanted upload;
	 * setUploading keeps it in step with the spinner and the click listener.
	 */
	boolean mIsUploading = false;
	private static final String EX_UPLOAD_LINK = "ex_upload_link";
	private static final String EX_UPLOAD_ONGOING = "ex_upload_ongoing";
	private static final int LOADER_PREVIEW = 121211;
	String mUsername;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Bundle args = this.getArguments();
		mCloakFile = args.getString(CloakShareActivity.Args.ARG_FILENAME.name());
		mPreviewFile = args.getString(CloakShareActivity.Args.ARG_PREVIEW.name());

		// The user name picks the preferences file holding this user's Dropbox tokens, so it must
		// be read before dbBuildSession runs below.
		mUsername = ServiceProxyManager.getInstance(getActivity()).getCredential().userName;

		// dropbox init...
		AndroidAuthSession session = dbBuildSession();
		// The session carries stored tokens if both were saved; otherwise it stays unlinked until
		// startAuthentication succeeds.
		mApi = new DropboxAPI<AndroidAuthSession>(session);
		// May finish the hosting activity when the app key or manifest scheme is not set up.
		dbCheckAppKeySetup();

		// facebook init...
		uiHelper = new UiLifecycleHelper(getActivity(), this);
		// uiHelper must see every lifecycle call (onResume, onPause, onDestroy, onActivityResult)
		// so Facebook dialog results reach this fragment.
		uiHelper.onCreate(savedInstanceState);

		try {
			// Computes a SHA digest of each signing certificate of the package and logs it in
			// Base64; a missing package or digest algorithm is ignored and onCreate carries on.
			PackageInfo info = getActivity().getPackageManager().getPackageInfo("com.belvivik.cloak", PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md;
				md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String key = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				Log.d("KeyHash:", key);
			}
		} catch (PackageManager.NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {

		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		MenuItem item = menu.add(Menu.NONE, 2, 1, R.string.done);
		item.setIcon(R.drawable.check);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// With no container the fragment has no UI and returns before any view field is assigned.
		if (container == null) {
			return null;
		}
		View v = inflater.inflate(R.layout.upload_screen, container, false);
		mShareLink = (Button) v.findViewById(R.id.bt_share);
		mPost = (Button) v.findViewById(R.id.bt_facebook);
		mUploading = (ProgressBar) v.findViewById(R.id.pb_uploading);
		mUpload = (View) v.findViewById(R.id.ll_upload);
		mTextLink = (TextView) v.findViewById(R.id.tv_link);
		mSendToDropbox = (TextView) v.findViewById(R.id.tv_send_dropbox);
		mPreview = (ImageView) v.findViewById(R.id.iv_preview);

		// Restores the request id, link and uploading flag so the checks below can rebuild the
		// screen after recreation.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(EX_UPLOAD_REQUEST)) {
				mUploadRequest = savedInstanceState.getLong(EX_UPLOAD_REQUEST);
			}
			mUploadLink = savedInstanceState.getString(EX_UPLOAD_LINK);
			mIsUploading = savedInstanceState.getBoolean(EX_UPLOAD_ONGOING);
		}

		if (mPreviewFile == null) {
			mPreview.setVisibility(View.GONE);
		} else {
			mPreview.setImageURI(FileUtils.getUri(new File(mPreviewFile)));
		}
		mTextLink.setOnLongClickListener(this);
		mUpload.setOnClickListener(this);
		mPost.setOnClickListener(this);
		mShareLink.setOnClickListener(this);
		// All three controls start disabled; the branches below enable them according to the
		// request state.
		mUpload.setEnabled(false);
		mShareLink.setEnabled(false);
		mPost.setEnabled(false);

		// With a request id there are three cases: a finished result waiting in the helper is
		// applied now and marked handled; a request still running, or a login in progress, shows
		// the spinner; otherwise any earlier link is shown with share and post enabled. Upload
		// stays disabled here unless handleUpload re-enables it after a failure.
		if (mUploadRequest != null) {
			ApiHelper helper = getHelper();
			Intent res = getHelper().getResult(mUploadRequest);
			if (res != null) {
				// Copied because handleUpload sets mUploadRequest to null before the helper is
				// told the request was handled.
				Long request = mUploadRequest;
				this.handleUpload(res);
				helper.handled(request);
			} else if (helper.isHappening(mUploadRequest) || mIsUploading){
				this.setUploading(true);
			} else {
				setUploading(false);
				if (mUploadLink != null) {
					mTextLink.setText(mUploadLink);
					mShareLink.setEnabled(true);
					mPost.setEnabled(true);
				}
			}
		} else {
			// No request pending, so a new upload may be started.
			mUpload.setEnabled(true);
			setUploading(false);
			if (mUploadLink != null) {
				mTextLink.setText(mUploadLink);
				mShareLink.setEnabled(true);
				mPost.setEnabled(true);
				setUploading(false);
			}
		}

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// putLong takes a primitive, so the id is stored only when present; onCreateView checks
		// containsKey for the same reason.
		if (mUploadRequest != null) {
			outState.putLong(EX_UPLOAD_REQUEST, mUploadRequest);
		}
		if (mUploadLink != null) {
			outState.putString(EX_UPLOAD_LINK, mUploadLink);
		}
		outState.putBoolean(EX_UPLOAD_ONGOING, mIsUploading);
	}

	/**
	 * Status 0, which is also what a missing status extra reads as, stores and shows the link and
	 * enables share and post; any other status re-enables upload and shows an error dialog. Status
	 * 10003 shows the service's own message, other codes go through StatusCode.toString. The
	 * request id is cleared in both cases.
	 */
	@OpHandler("upload_dropbox")
	public void handleUpload(Intent data) {
		int status = data.getIntExtra(CloakService.EX_STATUS, 0);
		if (status == 0) {
			mUploadLink = data.getStringExtra(CloakService.Params.UploadDropbox.RES_URL.name());
			mTextLink.setText(mUploadLink);
		}
		mUpload.setEnabled(status != 0);
		mShareLink.setEnabled(status == 0);
		mPost.setEnabled(status == 0);
		setUploading(false);
		if (status != 0) {
			String msg = data.getStringExtra(CloakService.EX_ERR_MSG);
			String s = (status == 10003) ? msg : StatusCode.toString(status);
			CloakActivity ca = (CloakActivity) getActivity();
			ca.showOperationDialog("err", OperationDialog.DialogMode.MODE_ALERT.getDialog(ca).setTitle(R.string.error)
					.setText("Upload to Dropbox failed : " + s).setNeutralButton(android.R.string.ok).build());
		}
		mUploadRequest = null;
	}

	private void showToast(String msg) {
		DialogUtils.showToast(getActivity(), msg);
	}

	DropboxAPI<AndroidAuthSession> mApi;

	/**
	 * Shows keeping the access keys returned from Trusted Authenticator in a
	 * local store, rather than storing user name & password, and
	 * re-authenticating each time (which is not to be done, ever).
	 */
	private String[] dbGetKeys() {
		String[] ret = null;
		SharedPreferences prefs = getActivity().getSharedPreferences(UserPreferences.getPrefsName(mUsername), 0);
		String key = prefs.getString("DB_ACCESS_KEY", null);
		String secret = prefs.getString("DB_ACCESS_SECRET", null);
		// Returns null unless both key and secret are stored, so a half-written pair counts as not
		// linked.
		if (key != null && secret != null) {
			ret = new String[] { key, secret };
		}
		return ret;
	}

	/**
	 * Checks that the Dropbox app key is configured and that the manifest
	 * declares the matching auth scheme; finishes the activity otherwise.
	 */
	private void dbCheckAppKeySetup() {
		// Check to make sure that we have a valid app key
		if (UserPreferences.Dropbox.getAppKey().startsWith("CHANGE") || UserPreferences.Dropbox.getAppSecret().startsWith("CHANGE")) {
			// A key or secret beginning with CHANGE counts as unset; the activity is finished and
			// the return skips the manifest check.
			showToast("You must apply for an app key and secret from developers.dropbox.com, and add them to the DBRoulette ap before trying it.");
			getActivity().finish();
			return;
		}

		// Check if the app has set up its manifest properly.
		Intent testIntent = new Intent("android.intent.action.VIEW");
		// Builds a VIEW intent on db-<appkey>://1/test; if no activity resolves it, the Dropbox
		// login cannot come back to the app, so the activity is finished.
		String scheme = "db-" + UserPreferences.Dropbox.getAppKey();
		String uri = scheme + "://1/test";
		testIntent.setData(Uri.parse(uri));
		PackageManager pm = getActivity().getPackageManager();
		if (pm.queryIntentActivities(testIntent, 0).size() == 0) {
			showToast("URL scheme in your app's manifest is not set up correctly. You should have a "
					+ "com.dropbox.client2.android.AuthActivity with the "
					+ "scheme: " + scheme);
			getActivity().finish();
		}
	}

	private void dbStoreKeys(String key, String secret) {
		// Save the access key for later
		SharedPreferences prefs = getActivity().getSharedPreferences(UserPreferences.getPrefsName(mUsername), 0);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("DB_ACCESS_KEY", key);
		edit.putString("DB_ACCESS_SECRET", secret);
		// commit writes synchronously, so the tokens are on disk before the next session is built.
		edit.commit();
	}

	private void dbClearKeys() {
		SharedPreferences prefs = getActivity().getSharedPreferences(UserPreferences.getPrefsName(mUsername), 0);
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove("DB_ACCESS_KEY");
		edit.remove("DB_ACCESS_SECRET");
		edit.commit();
	}

	private AndroidAuthSession dbBuildSession() {
		AppKeyPair appKeyPair = new AppKeyPair(UserPreferences.Dropbox.getAppKey(), UserPreferences.Dropbox.getAppSecret());
		AndroidAuthSession session;
		// With stored tokens the session starts linked and onClick uploads at once; without them
		// the user goes through startAuthentication.
		String[] stored = dbGetKeys();
		if (stored != null) {
			AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
			session = new AndroidAuthSession(appKeyPair, UserPreferences.Dropbox.ACCESS_TYPE, accessToken);
		} else {
			session = new AndroidAuthSession(appKeyPair, UserPreferences.Dropbox.ACCESS_TYPE);
		}
		return session;
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		CloakShareActivity csa = (CloakShareActivity) getActivity();
		// Tells the hosting activity that the flow is at the upload stage.
		csa.setStage(CloakShareActivity.Stage.UPLOAD);

		AndroidAuthSession session = mApi.getSession();

		// authenticationSuccessful is true after returning from a successful Dropbox login;
		// finishAuthentication must run before the token pair is read and saved, so later sessions
		// start linked. An upload wanted before login (flag set, no request yet) starts here.
		if (session.authenticationSuccessful()) {
			try {
				// Mandatory call to complete the auth
				session.finishAuthentication();
				TokenPair tokens = session.getAccessTokenPair();
				dbStoreKeys(tokens.key, tokens.secret);
				if (mIsUploading && mUploadRequest == null)
					startUpload();
			} catch (IllegalStateException e) {
				showToast("Couldn't authenticate with Dropbox:" + e.getLocalizedMessage());
			}
		} else if (mIsUploading && mUploadRequest == null) {
			// Login ended without linking, so the wanted upload is dropped and the control comes
			// back.
			setUploading(false);
		}
		// Forces the menu to be rebuilt through onPrepareOptionsMenu.
		getActivity().supportInvalidateOptionsMenu();
		uiHelper.onResume();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clearing first stops the done item from being added twice, since onCreateOptionsMenu
		// adds the same item.
		menu.clear();
		super.onPrepareOptionsMenu(menu);
		MenuItem item = menu.add(Menu.NONE, 2, 1, R.string.done);
		item.setIcon(R.drawable.check);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_upload:
			// When not linked, the flag and spinner are set before login starts, so onResume knows
			// to start the upload once the user returns.
			if (mApi.getSession().isLinked()) {
				startUpload();
			} else {
				setUploading(true);
				mApi.getSession().startAuthentication(getActivity());
			}
			break;
		case R.id.bt_share:
			// Sends the link as plain text through a chooser titled with the share string.
			startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, mUploadLink),
					getString(R.string.share)));
			break;

		case R.id.bt_facebook:
			postToFacebook();

		}
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Facebook dialog results go through uiHelper; a completed share whose gesture is not
		// cancel finishes the activity.
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				Log.e("Facebook share", String.format("Error: %s", error.toString()));
			}

			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				Log.i("Facbook share", "Success!");
				boolean didComplete = FacebookDialog.getNativeDialogDidComplete(data);
				boolean completionGesture = didComplete && !"cancel".equals(
						FacebookDialog.getNativeDialogCompletionGesture(data));
				if (completionGesture) {
					getActivity().finish();
				}
			}
		});
	}

	/**
	 * Post the cloaked file link on facebook.
	 */
	private void postToFacebook() {
		logger.debug("Posting to facebook.");
		// Without a client able to show the Open Graph action dialog, an alert is shown and
		// nothing is posted.
		if (!FacebookDialog.canPresentOpenGraphActionDialog(getActivity(), FacebookDialog.OpenGraphActionDialogFeature.OG_ACTION_DIALOG)) {
			logger.warn("No facebook app installed. posting cancelled.");
			CloakActivity ca = (CloakActivity) getActivity();
			ca.showOperationDialog(
					"no_facebook_app",
					OperationDialog.DialogMode.MODE_ALERT.getDialog(ca).setTitle(R.string.title_no_fb).setText(R.string.no_facebook_app)
							.setNegativeButton(android.R.string.cancel).setPositiveButton(android.R.string.ok).build());
		} else {
			logger.info("Posting with link={}, preview={}", mUploadLink, mPreviewFile);
			// Builds a <namespace>:encrypt action carrying a new <namespace>:file object titled
			// with the cloaked file path and pointing at the upload link.
			OpenGraphAction action = OpenGraphAction.Factory.createForPost(UserPreferences.Facebook.getNameSpace() + ":encrypt");
			OpenGraphObject object = OpenGraphObject.Factory.createForPost(UserPreferences.Facebook.getNameSpace() + ":file");
			object.setUrl(mUploadLink);
			object.setTitle(mCloakFile);
			object.setCreateObject(true);
			object.setDescription("Download cloaked file: " + mUploadLink);
			action.setProperty("file", object);
			// Without a preview a fixed image URL is used; with one, the preview file is attached
			// to the file object further down.
			if (mPreviewFile == null) {
				object.setImageUrls(Arrays.asList("https://assets.example/resources/products/banner_graphic_left.png"));
			}

			FacebookDialog.OpenGraphActionDialogBuilder builder = new FacebookDialog.OpenGraphActionDialogBuilder(getActivity(), action, "file");
			builder.setFragment(this);
			if (mPreviewFile != null) {
				List<File> images = new ArrayList<File>(1);
				images.add(new File(mPreviewFile));
				builder.setImageAttachmentFilesForObject("file", images, true);
			}
			FacebookDialog fd = builder.build();
			// The pending call is tracked so onActivityResult can route its result to the
			// callback.
			uiHelper.trackPendingDialogCall(fd.present());
		}
	}

	/**
	 * Besides the flag, swaps the send-to-Dropbox text for the spinner and removes the click
	 * listener, so a second upload cannot be started while one is shown as running.
	 */
	private void setUploading(boolean uploading) {
		mIsUploading = uploading;
		mUploading.setVisibility(uploading ? View.VISIBLE : View.GONE);
		mSendToDropbox.setVisibility(uploading ? View.GONE : View.VISIBLE);
		mUpload.setOnClickListener(uploading ? null : this);
	}

	private void startUpload() {
		// The id is set before the intent is sent, so its result can be matched by handleUpload or
		// picked up in onCreateView after recreation.
		mUploadRequest = getRequestId();
		setUploading(true);
		ApiHelper.getInstance(getActivity()).startOperation(
				CloakOperations.createIntent(getActivity(), "upload_dropbox", mUploadRequest)
						.putExtra(CloakService.Params.UploadDropbox.PATH.name(), mCloakFile));
	}

	private UiLifecycleHelper uiHelper;

	@Override
	public boolean onLongClick(View v) {
		// Copies only a non-empty link; returning true consumes the long click even when nothing
		// is copied.
		if (!TextUtils.isEmpty(mUploadLink)) {
			ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData.Item cdi = new ClipData.Item(Uri.parse(mUploadLink));
			ClipData cd = new ClipData("Cloak File : " + mCloakFile, new String[] { "text/plain" }, cdi);
			cm.setPrimaryClip(cd);
			DialogUtils.showToast(getActivity(), R.string.link_copied_to_clipboard);
		}
		return true;
	}

}
