// Stand-in for the Box Android SDK (not served by any registry): the session, signed in on the stand-in's sign-in screen for the account given there.
package com.box.androidsdk.content.models;

import android.content.Context;
import android.content.Intent;

import com.box.androidsdk.content.BoxFutureTask;
import com.box.androidsdk.content.auth.BoxAuthentication.AuthListener;
import com.box.androidsdk.content.auth.BoxAuthentication.BoxAuthenticationInfo;
import com.box.androidsdk.content.auth.OAuthActivity;
import com.box.androidsdk.content.requests.BoxResponse;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class BoxSession {
	/**
	 * Session tasks run here, one after the other; their listeners are called on this thread.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * The answer of the sign-in screen shown last: the account's e-mail address, or null when the
	 * user left it.
	 */
	private static CompletableFuture<String> signIn;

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

	/**
	 * Shows the sign-in screen; the task ends when the user signs in there, and fails when the
	 * user leaves it.
	 */
	public BoxFutureTask<BoxSession> authenticate() {
		signedIn(null);
		final CompletableFuture<String> answer = new CompletableFuture<>();
		signIn = answer;
		context.startActivity(new Intent(context, OAuthActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return submit(new Runnable() {
			@Override
			public void run() {
				String login;
				try {
					login = answer.get(10, TimeUnit.MINUTES);
				} catch (Exception e) {
					login = null;
				}
				if (login == null) {
					throw new IllegalStateException("Box sign-in cancelled.");
				}
				authInfo.setUser(new BoxUser(login, login));
				authInfo.setRefreshToken(UUID.randomUUID().toString());
				issueAccessToken();
				if (listener != null) {
					listener.onAuthCreated(authInfo);
				}
			}
		});
	}

	/**
	 * The sign-in screen's answer to the sign-in it was shown for.
	 */
	public static void signedIn(String login) {
		if (signIn != null) {
			signIn.complete(login);
		}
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
