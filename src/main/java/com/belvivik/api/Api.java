/*
 * Holds the Android context, the ServiceProxyManager obtained for it, and a status integer that
 * subclasses set to report the outcome of their most recent call.
 */
package com.belvivik.api;

import android.content.Context;

import com.belvivik.ws.proxy.ServiceProxyManager;

public class Api {
    protected Context              mContext;
    protected ServiceProxyManager  mManager;
    protected int                  status;

    public Api(Context ctx) {
        mContext = ctx;
        mManager = ServiceProxyManager.getInstance(mContext);
    }
    
    public Context getContext() {
        return mContext;
    }
    
    public ServiceProxyManager getManager() {
        return mManager;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
