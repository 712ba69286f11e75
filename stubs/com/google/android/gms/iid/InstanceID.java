// Stand-in for Google Play services (its Play services app can't be had here): the app instance's push token, made from the device id.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private final Context context;

	private InstanceID(Context context) {
		this.context = context;
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context.getApplicationContext());
	}

	/**
	 * The same token each time for this device and sender.
	 */
	public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The scope and options are ignored and no server is asked, unlike Play services.
		return UUID.nameUUIDFromBytes((deviceId + " " + authorizedEntity).getBytes("UTF-8")).toString();
	}
}
