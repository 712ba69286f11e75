/*
 * Wraps one Box SDK session per application context and tracks whether the user is signed in to
 * Box. getInstance sets global BoxConfig values and builds the session, which reports every auth
 * event back to this object. login either reuses stored auth info that is still valid or starts a
 * refresh or authenticate task, holding a lock and optionally waiting up to 30 seconds for the
 * result. The callbacks copy token data into SettingsManager through updateInfo, forward once to
 * the listener passed to login, and set the signedIn flag. isSignedIn falls back to tokens stored
 * in settings when the session has none, and failures or logouts wipe both the session auth and
 * the stored box entries.
 */
package com.belvivik.ui.oauth;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.BoxFutureTask;
import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.auth.BoxAuthentication.AuthListener;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.models.BoxUser;
import com.box.androidsdk.content.requests.BoxResponse;
import com.belvivik.ui.OperationActivity;
import com.belvivik.ui.R;
import com.belvivik.ui.util.DialogUtils;
import com.belvivik.util.SettingsManager;
import com.belvivik.util.Utils;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for encapsulating box authentication.
 */
public class BoxSessionHelper implements BoxAuthentication.AuthListener {

	/**
	 * Guards creation of the shared instance in getInstance's double-checked locking; the volatile
	 * instance makes a newly built helper visible to other threads.
	 */
	private final static Object instanceLock = new Object();
	private static volatile BoxSessionHelper instance = null;

	/**
	 * Static so the nested SimpleAuthListener can log through it too.
	 */
	private static Logger logger = LoggerFactory
			.getLogger("BoxSessionHelper");

	private Context context;
	private BoxSession session;
	/**
	 * Caller listener from the latest login; each callback forwards to it once and then sets it to
	 * null, so later SDK events reach no caller.
	 */
	private BoxAuthentication.AuthListener authListener;

	/**
	 * Box login of the current user, set by updateInfo or isSignedIn; removeInfo keys token
	 * entries by it, so when it is empty only the provider-level entries are removed.
	 */
	private String email;

	/**
	 * Serializes login and logout, including the optional wait inside login.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Set true by onRefreshed and onAuthCreated, false by onAuthFailure and onLoggedOut; when
	 * true, isSignedIn answers without checking settings.
	 */
	private boolean signedIn = false;

	/**
	 * Default listener: on success it asks a LoginStarter context to start a "box" login, on
	 * failure it dismisses the operation dialog and shows a toast, and it ignores logouts.
	 */
	public static class SimpleAuthListener implements BoxAuthentication.AuthListener {

		private Context context;

		public SimpleAuthListener(@NonNull Context context) {
			this.context = context;
		}

		protected void onSuccess() {
			logger.debug("Box login successful.");
			// A context that is not a LoginStarter only gets the log line on success.
			if (context instanceof LoginStarter) {
				logger.debug("Starting login.");
				((LoginStarter) context).startLogin("box", null);
			}
		}

		protected void onFailure(Exception ex) {
			logger.warn("Box login failed.", ex);
			if (context instanceof OperationActivity) {
				((OperationActivity) context).dismissOperationDialog();
			}
			DialogUtils.showToast(context, R.string.boxsdk_Authentication_fail);
		}

		@Override
		public void onRefreshed(BoxAuthentication.BoxAuthenticationInfo info) {
			onSuccess();
		}

		@Override
		public void onAuthCreated(BoxAuthentication.BoxAuthenticationInfo info) {
			onSuccess();
		}

		@Override
		public void onAuthFailure(BoxAuthentication.BoxAuthenticationInfo info, Exception ex) {
			onFailure(ex);
		}

		@Override
		public void onLoggedOut(BoxAuthentication.BoxAuthenticationInfo info, Exception ex) {

		}
	}

	/**
	 * Resource values override BoxConfig only when non-empty, and client id and key only as a
	 * pair, so one empty value leaves both at their previous values; the session listener is this
	 * object so all SDK auth events pass through the callbacks below.
	 */
	protected BoxSessionHelper(@NonNull Context context) {
		this.context = context;

		String clientId = context.getResources().getString(R.string.box_client_id);
		String clientKey = context.getResources().getString(R.string.box_client_key);
		if (!TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(clientKey)) {
			BoxConfig.CLIENT_ID = clientId;
			BoxConfig.CLIENT_SECRET = clientKey;
		}
		String redirectUrl = context.getResources().getString(R.string.box_redirect_url);
		if (!TextUtils.isEmpty(redirectUrl)) {
			BoxConfig.REDIRECT_URL = redirectUrl;
		}
		this.session = new BoxSession(context);
		session.setSessionAuthListener(this);
	}

	public static BoxSessionHelper getInstance(@NonNull Context context) {
		// These flags are reset on every call, even when the existing instance is returned.
		BoxConfig.IS_LOG_ENABLED = Utils.DEV_ENV;
		BoxConfig.ALLOW_SSL_ERROR = false;
		// Comparing application contexts means calls from different activities share one helper; a
		// new helper is built only when the application context differs.
		context = context.getApplicationContext();
		if ((instance == null) || (instance.context != context)) {
			synchronized (instanceLock) {
				if ((instance == null) || (instance.context != context)) {
					instance = new BoxSessionHelper(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Unlike the constructor, sets client id and key unconditionally; the redirect URL still only
	 * when non-empty. Returns this for chaining.
	 */
	public BoxSessionHelper setConfig(@NonNull String clientId, @NonNull String clientKey,
			String redirectUrl) {

		BoxConfig.CLIENT_ID = clientId;
		BoxConfig.CLIENT_SECRET = clientKey;
		if (!TextUtils.isEmpty(redirectUrl)) {
			BoxConfig.REDIRECT_URL = redirectUrl;
		}
		return this;
	}

	public BoxSession getSession() {
		return session;
	}

	public boolean login(AuthListener listener) {
		return login(listener, false);
	}

	/**
	 * Without wait it always returns true and the outcome arrives through the callbacks; with wait
	 * it returns false when the task fails, times out or throws.
	 */
	public boolean login(AuthListener listener, boolean wait) {
		boolean result = true;

		logger.debug("Starting login. wait={}", wait);
		// The lock covers starting a refresh or authenticate, and with wait also the wait for it.
		this.lock.lock();
		logger.debug("Login lock acquired.");
		BoxFutureTask<BoxSession> task = null;
		try {
			// Stored before any branch so whichever callback fires, including the direct one
			// below, forwards to this listener.
			this.authListener = listener;
			BoxAuthentication.BoxAuthenticationInfo info = session.getAuthInfo();
			// updateInfo is true only for info with a user login and an unexpired refreshTime plus
			// expiresIn; then onAuthCreated runs synchronously with no task started.
			if (updateInfo(info)) {
				logger.debug("Already has authentication data.");
				this.onAuthCreated(info);
			} else {
				// A refresh token allows a silent refresh; without one the full authenticate flow
				// is started.
				if ((info != null) && !TextUtils.isEmpty(info.refreshToken())) {
					logger.debug("Trying to refresh box session.");
					task = session.refresh();
				} else {
					logger.debug("Trying to authenticate box session.");
					task = session.authenticate();
				}
				task.addOnCompletedListener(new BoxFutureTask.OnCompletedListener<BoxSession>() {
					@Override
					public void onCompleted(BoxResponse<BoxSession> response) {
						logger.debug("Box authenticate/refresh task completed.");
						// Unsuccessful responses go to onAuthFailure, which wipes auth and stored
						// box settings and notifies the caller; successful ones are reported by
						// the session listener callbacks instead.
						if (!response.isSuccess()) {
							onAuthFailure(session.getAuthInfo(), new Exception(
									"Box authentication cancelled."));
						}
					}
				});

				if (wait) {
					logger.debug("Waiting for box auth to complete.");
					try {
						// The wait happens while the lock is held, so other login or logout calls
						// block for up to 30 seconds; a timeout throws into the catch and yields
						// false.
						BoxResponse<BoxSession> resp = task.get(30, TimeUnit.SECONDS);
						result = resp.isSuccess();
					} catch (Exception ex) {
						logger.warn("Failed to authenticate box user.", ex);
						result = false;
					}
				}
			}
		} finally {
			logger.debug("Releasing lock.");
			this.lock.unlock();
		}

		return result;
	}

	/**
	 * Like login, the lock covers starting the logout.
	 */
	public void logout() {
		// The outcome is reported through onLoggedOut rather than returned.
		this.lock.lock();
		try {
			session.logout();
		} finally {
                logger.debug("Releasing lock.");
                this.lock.unlock();
		}
	}

	/**
	 * True at once when signedIn is set; otherwise needs login type "box" plus either valid
	 * session auth info or a stored email, token and expiry in the future. Example: expiry one
	 * second ahead of now gives true, expiry 0 gives false. This path never sets signedIn.
	 */
	public boolean isSignedIn() {
		boolean result = true;

		if (!this.signedIn) {
			String type = SettingsManager.getLoginType(context);
			if (!"box".equals(type)) {
				logger.debug("Login type was not box.");
				result = false;
			} else {
				BoxAuthentication.BoxAuthenticationInfo info = session.getAuthInfo();
				if (updateInfo(info)) {
					logger.debug("Already has authentication data.");
				} else {
					logger.debug("No auth info. Try settings mmanager.");
					String email = SettingsManager.getOAuthUsername(context, type);
					String token = SettingsManager.getOAuthToken(context, email, type);
					long expiryDate = SettingsManager.getOAuthTokenExpiryDate(context, email, type);
					// Expiry is epoch milliseconds, as written by updateInfo from refreshTime plus
					// expiresIn.
					if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(token) && (expiryDate > 0)
							&& (expiryDate > new Date().getTime())) {
						this.email = email;
						logger.debug("Has token and not expired.");
					} else {
						logger.debug("No token.");
						result = false;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Each call returns a new API object over the same session, as does getFolder.
	 */
	public BoxApiFile getFile() {
		return new BoxApiFile(this.session);
	}

	public BoxApiFolder getFolder() {
		return new BoxApiFolder(this.session);
	}

	/**
	 * Acts only when the stored login type is "box"; otherwise it just logs and leaves settings
	 * untouched.
	 */
	private void removeInfo() {

		String type = SettingsManager.getLoginType(context);
		if (!"box".equals(type)) {
			logger.warn("Login type was not box.");
		} else {
			SettingsManager.removeLoginType(context);
			SettingsManager.removeOAuthProvider(context);
			SettingsManager.removeOAuthUsername(context, "box");
			if (!TextUtils.isEmpty(this.email)) {
				SettingsManager.removeOAuthRefreshToken(context, this.email,
						"box");
				SettingsManager.removeOAuthToken(context, this.email, "box");
				SettingsManager.removeOAuthTokenExpiryDate(context, this.email,
						"box");
			}
		}
	}

	/**
	 * Returns true only for a user with a non-empty login and a future expiry. Tokens are written
	 * even when expired; the expiry date only when valid. Example: refreshTime 1,000,000 and
	 * expiresIn 1,800,000 give expiry 2,800,000; at now 2,000,000 it is stored and true, at
	 * 2,800,000 it counts as expired.
	 */
	private boolean updateInfo(BoxAuthentication.BoxAuthenticationInfo info) {
		boolean result = false;
		if (info == null) {
			logger.debug("Auth Info is null.");
		} else {
			logger.debug("Updating from auth info.");
			BoxUser user = info.getUser();
			if (user == null) {
				logger.debug("BoxUser is null.");
			} else {
				this.email = user.getLogin();
				if (TextUtils.isEmpty(this.email)) {
					logger.warn("Failed to get user email from auth info.");
				} else {
					String type = "box";
					SettingsManager.setOAuthProvider(context, type);
					SettingsManager.setOAuthUsername(context, this.email, type);
					SettingsManager.setOAuthToken(context, this.email, type, info.accessToken());
					SettingsManager.setOAuthRefreshToken(context, this.email, type,
							info.refreshToken());
					// Cleared first so an expired or unset time leaves no stale expiry for
					// isSignedIn to accept.
					SettingsManager.removeOAuthTokenExpiryDate(context, this.email, type);

					Long refreshTime = info.getRefreshTime();
					Long expiresIn = info.expiresIn();
					if ((refreshTime == null) || (expiresIn == null) || (refreshTime <= 0)
							|| (expiresIn <= 0)) {
						logger.warn("Refresh/expiry times are not set.");
					} else {
						if (System.currentTimeMillis() >= (refreshTime + expiresIn)) {
							logger.warn("Token expired.");
						} else {
							SettingsManager.setOAuthTokenExpiryDate(context, this.email, type,
									refreshTime + expiresIn);
							result = true;
						}
					}
				}
			}
		}
		return result;
	}

	//
	// BoxAuthentication.AuthListener
	//

	@Override
	public void onRefreshed(BoxAuthentication.BoxAuthenticationInfo info) {
		try {
			logger.debug("Box session refreshed.");
			if (info == null) {
				logger.warn("Null auth info.");
			} else {
				// Missing times are filled on the info object itself: refresh time now and a
				// 1,800,000 ms lifetime, so updateInfo can compute an expiry.
				if(info.getRefreshTime() == null)
				{
					info.setRefreshTime(System.currentTimeMillis());
				}
				if(info.expiresIn() == null)
				{
					// half an hour
					info.setExpiresIn(1800000L);
				}
				// The result is ignored: the caller is notified and signedIn set even when the
				// login is missing or the token expired.
				updateInfo(info);
				if (this.authListener != null) {
					try {
						this.authListener.onRefreshed(info);
					} catch (Exception ex) {
						logger.warn("Failed to call external onRefreshed listener", ex);
					} finally {
						this.authListener = null;
					}
				}
			}
		} finally {
			// Set in finally, so it becomes true even for null info, in which case the caller
			// listener is neither called nor cleared.
			signedIn = true;
		}
	}

	/**
	 * Same steps as onRefreshed but forwards onAuthCreated; login also calls it directly when
	 * stored info is valid.
	 */
	@Override
	public void onAuthCreated(BoxAuthentication.BoxAuthenticationInfo info) {
		try {
			logger.debug("Box auth created.");
			if (info == null) {
				logger.warn("Null auth info.");
			} else {
				if(info.getRefreshTime() == null)
				{
					info.setRefreshTime(System.currentTimeMillis());
				}
				if(info.expiresIn() == null)
				{
					// half an hour
					info.setExpiresIn(1800000L);
				}
				updateInfo(info);
				if (this.authListener != null) {
					try {
						this.authListener.onAuthCreated(info);
					} catch (Exception ex) {
						logger.warn("Failed to call external onAuthCreated listener", ex);
					} finally {
						this.authListener = null;
					}
				}
			}
		} finally {
			signedIn = true;
		}
	}

	/**
	 * Session auth and stored box settings are wiped only for non-null info; the caller listener
	 * is notified either way.
	 */
	@Override
	public void onAuthFailure(BoxAuthentication.BoxAuthenticationInfo info, Exception ex) {

		try {
			logger.warn("Box login failed.", ex);
			if (info != null) {
				info.wipeOutAuth();
				this.removeInfo();
			}
			if (this.authListener != null) {
				try {
					this.authListener.onAuthFailure(info, ex);
				} catch (Exception ex2) {
					logger.warn("Failed to call external onAuthFailure listener", ex2);
				} finally {
					this.authListener = null;
				}
			}
		} finally {
			// Set in finally so a throwing wipe or removal still marks the user signed out.
			signedIn = false;
		}
	}

	/**
	 * Mirrors onAuthFailure for a logout, forwarding onLoggedOut and clearing signedIn.
	 */
	@Override
	public void onLoggedOut(BoxAuthentication.BoxAuthenticationInfo info, Exception ex) {

		try {
			logger.debug("Box logged out.", ex);
			if (info != null) {
				info.wipeOutAuth();
				this.removeInfo();
			}
			if (this.authListener != null) {
				try {
					this.authListener.onLoggedOut(info, ex);
				} catch (Exception ex2) {
					logger.warn("Failed to call external onLoggedOut listener", ex2);
				} finally {
					this.authListener = null;
				}
			}
		} finally {
			signedIn = false;
		}
	}
}
