/*
 * Forwards root certificate queries, either by criteria or for the full root set, to a root key
 * client. That client's status becomes the proxy's status through the inherited last-client
 * handling.
 */
package com.belvivik.ws.proxy;

import android.content.Context;

import com.belvivik.ws.client.common.RootKeyClient;
import com.belvivik.ws.criteria.RootKeyCriteria;
import com.belvivik.ws.data.CompanyCertificateInfo;

import java.util.List;

public class RootKeyServiceProxy extends ServiceProxy {

    /**
     * Initialised once the superclass constructor has set the manager that the client is built
     * with.
     */
    private RootKeyClient client = new RootKeyClient(getManager());

    public RootKeyServiceProxy(Context context) {
        super(context);
        setLastClient(client);
    }

    public RootKeyServiceProxy(ServiceProxyManager manager) {
        super(manager);
        setLastClient(client);
    }

    public List<CompanyCertificateInfo> list(RootKeyCriteria criteria) {
        return client.list(criteria);
    }

    public List<CompanyCertificateInfo> getRootCertificates() {
        return client.getRootCertificates();
    }
}
