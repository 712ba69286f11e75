/*
 * Shows short toasts centered on screen; both resource overloads resolve the text through the
 * Context and pass it to the String overload, which does nothing when the context is null or the
 * message is null or empty.
 */
package com.belvivik.ui.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

public class DialogUtils {
    public static void showToast(Context con, int msgRes){
        if(con != null)
            showToast(con, con.getString(msgRes));
    }
    public static void showToast(Context con, int msgRes, Object... args){
        if(con != null)
            showToast(con, con.getString(msgRes, args));
    }
    public static void showToast(Context con, String msg){
        if(con != null && !TextUtils.isEmpty(msg)){
            Toast t = Toast.makeText(con, msg, Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
        }
    }
}
