// Stand-in for the Adobe Creative SDK foundation (not served by any registry): the app's Creative SDK client credentials.
package com.adobe.creativesdk.foundation.auth;

public interface IAdobeAuthClientCredentials {
	String getClientID();

	String getClientSecret();
}
