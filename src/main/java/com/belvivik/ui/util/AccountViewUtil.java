/*
 * Shows the signed-in user's details in up to three text views, reading the current credential
 * from ServiceProxyManager. updateAccountView first applies an optional color to each view, then
 * passes each value through setText, which hides a view whose value is null or empty and shows it
 * otherwise. Missing data therefore collapses a row instead of leaving a blank gap.
 */
package com.belvivik.ui.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.belvivik.util.StringUtil;
import com.belvivik.ws.client.UserCredential;
import com.belvivik.ws.proxy.ServiceProxyManager;

public class AccountViewUtil {

    /**
     * Null views are skipped. An empty value clears the old text and sets GONE, so the view gives
     * up its layout space.
     */
    private static void setText(final TextView tv, String text) {
        if (tv != null) {
            if (StringUtil.isNullOrEmpty(text)) {
                tv.setText("");
                tv.setVisibility(View.GONE);
            } else {
                tv.setText(text);
                tv.setVisibility(View.VISIBLE);
            }
        }
    }

    public static void setColor(@NonNull final Context context, final TextView tv, int color) {
        // A color of 0 or less means the current color is kept. The value is a color resource id
        // resolved through the context's resources, not a raw ARGB value.
        if (tv != null && color > 0) {
            tv.setTextColor(context.getResources().getColor(color));
        }
    }

    public static void updateAccountView(@NonNull final Context context, final TextView fullname, final TextView cmpInfo, final TextView username) {
        updateAccountView(context, fullname, cmpInfo, username, 0);
    }

    /**
     * With no credential, all three views end up hidden. With a credential, the company view is
     * still cleared and hidden.
     */
    public static void updateAccountView(@NonNull final Context context, final TextView fullname, final TextView cmpInfo, final TextView username, int color) {
        setColor(context, fullname, color);
        setColor(context, cmpInfo, color);
        setColor(context, username, color);

        final ServiceProxyManager spm = ServiceProxyManager.getInstance(context);
        final UserCredential credential = spm.getCredential();
        if (credential == null) {
            setText(fullname, "");
            setText(cmpInfo, "");
            setText(username, "");
        } else {
            setText(fullname, credential.getFullName());
            setText(username, credential.getUserName());
            setText(cmpInfo, "");
        }
    }

}
