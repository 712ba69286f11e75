/*
 * Asks the timestamp service for the server's time, either as a raw long or as the full result for
 * a given user, and logs an error whenever no answer arrives.
 */
package com.belvivik.ws.client.common;

import com.belvivik.ws.client.ServiceClient;
import com.belvivik.ws.parameter.common.TimestampServiceRequest;
import com.belvivik.ws.parameter.common.TimestampServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

/**
 * Client for time stamp requests
 * 
 *
 */
public class TimestampClient extends ServiceClient {
    
    public TimestampClient(ServiceProxyManager s) {
        super(s);
    }
    
    /**
     * Sends no user and maps a missing answer to 0, so 0 signals failure rather than a real time.
     */
    public long getTimestamp() {
        TimestampServiceResult res = getTimestamp(null);
        return res==null ? 0 : res.ts;
    }
    
    public TimestampServiceResult getTimestamp(String u) {
        TimestampServiceRequest req = new TimestampServiceRequest();
        req.setUser(u);
        TimestampServiceResult res =
                getResult(req, TimestampServiceResult.class);
        if(res==null)
            logger.error("Failed to get server time stamp.");
        
        return res;
    }
}
