/*
 * Talks to the password service for an authenticated caller. It starts a reset for a user name,
 * and it counts or lists reset records. Each method builds a PasswordServiceRequest, sends it
 * through getResult and reduces the reply. Counting and listing share the Query request, with the
 * count zeroing only the limit of the caller's criteria and then restoring it.
 */
package com.belvivik.ws.client.common;

import com.belvivik.util.StringUtil;
import com.belvivik.ws.criteria.PasswordResetCriteria;
import com.belvivik.ws.criteria.Queriable;
import com.belvivik.ws.data.PasswordResetInfo;
import com.belvivik.ws.parameter.common.PasswordServiceRequest;
import com.belvivik.ws.parameter.common.PasswordServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

import java.util.List;

public class PasswordResetClient extends AuthenticatedServiceClient
    implements Queriable<PasswordResetInfo, PasswordResetCriteria>
{
    public PasswordResetClient(ServiceProxyManager manager)
    {
        super(manager);
    }
    
    public boolean reset(String username, String callbackUrl)
    {
        boolean result = false;
        // Only the user name is required; callbackUrl is sent as given, null included.
        if ( StringUtil.isNullOrEmpty(username) )
        {
            status = 100002;
        }
        else
        {
            PasswordServiceRequest.Reset request = new PasswordServiceRequest.Reset();
            request.setUsername(username);
            request.setCallbackUrl(callbackUrl);
            PasswordServiceResult.Reset response = getResult(request, PasswordServiceResult.Reset.class);
            // True only for a reply with status 0.
            if ( response != null && response.status == 0 )
            {
                result = true;
            }
        }
        return result;
    }
    
    @Override
    public Long getCount(PasswordResetCriteria criteria)
    {
        Long count = null;
        if ( criteria == null )
        {
            status = 100002;
        }
        else
        {
            // Only the limit is saved and set to 0 for the count; the caller's offset is sent
            // unchanged.
            Integer limit = criteria.getLimit();
            criteria.setLimit(0);
            PasswordServiceRequest.Query request = new PasswordServiceRequest.Query();
            request.setCriteria(criteria);
            PasswordServiceResult.Query response = getResult(request, PasswordServiceResult.Query.class);
            // Restored before the reply is read, so the caller gets the original limit back
            // whether or not a reply arrived.
            criteria.setLimit(limit);
            if ( response != null )
            {
                // Any non-null reply supplies its total, whatever its status value.
                count = response.total;
            }
        }
        return count;
    }
    
    @Override
    public List<PasswordResetInfo> list(PasswordResetCriteria criteria)
    {
        List<PasswordResetInfo> list = null;
        if ( criteria == null )
        {
            status = 100002;
        }
        else
        {
            PasswordServiceRequest.Query request = new PasswordServiceRequest.Query();
            request.setCriteria(criteria);
            PasswordServiceResult.Query response = getResult(request, PasswordServiceResult.Query.class);
            if ( response != null )
            {
                // Any non-null reply's list is returned as is, whatever its status value.
                list = response.list;
            }
        }
        return list;
    }
}
