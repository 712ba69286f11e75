/*
 * Response for an endpoint sync, counting the licenses stored for the target endpoint.
 */
package com.belvivik.ws.proxy.worker;

import com.belvivik.ws.proxy.transaction.ServiceWorkerResponse;

public class EndpointSyncWorkerResponse extends ServiceWorkerResponse {
    public int licenseCount = 0;
}
