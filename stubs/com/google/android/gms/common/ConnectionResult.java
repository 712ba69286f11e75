// Stand-in for Google Play services (its Play services app can't be had here): the status of the services.
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
