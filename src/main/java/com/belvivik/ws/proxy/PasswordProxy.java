/*
 * Requests a password reset for a username through a reset client. The outcome is returned as the
 * client's status code rather than as a result value.
 */
package com.belvivik.ws.proxy;

import android.content.Context;

import com.belvivik.ws.client.common.PasswordResetClient;

public class PasswordProxy extends ServiceProxy  {

    private PasswordResetClient client = new PasswordResetClient(getManager());

    public PasswordProxy(Context context) {
        super(context);
        setLastClient(client);
    }
    public PasswordProxy(ServiceProxyManager mgr) {
        super(mgr);
        setLastClient(client);
    }

    public int reset(String username) {
        client.reset(username, null);
        return client.getLastStatus();
    }
}
