/*
 * Builds support mail URIs: the generic one takes the support address resource and adds a
 * percent-encoded subject naming the app label, versionName and current user name; the certificate
 * recovery one appends a body to it.
 */
package com.belvivik.ui.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.belvivik.ui.R;
import com.belvivik.ws.proxy.ServiceProxyManager;

public class EmailUtil {
    public static final String getCertRecoverySupportEmail(Context ctx, String endpointId){
        StringBuilder b = new StringBuilder();
        String s = getGenericSupportEmail(ctx);
        b.append(s);
        if(!android.text.TextUtils.isEmpty(endpointId)){
            // Starts with "&" because the generic string already holds "?subject=", making body a
            // second query parameter; endpointId is appended as given, without percent-encoding.
            b.append("&body=Recover%20certificate%20for%20Endpoint%20").append(endpointId);
        }
        return b.toString();
    }
    
    public static final String getApplicationName(Context context) {
        String name = "Cloak Apps";
        try {
            int stringId = context.getApplicationInfo().labelRes;
            // When the label is not a resource (labelRes 0) or the lookup throws, the hard-coded
            // default name is kept.
            name =  context.getString(stringId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }
    
    public static final String getGenericSupportEmail(Context ctx){
        StringBuilder b = new StringBuilder();
        String mailto = ctx.getString(R.string.link_support_email);
        String product = getApplicationName(ctx);
        // Only spaces in the name are encoded, e.g. "My App" gives
        // "?subject=Support%20for%20My%20App%20Android".
        b.append(mailto).append("?subject=Support%20for%20").append(product.replace(" ", "%20")).append("%20Android");
        try{
            String version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            if(!android.text.TextUtils.isEmpty(version))
                b.append("%20").append(version);
        }catch (PackageManager.NameNotFoundException e){
            //do nothing.
        }
        String username = ServiceProxyManager.getInstance(ctx).getCredential().getUserName();
        if(!android.text.TextUtils.isEmpty(username))
            b.append("%20").append(username);
        return b.toString();
    }
}
