// Stand-in for Google Play services (its Play services app can't be had here): reports the services as available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * False: the stand-in has no error the user could mend.
	 */
	public static boolean isUserRecoverableError(int status) {
		return false;
	}

	public static Dialog getErrorDialog(int status, Activity activity, int requestCode) {
		// A bare message dialog with no buttons, while Play services' dialog offers to install or
		// update the services.
		return new AlertDialog.Builder(activity).setMessage("Google Play services error " + status).create();
	}
}
