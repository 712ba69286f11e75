/*
 * Builds intents aimed at other installed apps: one views a store listing, the other checks
 * whether any activity handles an action.
 */
package com.belvivik.ui.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Helpers for intents to other apps.
 */
public final class IntentHelper {

	private IntentHelper() {
	}

	/** Opens the store listing of the given app. */
	public static void openPlayStore(Context ctx, String packageName) {
		// startActivity throws when no installed app handles the market: scheme.
		ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
	}

	/** True when some installed activity handles the given action. */
	public static boolean isActivityAvailable(Context ctx, String action) {
		return ctx.getPackageManager().queryIntentActivities(new Intent(action),
				PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}
}
