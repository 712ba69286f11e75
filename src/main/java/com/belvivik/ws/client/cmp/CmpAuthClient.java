/*
 * Provides CMP login, logout and renewal by delegating to one of two inner clients built from the
 * same proxy manager. Login picks token authentication when the global service mode is CMP, and
 * the regular auth client otherwise. Logout and both renewals always go through the regular auth
 * client. After every delegated call, the delegate's last status and request ID are copied onto
 * this object, so callers read the outcome from here.
 */
package com.belvivik.ws.client.cmp;

import com.belvivik.ws.client.CmpServiceClient;
import com.belvivik.ws.client.common.AuthClient;
import com.belvivik.ws.client.common.AuthProvider;
import com.belvivik.ws.proxy.ServiceProxyManager;

/**
 * Authentication provider for the CMP services, supporting both token and regular login.
 */
public class CmpAuthClient extends CmpServiceClient implements AuthProvider {
    
    public static final String NAME = "CMP";
    
    private AuthClient authClient;
    private CmpTokenClient tokenClient;
    
    public CmpAuthClient(ServiceProxyManager manager) {
        super(manager);
        initAuthProviders();
    }
    
    /** Create auth providers. */
    private void initAuthProviders() {
        authClient = new AuthClient(manager);
        tokenClient =  new CmpTokenClient(manager);
    }

    public boolean isTokenLogin() {
        // The mode is read on every call, so a change of service mode switches later logins to the
        // other path.
        return ServiceProxyManager.getServiceMode() == ServiceProxyManager.ServiceMode.CMP;
    }
    
    @Override
    public String getName() {
        return NAME;
    }
    
    @Override
    public boolean login() {
        boolean ok;
        if (isTokenLogin()) {
            ok = tokenClient.tokenAuth();
            status = tokenClient.getLastStatus();
            requestId = tokenClient.getRequestId();
        } else {
            ok = authClient.login();
            status = authClient.getLastStatus();
            requestId = authClient.getRequestId();
        }
        return ok;
    }

    @Override
    public boolean logout() {
        // This uses the regular auth client even when the session was opened by a token login.
        boolean ok = authClient.logout();
        status = authClient.getLastStatus();
        requestId = authClient.getRequestId();
        return ok;
    }
    
    @Override
    public boolean renew() {
        boolean ok = authClient.renew();
        status = authClient.getLastStatus();
        requestId = authClient.getRequestId();
        return ok;
    }
    
    @Override
    public boolean renew(Long mfaCode) {
        boolean ok = authClient.renew(mfaCode);
        status = authClient.getLastStatus();
        requestId = authClient.getRequestId();
        return ok;
    }

}
