// Stand-in for the Dropbox Android SDK v1 (not served by any registry): the sign-in screen, which takes the e-mail address of the account.
package com.dropbox.client2.android;

import standin.AccountSignInActivity;

public class AuthActivity extends AccountSignInActivity {
	@Override
	protected void onSignedIn(String email) {
		// Takes a typed e-mail address, while the SDK's screen signs in through the Dropbox app or
		// website.
		AndroidAuthSession.signedIn(email);
	}
}
