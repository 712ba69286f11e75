/*
 * Background task that reads the Dropbox account email through the supplied Dropbox API client,
 * then stores the token under that email and starts a "dropbox" login. doInBackground shows a
 * sign-in dialog, fetches the email, dismisses the dialog, and then either saves settings and
 * notifies a LoginStarter activity or posts an error toast on the UI thread. getEmail is a
 * separate HTTP lookup of the account info endpoint with the token as query parameter.
 */
package com.belvivik.ui.oauth;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.belvivik.ui.OperationActivity;
import com.belvivik.ui.R;
import com.belvivik.ui.util.BaseLoginHelper;
import com.belvivik.ui.util.DialogUtils;
import com.belvivik.util.FileUtil;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.SettingsManager;
import com.belvivik.ws.proxy.transaction.HttpUtils;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the Dropbox account email for an OAuth token and starts the login.
 */
public class GetDropboxUsernameTask extends AsyncTask<Void, Void, Void> {

	/**
	 * Must be an OperationActivity, since doInBackground casts it to dismiss the dialog.
	 */
	Activity mActivity;
	DropboxAPI<AndroidAuthSession> mDBApi;

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	String mToken;

	public GetDropboxUsernameTask(Activity activity, String token,
			DropboxAPI<AndroidAuthSession> mDBApi) {
		mActivity = activity;
		mToken = token;
		this.mDBApi = mDBApi;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Log.i(this.getClass().getSimpleName(),
				"Starting getting email from dropbox token.");
		String email = null;
		try {

			new BaseLoginHelper(this.mActivity).showSigninDialog(null);

			email = fetchEmail();
			logger.debug("Dropbox email:{}", email);
		} catch (Throwable e) {
			logger.warn("Exception while retrieving email from Dropbox.", e);
		} finally {
			((OperationActivity) this.mActivity).dismissOperationDialog();
		}
		// A null email covers a missing API client, a DropboxException, or any throwable caught
		// above.
		if (email != null) {
			SettingsManager.setOAuthUsername(mActivity, email, "dropbox");
			SettingsManager.setOAuthToken(mActivity, email, "dropbox", mToken);
			// Any older expiry is removed, so no expiry date is kept for the Dropbox token.
			SettingsManager.removeOAuthTokenExpiryDate(mActivity, email, "dropbox");
			SettingsManager.commit(mActivity);

			if (mActivity instanceof LoginStarter) {
				((LoginStarter) mActivity).startLogin("dropbox", null);
			}

		} else {
			// The toast is posted to the UI thread because this code runs on the background
			// thread.
			this.mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DialogUtils.showToast(mActivity,
							R.string.err_invalid_oauth_login);

				}
			});
		}
		return null;
	}

	public static final String USER_JSON_URI = "https://api.dropbox.com/1/account/info";
	
	/**
	 * Returns null on a non-200 status, a body that does not parse into a DropboxUser, or any
	 * exception; only a parsed user yields its email.
	 */
	private String getEmail(@NonNull String token) {

		try {
		  Map<String,Object> params = new HashMap<String,Object>();
		  params.put("access_token",token);
		  String encodedParams = HttpUtils.getEncodedParameters(params);
		  URL url = new URL(USER_JSON_URI + "?" + encodedParams);
		  // Only the base URI is logged, keeping the token in the query string out of the log.
		  logger.debug("Fetching email from url: {}", USER_JSON_URI);

			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoInput(true);

			// Start the request
			if (conn.getResponseCode() == 200) {
				byte[] json = FileUtil.readStreamToByteArray(conn.getInputStream());

				DropboxUser user = JsonUtil.forJsonString(json, DropboxUser.class);

				if(user != null) {
					return user.getEmail();
				}

				logger.warn("Unable to get dropbox user info from http response: {}", new String(json, Charset.forName("UTF-8")));
			}
			else
			{
				logger.warn("Dropbox http call failed: {} {}", conn.getResponseCode(), conn.getResponseMessage());
			}
		} catch (Exception e) {
			logger.warn("Failed to retrieve email from token.", e);
		}
		return null;
	}
	/**
	 * Returns null when no API client was given or the call throws DropboxException; other
	 * exceptions propagate to doInBackground's catch.
	 */
	private String fetchEmail() throws IOException {
		String email = null;
		try {
			if (mDBApi != null) {
				email = this.mDBApi.accountInfo().email;
			}
		} catch (DropboxException e) {
			logger.error("Error getting dropbox email", e);
		}

		return email;
	}
}
