// Stand-in for the Box Android SDK (not served by any registry): the sign-in screen, which takes the e-mail address of the account.
package com.box.androidsdk.content.auth;

import com.box.androidsdk.content.models.BoxSession;

import standin.AccountSignInActivity;

public class OAuthActivity extends AccountSignInActivity {
	@Override
	protected void onSignedIn(String email) {
		BoxSession.signedIn(email);
	}
}
