/*
 * Unlock screen that checks the typed password against the active profile's stored password
 * without contacting a server. The user comes from the launching intent or the saved state; with
 * neither, the activity finishes with RESULT_CANCELED, and a correct password finishes it with
 * RESULT_OK. Every wrong password below the limit pauses input. Reaching the limit, or having no
 * profile or stored password, signs the user out through BaseLoginHelper.
 */
package com.belvivik.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belvivik.db.tables.UserProfile;
import com.belvivik.ui.util.BaseLoginHelper;
import com.belvivik.ui.util.Constants;
import com.belvivik.util.SettingsManager;
import com.belvivik.util.StringUtil;

/**
 * The unlock activity displayed when the active session has been locked.
 * Unlocking here does not perform a login operation, but compares the
 * entered password with the one of the active user profile.
 * <br/><br/>
 * After too many failed attempts, the current user is signed out.
 * 
 */
public class LocalLoginActivity extends OperationActivity {
	
	private static final String TAG = LocalLoginActivity.class.getSimpleName();
	
	public static final int MAX_ATTEMPTS = 3;
	/**
	 * With ATTEMPTS at 1, failedAttemptCount % ATTEMPTS is always 0, so every wrong password below
	 * MAX_ATTEMPTS disables input for DELAY milliseconds.
	 */
	public static final int ATTEMPTS = 1;
	public static final long DELAY = 2000;
	
	/**
	 * Static, so the count survives recreation of the activity and is shared by every instance; it
	 * is reset to 0 on a correct password and on sign-out.
	 */
	private static int failedAttemptCount = 0;
	
	// Username
	private String currentUser = null;
	
	private TextView txtUser = null;
	private EditText txtPassword = null;
	private Button btnUnlock = null;
	private Button btnSignout = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if(intent != null) {
			currentUser = intent.getStringExtra(Constants.EX_CURRENT_USER);
		}
		
		// The saved instance state is consulted only when the intent supplied no user.
		if(TextUtils.isEmpty(currentUser) && savedInstanceState != null) {
			// Restore
			currentUser = savedInstanceState.getString(Constants.EX_CURRENT_USER);
		}
		
		if(TextUtils.isEmpty(currentUser)) {
			Log.d(TAG, "No user set.");
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		setContentView(R.layout.activity_local_login);
		setupViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resetLastActive();
	}
	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString(Constants.EX_CURRENT_USER, currentUser);
	}

	@Override
	protected boolean isLockable() { return false; }
	
	@Override
	protected boolean isLocker() { return true; }
	
	
	@Override
	public void onClick(DialogInterface dialog, int which) { }

	public String getApplicationName() {
		String appLabel = null;
		try {
			// labelRes is 0 when the label is not a string resource, and getString then throws, so
			// the name falls back to App.
			int stringId = getApplicationInfo().labelRes;
			appLabel = getString(stringId);
		} catch (Exception e) {
			e.printStackTrace();
			appLabel = "App";
		}
		return appLabel;
	}
	
	private void setupViews() {
		
		TextView prompt = (TextView) findViewById(R.id.local_login_prompt);
		if(prompt != null) {
			prompt.setText(String.format(getString(R.string.msg_local_login), getApplicationName()));
		}
		
		txtUser = (TextView) findViewById(R.id.local_login_username);
		txtPassword = (EditText) findViewById(R.id.local_login_password);
		btnUnlock = (Button) findViewById(R.id.local_login_unlock);
		btnSignout = (Button) findViewById(R.id.local_login_signout);
		
		String user = currentUser;
		// Only the part before the first @ is displayed.
		if(user.contains("@")) {
			user = user.substring(0, user.indexOf("@"));
		}
		txtUser.setText(user);
		
		txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returns false for key events other than an Enter key press; an Enter press, or
				// an editor action with no key event, clicks the unlock button.
				return (event != null && (event.getAction() != KeyEvent.ACTION_DOWN ||
						event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) ? false : 
							btnUnlock.performClick();
			}
			
		});
		
		btnUnlock.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				unlock();
			}
			
		});
		
		btnSignout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				signout();
			}
			
		});
	}
	
	private void unlock() {
		UserProfile profile = SettingsManager.getActiveUserProfile(this);
		if(profile == null) {
			Log.d(TAG, "We don't have an active profile.");
			signout();
		} else {
			String pass = profile.getPassword();
			// With no stored password there is nothing to compare against, so the user is signed
			// out rather than let through.
			if(TextUtils.isEmpty(pass)) {
				Log.d(TAG, "We don't have a current password to compare with.");
				signout();
				return;
			}
			
			String input = StringUtil.trimText(txtPassword);
			if(pass.equals(input)) {
				// Good password
				setResult(RESULT_OK);
				failedAttemptCount = 0;
				finish();
			} else {
				// Bad password
				handleWrongPassword();
			}
		}
	}
	
	private void handleWrongPassword() {
		
		// Trace with MAX_ATTEMPTS at 3: the first and second wrong passwords raise the count to 1
		// and 2 and pause input for 2000 ms, and the third reaches 3 and signs out.
		if(++failedAttemptCount >= MAX_ATTEMPTS) {
			showToast(R.string.err_too_many_unlock_attempts_logout);
			signout();
		} else if (failedAttemptCount % ATTEMPTS == 0) {
			
			showToast(R.string.err_invalid_unlock_password);
			
			btnUnlock.setEnabled(false);
			txtPassword.setEnabled(false);
			// Created on the UI thread during the click, so the runnable that re-enables the
			// inputs runs there after DELAY.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					btnUnlock.setEnabled(true);
					txtPassword.setEnabled(true);
				}
			}, DELAY);
		} else {
			showToast(R.string.err_invalid_unlock_password);
		}
	}
	
	
	private void signout() {
		failedAttemptCount = 0;
		BaseLoginHelper helper = new BaseLoginHelper(this);
		helper.closeAndLaunchLogin();
	}

}
