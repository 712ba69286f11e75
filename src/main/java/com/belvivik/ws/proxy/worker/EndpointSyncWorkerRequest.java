package com.belvivik.ws.proxy.worker;

import com.belvivik.security.Certificate;
import com.belvivik.ws.data.EndpointInfo;
import com.belvivik.ws.proxy.transaction.ServiceWorkerRequest;

import java.util.List;

/**
 * The caller sets endpointInfo. The worker fills publicCerts during the sync and replaces any
 * earlier value.
 */
public class EndpointSyncWorkerRequest extends ServiceWorkerRequest {
    private EndpointInfo endpointInfo;
    private List<Certificate> publicCerts;

    /**
     * Get endpoint info. Required if one single endpoint is to be sync'ed.
     */
    public EndpointInfo getEndpointInfo() {
        return endpointInfo;
    }

    /**
     * Set endpoint info. Required if one single endpoint is to be sync'ed.
     */
    public void setEndpointInfo(EndpointInfo endpointInfo) {
        this.endpointInfo = endpointInfo;
    }

    public List<Certificate> getPublicCerts() {
        return publicCerts;
    }

    public void setPublicCerts(List<Certificate> publicCerts) {
        this.publicCerts = publicCerts;
    }
}
