/*
 * Settings screen that shows account and version details and lets the user set the screen-lock
 * timeout, clear the local cache, sign out, change the password and open help, feedback, rating
 * and video links. onCreate reads the stored timeout and maps it to a spinner position before
 * setupViews builds the widgets, because the spinner's initial selection depends on it. View
 * clicks either start outside intents directly or open confirmation dialogs tagged with the TAG_
 * constants. The dialog onClick callback then uses the tag to decide whether to purge the cache in
 * the background or to sign out and finish. Password-change results arrive through the
 * change_password operation handler.
 */
package com.belvivik.cloak.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvivik.cloak.R;
import com.belvivik.cloak.utils.LoginHelper;
import com.belvivik.ui.CommonService;
import com.belvivik.ui.OpHandler;
import com.belvivik.ui.OperationDialog;
import com.belvivik.ui.util.AccountViewUtil;
import com.belvivik.util.SettingsManager;
import com.belvivik.util.TransactionCache;
import com.belvivik.ws.client.UserCredential;
import com.belvivik.ws.proxy.ServiceProxyManager;
import com.belvivik.ws.proxy.transaction.TaskExecutor;
import com.flurry.android.FlurryAgent;

public class SettingsActivity extends CloakActivity implements View.OnClickListener {

	public static final String RES_SIGN_OUT = "res_sign_out";
	/**
	 * Dialog tags let the shared dialog callback tell which confirmation the user answered.
	 */
	private static final String TAG_RESET = "tag_reset";
	private static final String TAG_SIGN_OUT = "tag_sign_out";
	private static final String TAG_CLEAR_CACHE = "tag_clear_cache";
	private static final String TAG_CHANGE_PWD = "tag_change";

	ServiceProxyManager mSpm;
	UserCredential mCredentials;
	Button mSendFeedback, mChangePassword, mClearCache, mRateApp, mSignOut,
			mGotoBelvivik, mWatchVideo, mTryVault;
	TextView mAppVersion;
	/**
	 * Read from the cache_size setting in onCreate.
	 */
	int mCurrentCacheSize;
	private TextView mFullname, mCmpInfo, mUsername;
	private Spinner mLocalLogin;
	/**
	 * Index into TIMEOUTS of the current spinner choice; it is -1 only until onCreate resolves the
	 * stored timeout.
	 */
	private int mCurrentScreenLockTimeout = -1;
	private final long ONE_MINUTE = (60 * 1000);
	/**
	 * Screen-lock timeouts in milliseconds: 0, 1, 5, 15 and 60 minutes. Spinner positions are used
	 * directly as indexes here, so the screen_lock_timeout array resource must list its entries in
	 * this same order.
	 */
	private final long TIMEOUTS[] = new long[] { 0, ONE_MINUTE, (5 * ONE_MINUTE), (15 * ONE_MINUTE), (60 * ONE_MINUTE) };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_screen);
		setupActionBar();
		mSpm = ServiceProxyManager.getInstance(this);
		mCredentials = mSpm.getCredential();
		mCurrentCacheSize = SettingsManager.getInteger(this,
				"cache_size");
		
		// Picks the first entry not smaller than the stored value, rounding up. Example: a stored
		// 180000 ms (3 minutes) passes 0 and 60000, stops at 300000 and gives index 2.
		final long t = SettingsManager.getScreenLockTimeout(this);
		for(int i = 0; i < TIMEOUTS.length; ++i) {
			if(t <= TIMEOUTS[i]) {
				mCurrentScreenLockTimeout = i;
				break;
			}
		}
		// A stored value above 60 minutes matches no entry and is clamped to the last one, index
		// 4.
		if(mCurrentScreenLockTimeout < 0) {
			mCurrentScreenLockTimeout = TIMEOUTS.length-1;
		}
		
		// Must follow the timeout lookup, because setupViews selects mCurrentScreenLockTimeout in
		// the spinner.
		setupViews();
	}

	private void setupViews() {
		mSendFeedback = (Button) findViewById(R.id.bt_feedback);
		mAppVersion = (TextView) findViewById(R.id.tv_app_name_version);
		mChangePassword = (Button) findViewById(R.id.bt_change_pwd);
		mClearCache = (Button) findViewById(R.id.bt_clear_cache);
		mRateApp = (Button) findViewById(R.id.bt_rate);
		mSignOut = (Button) findViewById(R.id.bt_sign_out);
		mFullname = (TextView) findViewById(R.id.account_full_name);
		mCmpInfo = (TextView) findViewById(R.id.account_cmp_info);
		mUsername = (TextView) findViewById(R.id.account_username);

		mGotoBelvivik = (Button) findViewById(R.id.bt_launch_cloak_apps);
		mWatchVideo = (Button) findViewById(R.id.bt_watch_video);
		mTryVault = (Button) findViewById(R.id.bt_try_vault);
		
		mLocalLogin = (Spinner) findViewById(R.id.sp_local_login);
		final View localLoginRow = findViewById(R.id.sp_local_login_row);

		String loginType = SettingsManager.getLoginType(this);
		// A null login type keeps every row visible. Any other type except login_belvivik (compared
		// case-insensitively) hides password change and the lock row.
		if (loginType != null && !loginType.equalsIgnoreCase("login_belvivik")) {
			logger.debug("Login type not 'belvivik': {}", loginType);
			mChangePassword.setVisibility(View.GONE);
			mLocalLogin.setVisibility(View.GONE);
			localLoginRow.setVisibility(View.GONE);
			
			// Stores a zero timeout, the first TIMEOUTS entry, since the row that would let the
			// user change it is hidden.
			SettingsManager.setScreenLockTimeout(this, 0L);
		}
		
		// If the package info cannot be found, the version text keeps whatever the layout defines
		// and only the stack trace is printed.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					getApplication().getPackageName(), 0);
			mAppVersion.setText(getString(R.string.app_name_version,
					info.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		AccountViewUtil.updateAccountView(this, mFullname, mCmpInfo, mUsername);

		mSendFeedback.setOnClickListener(this);
		mChangePassword.setOnClickListener(this);
		mClearCache.setOnClickListener(this);
		mRateApp.setOnClickListener(this);
		mSignOut.setOnClickListener(this);

		mGotoBelvivik.setOnClickListener(this);
		mWatchVideo.setOnClickListener(this);
		mTryVault.setOnClickListener(this);
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this,
				R.array.screen_lock_timeout,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mLocalLogin.setAdapter(adapter);
		// The selection is set before the listener is attached; if the listener later reports this
		// same position, the pos check skips a redundant write.
		mLocalLogin.setSelection(mCurrentScreenLockTimeout);
		mLocalLogin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Persists only a real change to a valid position, translating the spinner index
				// back to milliseconds through TIMEOUTS.
				if(pos != mCurrentScreenLockTimeout && pos >= 0 && pos < TIMEOUTS.length) {
					SettingsManager.setScreenLockTimeout(SettingsActivity.this, TIMEOUTS[pos]);
					mCurrentScreenLockTimeout = pos;
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				//nothing
			}
		});
	}

	/**
	 * Receives the result of the change_password operation; a status of 0 means success and any
	 * other value is shown as an error.
	 */
	@OpHandler("change_password")
	public void handleChangePassword(Intent i) {
		// cancel the waiting dialogue
		dismissOperationDialog();
		// check the op status
		int status = CommonService.getStatus(i);
		if (status != 0) {
			showErrorDialog("err", status);
		} else {
			showToast(R.string.toast_password_changed);
		}
	}

	private void showClearCacheDialog() {
		// The answer is handled in onClick(DialogInterface, int) under TAG_CLEAR_CACHE.
		showOperationDialog(TAG_CLEAR_CACHE, OperationDialog.DialogMode.MODE_ALERT.getDialog(this)
				.setTitle(R.string.clear_cache)
				.setText(R.string.dialog_message_clear_cache)
				.setPositiveButton(R.string.yes).setNegativeButton(R.string.no)
				.build());
	}

	private void showSignOutDialog() {
		showOperationDialog(TAG_SIGN_OUT,OperationDialog.DialogMode.MODE_ALERT.getDialog(this)
				.setTitle(R.string.dialog_title_sign_out)
				.setText(R.string.dialog_message_logout)
				.setPositiveButton(R.string.yes).setNegativeButton(R.string.no)
				.build());
	}
	
	private void setupActionBar() {
		// getSupportActionBar can return null, so the up arrow is enabled only when a bar exists.
		if(getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// One VIEW intent is shared by the link cases, and each case sets its own data before
		// starting it.
		Intent i = new Intent(Intent.ACTION_VIEW);
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation returns at once, while the link cases break and fall through to the
			// superclass handler.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		case R.id.action_yt_videos:
			i.setData(Uri.parse("http://www.youtube.com/playlist?list=PL9ECk3vL85aIBm_dzfOWtToLYro-VnWtM"));
			startActivity(i);
			break;
		case R.id.action_help_pages:
			i.setData(Uri.parse("https://www.vendor.example/help.html"));
			startActivity(i);
			break;
		case R.id.action_faq:
			i.setData(Uri.parse("https://www.vendor.example/help.html"));
			startActivity(i);
			break;
		case R.id.action_email_us:
			try {
				// Switches the shared intent to SENDTO with a mailto URI; if no mail app is
				// installed, a toast is shown instead of crashing.
				startActivity(i.setAction(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:support@vendor.example")));
			} catch (ActivityNotFoundException e) {
				showToast(R.string.no_suitable_application);
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		switch (v.getId()) {
		case R.id.bt_watch_video:
			intent.setData(Uri.parse("http://youtu.be/zXNwKqcmEP0?list=PL9ECk3vL85aJMvG4ktNMKdkvYiFhHwxnj"));
			startActivity(intent);
			break;
		case R.id.bt_launch_cloak_apps:
			intent.setData(Uri.parse("http://www.vendor.example"));
			startActivity(intent);
			break;
		case R.id.bt_try_vault:
			// market: URIs open the app store listing for the given package id.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belvivik.kryptos")));
			break;
		case R.id.bt_change_pwd:
			final String loginType = SettingsManager.getLoginType(this);
			// This is an exact, case-sensitive match. The four OAuth types only get a toast, and
			// any other login type does nothing.
			if ("login_belvivik".equals(loginType)) {
				LoginHelper h = new LoginHelper(this);
				h.showResetPasswordNotification(true);
			} else if ("google".equals(loginType) ||
					"facebook".equals(loginType) ||
					"dropbox".equals(loginType) ||
					"box".equals(loginType)) {
				showToast(R.string.err_oauth_chg_pwd);
			}
			break;
		case R.id.bt_sign_out:
			showSignOutDialog();
			break;
		case R.id.bt_clear_cache:
			showClearCacheDialog();
			break;
		case R.id.bt_feedback:
			try {
				startActivity(new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:"
						+ "support@vendor.example")));
			} catch (ActivityNotFoundException e) {
				showToast(R.string.no_suitable_application);
			}
			break;
		case R.id.bt_rate:
			// The store URI is built from this app's own package name.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
			break;
		default:
			break;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// nothing
	}

	@Override
	public void onClick(DialogInterface dialog, final int which) {
		OperationDialog odialog = getOperationDialog();
		// Ignores clicks from any dialog other than the current operation dialog.
		if (odialog != null && odialog.getDialog() == dialog) {
			String tag = odialog.getStringTag();
			if (tag.equals(TAG_CLEAR_CACHE)) {
				// clear cache button listener
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// report clear cache event
					FlurryAgent.logEvent("evt_clear_cache");
					/*
					 * Wipe out the cache
					 */
					TaskExecutor.submit(this, new Runnable() {
						@Override
						public void run() {
							TransactionCache.purgeCacheItems(SettingsActivity.this,
									mCredentials.userName,
									System.currentTimeMillis());
						}
					});
				}
				// The dialog is dismissed for both answers; only the positive one purges.
				dismissOperationDialog();
			} else if (tag.equals(TAG_SIGN_OUT)) {
				// Dismissed first so the dialog is gone before finish closes the screen.
				dismissOperationDialog();
				if (which == DialogInterface.BUTTON_POSITIVE) {
					LoginHelper h = new LoginHelper(this);
					h.signout();
					finish();
				}
			}
		}
	}
}
