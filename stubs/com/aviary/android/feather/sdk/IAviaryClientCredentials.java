// Stand-in for the Aviary photo editor SDK (not served by any registry): the app's billing key.
package com.aviary.android.feather.sdk;

public interface IAviaryClientCredentials {
	String getBillingKey();
}
