/*
 * Queries, counts and updates the user's PIN records through the CMP PIN service. Counting and
 * listing both send the same Query request. getCount temporarily zeroes the criteria's paging so
 * the service reports only a total, then puts the caller's offset and limit back. Null or empty
 * arguments are rejected locally with status 100002 and no request is sent, and a missing result
 * from getResult yields null or false.
 */
package com.belvivik.ws.client.cmp;

import com.belvivik.util.StringUtil;
import com.belvivik.ws.client.CmpServiceClient;
import com.belvivik.ws.criteria.CmpPinCriteria;
import com.belvivik.ws.criteria.Queriable;
import com.belvivik.ws.data.CmpUserPinInfo;
import com.belvivik.ws.parameter.cmp.CmpPinServiceRequest;
import com.belvivik.ws.parameter.cmp.CmpPinServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

import java.util.List;

/**
 * Client library for CMP PIN service.
 */
public class CmpPinClient extends CmpServiceClient implements Queriable<CmpUserPinInfo, CmpPinCriteria> {
    
    public CmpPinClient(ServiceProxyManager manager) {
        super(manager);
    }

    @Override
    public Long getCount(CmpPinCriteria c) {
        if (c == null) {
            logger.warn("Criteria cannot be null.");
            status = 100002;
            return null;
        }
        
        // Cache offset/limit
        Integer offset = c.getOffset();
        Integer limit = c.getLimit();

        // Set offset/limit to 0 for count
        c.setOffset(0);
        c.setLimit(0);

        CmpPinServiceRequest.Query p = new CmpPinServiceRequest.Query();
        p.setCriteria(c);
        CmpPinServiceResult.Query r = getResult(p, CmpPinServiceResult.Query.class);
        c.setOffset(offset);
        c.setLimit(limit);
        return r == null ? null : r.total;
    }

    @Override
    public List<CmpUserPinInfo> list(CmpPinCriteria c) {
        if (c == null) {
            logger.warn("Criteria cannot be null.");
            status = 100002;
            return null;
        }
        
        CmpPinServiceRequest.Query p = new CmpPinServiceRequest.Query();
        p.setCriteria(c);
        CmpPinServiceResult.Query r = getResult(p, CmpPinServiceResult.Query.class);
        // This returns the result's info list, or null when getResult gave no result.
        return r == null ? null : r.info;
    }
    
    /**
     * Update PIN for the authenticated user.
     * 
     * @param pin New PIN.
     * @return True if success, otherwise false.
     */
    public boolean updatePin(String pin) {
        // Both a null PIN and an empty PIN are rejected before any request is built.
        if (StringUtil.isNullOrEmpty(pin)) {
            logger.warn("PIN cannot be empty");
            status = 100002;
            return false;
        }
        
        CmpPinServiceRequest.Update p = new CmpPinServiceRequest.Update();
        p.setPin(pin);
        CmpPinServiceResult.Update r = getResult(p, CmpPinServiceResult.Update.class);
        return r != null && r.status == 0;
    }
    
}
