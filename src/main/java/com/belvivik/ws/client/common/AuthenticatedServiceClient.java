/*
 * A service client whose requests need a session: before credentials are prepared it obtains one
 * from the ServiceProxyManager, and after each request it releases it. When a reply carries status
 * 1004, it releases the session, forces a new one and sends the request once more.
 */
package com.belvivik.ws.client.common;

import com.belvivik.util.JsonUtil;
import com.belvivik.ws.client.ServiceClient;
import com.belvivik.ws.parameter.ServiceRequest;
import com.belvivik.ws.parameter.ServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;
import com.belvivik.ws.proxy.transaction.HttpUtils;

public class AuthenticatedServiceClient extends ServiceClient {
    protected AuthProvider authClient = null;

    public AuthenticatedServiceClient(ServiceProxyManager manager) {
        super(manager);
    }

    public AuthProvider getAuthClient() {
        return authClient;
    }

    public void setAuthClient(AuthProvider authClient) {
        this.authClient = authClient;
    }

    @Override
    protected boolean prepareCredentials(ServiceRequest req) {
        // A null manager sets 100002 and a failed session sets 100003. The inherited credentials
        // are prepared only once a session has been obtained.
        if (manager == null) {
            status = 100002;
            return false;
        }
        else if (!manager.getSession(this)) {
            status = 100003;
            return false;
        }

        return super.prepareCredentials(req);
    }

    @Override
    public byte[] method(HttpUtils.HttpMethod method, ServiceRequest req) {
        // Returns the raw response bytes. If the retry cannot be made or anything throws, the
        // first response, or null, is returned as received.
        byte[] response = null;
        try {
            response = super.method(method, req);
            ServiceResult r = JsonUtil.forJsonString(response, ServiceResult.class);
            if (r != null && r.status == 1004) {
                // Invalid session. Authenticate again.
                logger.info("Invalid session. Request id={}", r.getRequestId());
                manager.releaseSession(this);
                if (manager.getSession(this, true)) {
                    // Got new session. try again.
                    response = super.method(method, req);
                }
            }
        } catch(Exception e) {
            // Return whatever response was received.
        } finally {
            // Runs on every path, so each call ends by releasing the session, including after a
            // retry.
            manager.releaseSession(this);
        }
        return response;
    }
}
