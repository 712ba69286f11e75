// Stand-in for the Box Android SDK (not served by any registry): the session, whose sign-in succeeds at once for a fixed local user.
package com.box.androidsdk.content.models;

import android.content.Context;

import com.box.androidsdk.content.BoxFutureTask;
import com.box.androidsdk.content.auth.BoxAuthentication.AuthListener;
import com.box.androidsdk.content.auth.BoxAuthentication.BoxAuthenticationInfo;
import com.box.androidsdk.content.requests.BoxResponse;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BoxSession {
	/**
	 * Session tasks run here, one after the other; their listeners are called on this thread.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	private final Context context;
	private final BoxAuthenticationInfo authInfo = new BoxAuthenticationInfo();
	private AuthListener listener;

	public BoxSession(Context context) {
		this.context = context.getApplicationContext();
	}

	public Context getApplicationContext() {
		return context;
	}

	public void setSessionAuthListener(AuthListener listener) {
		this.listener = listener;
	}

	/**
	 * Without a sign-in, the info has no user and no tokens.
	 */
	public BoxAuthenticationInfo getAuthInfo() {
		return authInfo;
	}

	public BoxFutureTask<BoxSession> authenticate() {
		return submit(new Runnable() {
			@Override
			public void run() {
				authInfo.setUser(new BoxUser("box@localhost", "Box user"));
				authInfo.setRefreshToken(UUID.randomUUID().toString());
				issueAccessToken();
				if (listener != null) {
					listener.onAuthCreated(authInfo);
				}
			}
		});
	}

	public BoxFutureTask<BoxSession> refresh() {
		return submit(new Runnable() {
			@Override
			public void run() {
				issueAccessToken();
				if (listener != null) {
					listener.onRefreshed(authInfo);
				}
			}
		});
	}

	public BoxFutureTask<BoxSession> logout() {
		return submit(new Runnable() {
			@Override
			public void run() {
				authInfo.wipeOutAuth();
				if (listener != null) {
					listener.onLoggedOut(authInfo, null);
				}
			}
		});
	}

	/**
	 * A new access token, good for an hour from now.
	 */
	private void issueAccessToken() {
		authInfo.setAccessToken(UUID.randomUUID().toString());
		authInfo.setRefreshTime(System.currentTimeMillis());
		authInfo.setExpiresIn(3600000L);
	}

	private BoxFutureTask<BoxSession> submit(final Runnable step) {
		BoxFutureTask<BoxSession> task = new BoxFutureTask<BoxSession>(new Callable<BoxResponse<BoxSession>>() {
			@Override
			public BoxResponse<BoxSession> call() {
				try {
					step.run();
					return new BoxResponse<BoxSession>(null);
				} catch (RuntimeException e) {
					return new BoxResponse<BoxSession>(e);
				}
			}
		});
		executor.execute(task);
		return task;
	}
}
