/*
 * Sends an already built CmpRequest as a CMP transaction and converts the reply into the caller's
 * CmpResult subtype. A null request sets status 100002 and returns null, and a failed call also
 * returns null.
 */
package com.belvivik.ws.client.cmp;

import com.belvivik.ws.client.CmpServiceClient;
import com.belvivik.ws.cmp.params.CmpRequest;
import com.belvivik.ws.cmp.params.CmpResult;
import com.belvivik.ws.parameter.cmp.CmpServiceRequest;
import com.belvivik.ws.parameter.cmp.CmpServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

public class CmpTransClient extends CmpServiceClient {
    public CmpTransClient(ServiceProxyManager manager) {
        super(manager);
    }

    public <T extends CmpResult> T doTransaction(CmpRequest req, Class<T> resultType) {
        T t = null;

        if (req == null) {
            status = 100002;
            return t;
        }

        CmpServiceRequest.CmpTrans p = new CmpServiceRequest.CmpTrans();
        p.setCmpRequest(req);
        // getCmpTransResult is inherited, and the typed result is extracted only when it returns a
        // reply.
        CmpServiceResult.CmpTransResult r = getCmpTransResult(p, CmpServiceResult.CmpTransResult.class);
        if (r != null) {
            t = r.getTransResult(resultType);
        }
        return t;
    }
}
