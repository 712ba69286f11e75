/*
 * Lets the user enter the code sent to the address given in ARG_UNAME, or ask for a new email.
 * Each request runs as a background operation behind a non-cancelable progress dialog.
 * handleVerify and handleVerificationEmail receive the results. A correct code finishes with
 * RESULT_OK. Wrong codes are counted, and once the count reaches 3 the resend button is locked for
 * 30 seconds by a delayed runnable on mHandler. The attempt count, lock time, typed code and
 * username survive recreation, and onResume applies the lock state and a one-hour resend hold
 * stored in SettingsManager.
 */
package com.belvivik.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belvivik.ui.util.Constants;
import com.belvivik.ui.util.Operations;
import com.belvivik.util.SettingsManager;
import com.belvivik.util.StringUtil;

public class VerificationActivity extends OperationActivity implements View.OnClickListener {

	private static final String TAG_EMAIL_VERIFY = "email_verify";
	private TextView mMessage;
	private EditText mCode;
	private Button mDone;
	public static final String ARG_UNAME = "uname";

	private static final String EX_TRIES = "tries";
	private static final String EX_DISABLE_TILL = "disable_till";

	private static final String EX_CODE = "code";
	private Button mResendEmail;
	private Button mVerify;
	/**
	 * This counts results with status 1. enableSendMail resets it to 0.
	 */
	private int mTries = 0;
	/**
	 * Holds the wall-clock milliseconds until which resend stays locked. A value of 0 means no
	 * lock.
	 */
	private long mDisableTill = 0;
	private Handler mHandler;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		OperationDialog odialog = getOperationDialog();
		if (dialog == odialog.getDialog()) {
			dialog.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		setContentView(R.layout.verification_activity);
		setupWidgets(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The defaults of 0 match the field initial values. A bundle without these keys therefore
		// gives an unlocked activity with no counted attempts.
		mTries = savedInstanceState.getInt(EX_TRIES, 0);
		mDisableTill = savedInstanceState.getLong(EX_DISABLE_TILL, 0);
		if (savedInstanceState.containsKey(ARG_UNAME)) {
			user = savedInstanceState.getString(ARG_UNAME);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(EX_TRIES, mTries);
		// The lock time is saved only when it is set. Otherwise restoring falls back to 0.
		if (mDisableTill > 0) {
			outState.putLong(EX_DISABLE_TILL, mDisableTill);
		}
		if (mCode.length() > 0) {
			outState.putString(EX_CODE, mCode.getText().toString());
		}
		// The username is saved so that getUsername still returns it when the intent's ARG_UNAME
		// is empty.
		outState.putString(ARG_UNAME, getUsername());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removes the pending unlock. For example, with a lock set at time t, a pause at t+10 s
		// and a resume at t+40 s, onResume finds the lock expired and calls enableSendMail itself.
		mHandler.removeCallbacks(mRunnable);
	}

	private String user = null;

	/**
	 * A non-empty ARG_UNAME extra wins and is cached in user. Otherwise the cached value is
	 * returned, which may be null.
	 */
	private String getUsername() {
		String uname = getIntent().getStringExtra(ARG_UNAME);
		if (!TextUtils.isEmpty(uname)) {
			user = uname;
		}
		return user;
	}

	@Override
	protected void onResume() {
		super.onResume();

		String user = getUsername();
		long now = System.currentTimeMillis();
		// An expired lock is cleared here, but only if at least 3 attempts were counted and a
		// username is known.
		if (now > mDisableTill) {
			if (mTries >= 3 && !TextUtils.isEmpty(user)) {
				enableSendMail();
			}
		}
		if (!TextUtils.isEmpty(user)) {
			long last = SettingsManager.getVerificationEmailTimestamp(this, user);
			// Resend stays disabled for one hour (60 * 60 * 1000 ms) after the timestamp stored
			// for this user.
			if (System.currentTimeMillis() - last < 60 * 60 * 1000) {
				mResendEmail.setText(R.string.verification_mail_sent);
				mResendEmail.setEnabled(false);
			}
		}
	}

	private void setupWidgets(Bundle savedInstanceState) {
		mMessage = (TextView) findViewById(R.id.tv_message);
		if (mMessage != null) {
		}
		mCode = (EditText) findViewById(R.id.et_verification_code);
		mDone = (Button) findViewById(R.id.bt_done);
		mResendEmail = (Button) findViewById(R.id.bt_resend);
		mVerify = (Button) findViewById(R.id.bt_verify);

		if (savedInstanceState != null && savedInstanceState.containsKey(EX_CODE)) {
			mCode.setText(savedInstanceState.getString(EX_CODE));
		}

		mDone.setOnClickListener(this);
		mVerify.setOnClickListener(this);
		mResendEmail.setOnClickListener(this);
		mCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (event == null || (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					verify();
					handled = true;
				}
				return handled;
			}
		});

	}

	private void resendEmail() {
		Long requestId = getRequestId();
		OperationDialog.Builder b = OperationDialog.DialogMode.MODE_PROG_INDET.getDialog(this);
		b.setText(R.string.requesting_verification_email).setCancelable(false).setOperationId(requestId);
		showOperationDialog(TAG_EMAIL_VERIFY, b.build());
		// The service gets the address through EX_EMAIL, and handleVerificationEmail receives the
		// result.
		Intent intent = Operations.createIntent(this, "send_verification_email", requestId).putExtra(Constants.EX_EMAIL,
				getUsername());
		startService(intent);
	}

	private void verify() {
		String code = StringUtil.trimText(mCode);
		// An empty code shows an alert and sends no request.
		if (TextUtils.isEmpty(code)) {
			showOperationDialog("err", OperationDialog.DialogMode.MODE_ALERT.getDialog(this).setText(R.string.verification_code_empty)
					.setNeutralButton(R.string.done).build());
		} else {
			String uname = getUsername();
			Long requestId = getRequestId();
			OperationDialog.Builder b = OperationDialog.DialogMode.MODE_PROG_INDET.getDialog(this);
			b.setText(R.string.verifying_account).setCancelable(false).setOperationId(requestId);
			showOperationDialog(TAG_EMAIL_VERIFY, b.build());
			Intent intent = Operations.createIntent(this, "email_verify", requestId)
					.putExtra(Constants.EX_EMAIL, uname).putExtra(Constants.EX_VERIFICATION_CODE, code);
			startService(intent);
		}
	}

	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			enableSendMail();
		}
	};

	private void disableSendMail() {
		// Locks resend for 30 seconds. mRunnable is posted with the same delay and calls
		// enableSendMail, which also resets mTries.
		mDisableTill = System.currentTimeMillis() + 30 * 1000;
		mResendEmail.setEnabled(false);
		mHandler.postDelayed(mRunnable, 30 * 1000);
	}

	private void enableSendMail() {
		mDisableTill = 0;
		mTries = 0;
		mResendEmail.setEnabled(true);
	}

	@OpHandler("email_verify")
	public void handleVerify(Intent intent) {
		dismissOperationDialog();
		int status = CommonService.getStatus(intent);
		// Status 0 returns RESULT_OK, which SignupActivity passes on as its own success.
		if (status == 0) {
			showToast(R.string.account_verified);
			setResult(RESULT_OK);
			finish();
		} else {
			// Only status 1 counts as a wrong code. Other statuses show a general error without
			// counting, but the lock check below still runs. For example, a third status-1 result
			// raises mTries to 3 and locks resend.
			if (status == 1) {
				mTries++;
				showOperationDialog("err", OperationDialog.DialogMode.MODE_ALERT.getDialog(this).setTitle(R.string.error)
						.setText(R.string.verification_failed).setNeutralButton(android.R.string.ok).build());
			} else {
				showErrorDialog("err", status);
			}
			if (mTries >= 3) {
				disableSendMail();
			}
		}
	}

	@OpHandler("send_verification_email")
	public void handleVerificationEmail(Intent intent) {
		dismissOperationDialog();
		int status = CommonService.getStatus(intent);
		if (status == 0) {
			showToast(R.string.verification_mail_sent);
			// A successful send disables the resend button. Within the shown code only
			// enableSendMail turns it back on.
			mResendEmail.setText(R.string.verification_mail_sent);
			mResendEmail.setEnabled(false);
		} else {
			showErrorDialog("err", status);
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewID = v.getId();
			if (viewID == R.id.bt_done) {
				// Done ends the activity with RESULT_OK, the same result a verified code gives.
				setResult(RESULT_OK);
				finish();
			} else if (viewID == R.id.bt_resend) {
				resendEmail();
			} else if (viewID == R.id.bt_verify) {
				verify();
			}
		}
	}
}
