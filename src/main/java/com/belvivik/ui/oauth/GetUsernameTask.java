/*
 * Runs off the UI thread to get a Google token for the chosen account, showing the sign-in dialog
 * while it waits and always dismissing it afterwards. On success it stores the token and the
 * account as the Google username, then starts login if the activity is a LoginStarter. When no
 * token comes back, for any reason, it shows an error toast instead.
 */
package com.belvivik.ui.oauth;

import android.app.Activity;
import android.os.AsyncTask;

import com.belvivik.ui.OperationActivity;
import com.belvivik.ui.R;
import com.belvivik.ui.util.BaseLoginHelper;
import com.belvivik.ui.util.DialogUtils;
import com.belvivik.util.SettingsManager;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches a Google OAuth token for the picked account and starts the login.
 */
public class GetUsernameTask extends AsyncTask<Void, Void, Void> {

	Activity mActivity;
	String mScope;
	String mEmail;

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * The activity must be an OperationActivity, because the dialog is dismissed through that
	 * cast.
	 */
	public GetUsernameTask(Activity activity, String email, String scope) {
		mActivity = activity;
		mEmail = email;
		mScope = scope;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Stays null when getToken throws, which sends the flow to the toast branch below.
		String token = null;
		try {
			new BaseLoginHelper(this.mActivity).showSigninDialog(null);

			token = GoogleAuthUtil.getToken(mActivity, mEmail, mScope);
		} catch (Exception e) {
			logger.warn("Exception while retrieving the Google token.", e);
		} finally {
			((OperationActivity) this.mActivity).dismissOperationDialog();
		}
		if (token != null) {
			SettingsManager.setOAuthUsername(mActivity, mEmail, "google");
			SettingsManager.setOAuthToken(mActivity, mEmail, "google", token);
			// Clears any old expiry so a stale date is not applied to the new token.
			SettingsManager.removeOAuthTokenExpiryDate(mActivity, mEmail, "google");
			// The values are committed before startLogin is called, so they are saved by the time
			// login begins.
			SettingsManager.commit(mActivity);

			if (mActivity instanceof LoginStarter) {
				((LoginStarter) mActivity).startLogin("google", null);
			}
		} else {
			// Toasts need the UI thread, and doInBackground does not run on it.
			this.mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DialogUtils.showToast(mActivity, R.string.err_invalid_oauth_login);
				}
			});
		}
		return null;
	}
}
