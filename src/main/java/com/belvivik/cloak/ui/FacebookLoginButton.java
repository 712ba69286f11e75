/*
 * A Facebook SDK login button that, when inflated from XML, sets the app's oauth_button_selector
 * drawable as its background.
 */
package com.belvivik.cloak.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.belvivik.cloak.R;
import com.facebook.widget.LoginButton;

public class FacebookLoginButton extends LoginButton {
    public FacebookLoginButton(Context c, AttributeSet a) {
        super(c, a);
        this.setBackgroundResource(R.drawable.oauth_button_selector);
    }
}
