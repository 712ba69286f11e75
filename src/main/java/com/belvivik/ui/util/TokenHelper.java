/*
 * Stores or reads the persisted token wrapper, and keeps the service proxy's gateway and the
 * gateway property listeners in step with it.
 */
package com.belvivik.ui.util;

import android.content.Context;
import android.support.annotation.NonNull;

import com.belvivik.data.CmpTokenWrapper;
import com.belvivik.util.SettingsManager;
import com.belvivik.ws.proxy.ServiceProxyManager;

public class TokenHelper {
    public static void setCmpToken(@NonNull Context context, CmpTokenWrapper w){
        SettingsManager.setCmpToken(context, w);
        // Order: persist the wrapper, point the proxy at its gateway, then notify "gateway"
        // listeners; a null wrapper sets the gateway to null.
        String s = (w==null)?null:w.getGatewayCode();
        ServiceProxyManager.getInstance(context).setGateway(s);
        PropertyUtils.propertyChanged("gateway", s);
    }

    public static CmpTokenWrapper getCmpToken(@NonNull Context context){
        return SettingsManager.getCmpToken(context);
    }

    public static String getGatewayCode(@NonNull Context context){
        CmpTokenWrapper w = SettingsManager.getCmpToken(context);
        // With no stored token this returns an empty string rather than null.
        return (w==null) ? "" : w.getGatewayCode();
    }
}
