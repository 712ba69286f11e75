/*
 * Hosts the main screen's buttons and starts the settings screen for a result. When settings
 * returns OK with a sign-out flag set, it asks the service to log out and then closes itself.
 */
package com.belvivik.cloak.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.belvivik.cloak.CloakOperations;
import com.belvivik.cloak.R;

public class MainActivity extends CloakActivity implements View.OnClickListener {

	/**
	 * Request code that links the startActivityForResult call in showSettingsScreen to the
	 * matching case in onActivityResult.
	 */
	private static final int REQ_CODE_SETTINGS = 100;

	private Button mNewPhoto;
	private Button mChoosePhoto;
	private Button mFiles;
	private Button mKeyRequests;
	private Button mNewNote;
	private Button mSettings;

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		switch (reqCode) {
			case REQ_CODE_SETTINGS:

				if (resCode == RESULT_OK) {

					// The extra is read only when the result is OK, and it counts as false when
					// absent, so a plain return from settings keeps the user signed in.
					boolean signout = data.getBooleanExtra("res_sign_out", false);

					if (signout) {

						CloakOperations.startService(this, "logout",
													 null);

						// Finishing after the logout request is sent means no later screen comes
						// back to this activity once the session is gone.
						finish();

					}
				}
				break;
		}

	}

	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}

	private void showSettingsScreen() {

		startActivityForResult(new Intent(this, SettingsActivity.class), REQ_CODE_SETTINGS);

	}

	private void showKeyRequestsScreen() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bt_new_photo:
			case R.id.bt_choose_photo:
			case R.id.bt_files:
			case R.id.bt_key_requests:
			case R.id.bt_settings:
				showSettingsScreen();
				break;
		}
	}
}
