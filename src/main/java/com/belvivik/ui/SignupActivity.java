/*
 * Collects an email address, a password with its confirmation, a signup code and two checkboxes,
 * and validates each field when it loses focus or when Enter is pressed. The signup method
 * rechecks everything. When all checks pass, it starts a background "signup" operation behind an
 * indeterminate progress dialog. handleSignup receives the outcome and either opens
 * VerificationActivity for the entered email or shows an error alert. A RESULT_OK from
 * verification ends this activity with the email and password as result extras. The form is saved
 * in onSaveInstanceState and read back in setupViews under the same EX_ keys.
 */
package com.belvivik.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.belvivik.ui.util.Constants;
import com.belvivik.ui.util.Operations;
import com.belvivik.ui.util.StatusMessageHelper;
import com.belvivik.util.StringUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Signup a new user
 */
public class SignupActivity extends OperationActivity implements View.OnClickListener {

	/**
	 * These are dialog tags. signup shows its progress under TAG_SIGNUP, handleSignup shows
	 * failures under TAG_ERROR, and onClick(DialogInterface) finishes the activity only for a
	 * dialog tagged TAG_DONE.
	 */
	private static final String TAG_SIGNUP = "signup";
	private static final String TAG_DONE = "done";
	private static final String TAG_ERROR = "error";

	/**
	 * These keys save the form to the instance bundle. EX_EMAIL and EX_PWD also name the extras of
	 * the result intent returned after verification.
	 */
	private static final String EX_AGREE = "agree";
	private static final String EX_NEWSLETTER = "newsletter";
	private static final String EX_CNF_PWD = "confirm_password";
	public static final String EX_PWD = "password";
	public static final String EX_EMAIL = "email";
	private static final String EX_SIGNUP = "signupcode";

	private TextView mTerms;
	private CheckBox mAgreeTerms;
	private CheckBox mReceiveNewsletter;
	private AutoCompleteTextView mEmail;
	private EditText mPassword;
	private EditText mConfirmPassword;
	private EditText mSignupCode;
	private Button mSignup;
	/**
	 * This is the request code for VerificationActivity. onActivityResult ignores results that
	 * carry any other code.
	 */
	private static final int REQ_VERIFICATION = 1;

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		if (reqCode == REQ_VERIFICATION) {
			// On success the caller gets the current text of the email and password fields.
			if (resCode == Activity.RESULT_OK) {
				Intent res = new Intent();
				res.putExtra(EX_EMAIL, mEmail.getText().toString());
				res.putExtra(EX_PWD, mPassword.getText().toString());
				setResult(Activity.RESULT_OK, res);
				finish();

			} else {
				// Any other result code, cancel included, is passed back unchanged with no data.
				setResult(resCode);
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_up);
		// The layout must be set first, because setupViews looks up every widget by id.
		setupViews(savedInstanceState);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both password fields are saved as well, so that a recreated activity shows them again
		// through setupViews.
		outState.putString(EX_EMAIL, mEmail.getText().toString());
		outState.putString(EX_PWD, mPassword.getText().toString());
		outState.putString(EX_CNF_PWD, mConfirmPassword.getText().toString());
		outState.putString(EX_SIGNUP, mSignupCode.getText().toString());
		outState.putBoolean(EX_NEWSLETTER, mReceiveNewsletter.isChecked());
		outState.putBoolean(EX_AGREE, mAgreeTerms.isChecked());
	}

	private void setupViews(Bundle savedInstanceState) {

		mSignup = (Button) findViewById(R.id.bt_sign_up);
		mTerms = (TextView) findViewById(R.id.bt_terms);
		mAgreeTerms = (CheckBox) findViewById(R.id.cb_agree_terms);
		mReceiveNewsletter = (CheckBox) findViewById(R.id.cb_receive_offers);
		mEmail = (AutoCompleteTextView) findViewById(R.id.et_email);
		mPassword = (EditText) findViewById(R.id.et_password);
		mConfirmPassword = (EditText) findViewById(R.id.et_confirm_password);
		mSignupCode = (EditText) findViewById(R.id.et_signup_code);

		mTerms.setOnClickListener(this);
		mSignup.setOnClickListener(this);

		// Each value is restored only if its key is present. A missing key leaves that widget as
		// the layout defines it.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(EX_AGREE)) {
				mAgreeTerms.setChecked(savedInstanceState.getBoolean(EX_AGREE));
			}
			if (savedInstanceState.containsKey(EX_NEWSLETTER)) {
				mReceiveNewsletter.setChecked(savedInstanceState.getBoolean(EX_NEWSLETTER));
			}
			if (savedInstanceState.containsKey(EX_EMAIL)) {
				mEmail.setText(savedInstanceState.getString(EX_EMAIL));
			}
			if (savedInstanceState.containsKey(EX_PWD)) {
				mPassword.setText(savedInstanceState.getString(EX_PWD));
			}
			if (savedInstanceState.containsKey(EX_CNF_PWD)) {
				mConfirmPassword.setText(savedInstanceState.getString(EX_CNF_PWD));
			}
			if (savedInstanceState.containsKey(EX_SIGNUP)) {
				mSignupCode.setText(savedInstanceState.getString(EX_SIGNUP));
			}
		}

		// Suggestions come from device account names that match the platform email pattern. The
		// set removes duplicates, so two accounts with the same address give one entry, and the
		// order of entries is not fixed.
		Set<String> emailAddresses = new HashSet<>();
		AccountManager accountManager = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
		Account[] accounts = accountManager.getAccounts();
		if (null != accounts) {
			for (Account account : accounts) {
				if (null != account.name && Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
					emailAddresses.add(account.name);
				}
			}
		}
		ArrayAdapter<String> accountAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		accountAdapter.addAll(emailAddresses);
		mEmail.setAdapter(accountAdapter);

		// Leaving the field only shows a toast when the address is invalid. Focus is not held
		// here.
		mEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					checkUsername();
				}
			}
		});
		mEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// A null event is treated as an editor action. A hardware Enter counts only on key
				// down, so the key-up that follows does not repeat the check. A valid value moves
				// focus on, an invalid one keeps it here, and the action is consumed either way.
				if (event == null || (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					if (checkUsername()) {
						mPassword.requestFocus();
					} else {
						mEmail.requestFocus();
					}
					handled = true;
				}
				return handled;
			}
		});

		mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					checkPassword();
				}
			}
		});
		mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (event == null || (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					// The key handling matches the email field. Focus moves to the confirmation
					// field only when the password is not weak.
					if (checkPassword()) {
						mConfirmPassword.requestFocus();
					} else {
						mPassword.requestFocus();
					}
					handled = true;
				}
				return handled;
			}
		});

		mConfirmPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					checkConfirmPassword();
				}
			}
		});
		mConfirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (event == null || (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					// Focus advances to the signup code only when both password values are equal.
					if (checkConfirmPassword()) {
						mSignupCode.requestFocus();
					} else {
						mConfirmPassword.requestFocus();
					}
					handled = true;
				}
				return handled;
			}
		});
		mSignupCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (event == null || (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					// Enter in the last field submits the form, just as the signup button does.
					signup();
					handled = true;
				}
				return handled;
			}
		});

	}

	/**
	 * Checks if the username is correct and reflects this in the UI
	 * accordingly. This methods returns true if the username is correct
	 * 
	 * @return true if the username is proper
	 */
	private boolean checkUsername() {
		boolean ret = false;
		String uname = StringUtil.trimText(mEmail);
		// A failure only shows a toast. Each caller decides where focus goes.
		if (!StringUtil.isValidEmail(uname)) {
			showToast(R.string.error_invalid_email);
		} else {
			ret = true;
		}
		return ret;
	}

	/**
	 * Checks if the password is correct and reflects this in the UI
	 * accordingly. This methods returns true if the password is correct
	 * 
	 * @return true if the password is proper
	 */
	private boolean checkPassword() {
		boolean ret = false;
		String password = StringUtil.trimText(mPassword);
		// StringUtil.isWeakPassword alone decides the rule. A weak password shows a toast and
		// returns false.
		if (StringUtil.isWeakPassword(password)) {
			showToast(R.string.weak_password_message);
		} else {
			ret = true;
		}
		return ret;
	}

	/**
	 * Checks if the confirmation password is correct and reflects this in the
	 * UI accordingly. This methods returns true if the confirmation password is
	 * correct
	 * 
	 * @return true if the confirm password is proper
	 */
	private boolean checkConfirmPassword() {
		boolean ret = false;
		String password = StringUtil.trimText(mPassword);
		String cnfPassword = StringUtil.trimText(mConfirmPassword);
		// Both values pass through StringUtil.trimText before the comparison. Only equality is
		// tested here, so two equal weak passwords pass.
		if (!password.equals(cnfPassword)) {
			showToast(R.string.toast_mismatch_password);
		} else {
			ret = true;
		}
		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The return value claims every item as handled. Only the home item closes the activity.
		super.onOptionsItemSelected(item);
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}

	private void signup() {
		// The checks run in a fixed order and stop at the first failure: terms, then email, then
		// password, then confirmation. At most one message appears per submit, and focus lands on
		// the first bad field.
		if (!mAgreeTerms.isChecked()) {
			showToast(R.string.agree_terms_conditions);
		} else if (!checkUsername()) {
			mEmail.requestFocus();
		} else if (!checkPassword()) {
			mPassword.requestFocus();
		} else if (!checkConfirmPassword()) {
			mConfirmPassword.requestFocus();
		} else {
			String email = StringUtil.trimText(mEmail);
			String password = StringUtil.trimText(mPassword);
			String signup = StringUtil.trimText(mSignupCode);
			// One request id goes both to the progress dialog and to the service intent. Both
			// refer to the same operation.
			Long requestId = getRequestId();
			OperationDialog.DialogMode.MODE_PROG_INDET.getDialog(this).setText(R.string.signing_up)
					.setOperationId(requestId).show(this, TAG_SIGNUP);
			Intent i = Operations.createIntent(this, "signup", requestId);
			i.putExtra(Constants.EX_USERNAME, email);
			i.putExtra(Constants.EX_PASSWORD, password);
			i.putExtra(Constants.EX_SIGNUP_CODE, signup);
			// The newsletter choice is sent as a boolean and the signup code as text, which may be
			// empty.
			i.putExtra(Constants.EX_RECEIVE_UPDATE, mReceiveNewsletter.isChecked());
			startService(i);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		OperationDialog odialog = getOperationDialog();
		// Only buttons of the dialog currently held as the operation dialog are handled. Clicks
		// from any other dialog are ignored.
		if (odialog != null && dialog == odialog.getDialog()) {
			if (odialog.getStringTag().equals(TAG_DONE)) {
				dismissOperationDialog();
				finish();
			} else {
				// this is error
				dismissOperationDialog();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewID = v.getId();
			// The terms button opens the terms page in another activity. The form is left as it
			// is.
			if (viewID == R.id.bt_sign_up) {
				signup();
			} else if (viewID == R.id.bt_terms) {
				Intent intent = new Intent();
				intent.setData(Uri.parse("https://app.example/terms.html"));
				startActivity(intent);
			}
		}
	}

	@OpHandler("signup")
	public void handleSignup(Intent intent) {
		// Success means status 0 with EX_USER_EXISTS false. Status 0 with the flag set means the
		// address is already registered. Any non-zero status goes to StatusMessageHelper, with
		// error_signing_up passed as well.
		int status = CommonService.getStatus(intent);
		boolean exists = intent.getBooleanExtra(Constants.EX_USER_EXISTS, false);
		// The progress dialog is dismissed before either branch, so it never stays over the next
		// screen or the alert.
		dismissOperationDialog();
		if (status == 0 && !exists) {
			// Verification starts for a result with the email field's text. Its outcome comes back
			// to onActivityResult under REQ_VERIFICATION.
			startActivityForResult(new Intent(this, VerificationActivity.class).putExtra(VerificationActivity.ARG_UNAME, mEmail
					.getText().toString()), REQ_VERIFICATION);
		} else {
			String text = null;
			if (status == 0) {
				text = getString(R.string.email_address_already_registered);
			} else {
				text = StatusMessageHelper.getMessage(this, status, R.string.error_signing_up);
			}
			showOperationDialog(TAG_ERROR,
					OperationDialog.DialogMode.MODE_ALERT.getDialog(this).setTitle(R.string.error).setText(text).setNeutralButton(android.R.string.ok)
							.build());
		}
	}

}
