// Stand-in for the Dropbox Android SDK v1 (not served by any registry): the sign-in screen, which has nothing to ask and finishes at once.
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

public class AuthActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
