/*
 * Sets the left compound drawable of a login button to a provider icon chosen from a prefix
 * string.
 */
package com.belvivik.ui.oauth;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.widget.Button;

import com.belvivik.ui.R;

/**
 * Helper for OAuth login buttons.
 */
public class OAuthHelper {

	public static void updateOAuthButton(@NonNull Context context, @NonNull Button button,
			String prefix) {
		// Needed because switching on a null String throws NullPointerException; the empty string
		// then falls to the default google icon, as does any unknown prefix.
		if (prefix == null) {
			prefix = "";
		}
		int img;
		switch (prefix) {
		case "facebook":
			img = R.drawable.facebook_button;
			break;
		case "dropbox":
			img = R.drawable.dropbox_button;
			break;
		case "box":
			img = R.drawable.box_button;
			break;
		case "google":
		default:
			img = R.drawable.google_button;
			break;
		}

		Drawable dImg = context.getResources().getDrawable(img);
		button.setCompoundDrawablesWithIntrinsicBounds(dImg, null, null, null);
	}
}
