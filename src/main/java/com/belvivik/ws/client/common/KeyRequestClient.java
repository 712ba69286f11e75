/*
 * Wraps the key request service for an authenticated caller. It counts and lists key requests,
 * submits a new request, and changes the status of an existing one. Each operation builds a
 * request object and sends it through the inherited getResult call. It then reduces the reply to a
 * count, list, ID or flag, and leaves the inherited status field set when local input checks fail.
 * Counting and listing share the QueryKeyRequest message, so the count borrows the caller's
 * criteria with paging zeroed. cancel and reject are fixed-status shortcuts over the string form
 * of update.
 */
package com.belvivik.ws.client.common;

import com.belvivik.data.KeyRequestParam;
import com.belvivik.enumeration.KeyRequestStatus;
import com.belvivik.enumeration.KeyRequestType;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.criteria.KeyRequestCriteria;
import com.belvivik.ws.criteria.Queriable;
import com.belvivik.ws.data.KeyRequestInfo;
import com.belvivik.ws.data.UserInfo;
import com.belvivik.ws.parameter.common.KeyServiceRequest;
import com.belvivik.ws.parameter.common.KeyServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

import java.util.List;
import java.util.Locale;

/**
 * Provides client support for key request service.
 */
public class KeyRequestClient extends AuthenticatedServiceClient 
    implements Queriable<KeyRequestInfo,KeyRequestCriteria>
{
    public KeyRequestClient(ServiceProxyManager manager)
    {
        super(manager);
    }
    
    @Override
    public Long getCount(KeyRequestCriteria criteria)
    {
        // Stays null both for a null criteria and when no reply comes back.
        Long count = null;
        if ( criteria == null )
        {
            status = 100002;
        }
        else
        {
            // The caller's paging values are saved here so the same criteria object can be reused
            // for the count query and handed back with its original offset and limit.
            Integer offset = criteria.getOffset();
            Integer limit = criteria.getLimit();
            // Offset and limit are both set to 0 for the count query, and only response.total is
            // read from the reply.
            criteria.setOffset(0);
            criteria.setLimit(0);
            KeyServiceRequest.QueryKeyRequest request = 
                new KeyServiceRequest.QueryKeyRequest();
            request.setCriteria(criteria);
            KeyServiceResult.QueryKeyRequest response = 
                getResult(request, KeyServiceResult.QueryKeyRequest.class);
            // Restored before the reply is inspected, so the caller's paging comes back whether
            // the reply is null or not.
            criteria.setOffset(offset);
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
    public List<KeyRequestInfo> list(KeyRequestCriteria criteria)
    {
        // The criteria are sent as given, with the caller's own offset and limit.
        KeyServiceRequest.QueryKeyRequest request = 
            new KeyServiceRequest.QueryKeyRequest();
        request.setCriteria(criteria);
        KeyServiceResult.QueryKeyRequest response = 
            getResult(request, KeyServiceResult.QueryKeyRequest.class);
        List<KeyRequestInfo> list;
        // Only a reply with status 0 yields a list; every other outcome returns null.
        if ( response != null && response.status == 0 )
        {
            // Users come back in a map keyed by user ID; each request's requestor and responder
            // IDs are looked up there, and an ID absent from the map leaves that link null.
            if ( response.users != null )
            {
                for ( KeyRequestInfo info : response.list )
                {
                    info.setRequestor(response.users.get(info.getRequestorId()));
                    info.setResponder(response.users.get(info.getResponderId()));
                }
                // Profiles are set on the shared UserInfo objects, so a user linked from several
                // key requests gets its profile once and every linking request sees it.
                if ( response.profiles != null )
                {
                    for ( UserInfo user : response.users.values() )
                    {
                        user.setProfile(response.profiles.get(user.getId()));
                    }
                }
            }
            list = response.list;
        }
        else
        {
            list = null;
        }
        return list;
    }
    
    /**
     * Turns the enum into a string with StringUtil.getString and the parameter object into JSON,
     * then uses the string overload.
     */
    public String send(KeyRequestType type, KeyRequestParam params)
    {
        return send(StringUtil.getString(type), JsonUtil.toJsonString(params));
    }
    
    public String send(String type, String params)
    {
        String id = null;
        // Both type and params are required; an empty params string still passes because only null
        // is rejected.
        if ( StringUtil.isNullOrEmpty(type) || params == null )
        {
            logger.warn("Type and parameters cannot be null.");
            status = 100002;
        }
        else
        {
            KeyServiceRequest.RequestKey request = 
                new KeyServiceRequest.RequestKey();
            // Upper-casing with Locale.ENGLISH keeps the result independent of the default locale,
            // where some locales map 'i' to a different capital.
            request.setType(type.toUpperCase(Locale.ENGLISH));
            request.setParams(params);
            KeyServiceResult.RequestKey response = 
                getResult(request, KeyServiceResult.RequestKey.class);
            // Returns the ID the service assigns, or null on bad input or no reply.
            if ( response != null )
            {
                id = response.id;
            }
        }
        return id;
    }
    
    public boolean update(String requestId, KeyRequestStatus status, String reference)
    {
        // The status enum goes through StringUtil.getString before reaching the string overload.
        return update(requestId, StringUtil.getString(status), reference);
    }
    
    public boolean update(String requestId, String status, String reference)
    {
        boolean result = false;
        // Only requestId and status are required; reference may be null.
        if ( StringUtil.isNullOrEmpty(requestId) || StringUtil.isNullOrEmpty(status) )
        {
            // The parameter named status shadows the inherited field, so this. is needed to set
            // the field.
            this.status = 100002;
        }
        else
        {
            KeyServiceRequest.UpdateKeyRequest request =
                new KeyServiceRequest.UpdateKeyRequest();
            request.setKeyRequestId(requestId);
            // Upper-cased with the English locale, as the type is in send.
            request.setStatus(status.toUpperCase(Locale.ENGLISH));
            request.setReference(reference);
            KeyServiceResult.UpdateKeyRequest response = 
                getResult(request, KeyServiceResult.UpdateKeyRequest.class);
            // True only for a reply with status 0.
            if ( response != null && response.status == 0 )
            {
                result = true;
            }
        }
        return result;
    }
    
    public boolean cancel(String requestId)
    {
        // Sends CANCELLED with no reference; reject below does the same with REJECTED.
        return update(requestId, KeyRequestStatus.CANCELLED, null);
    }
    
    public boolean reject(String requestId)
    {
        return update(requestId, KeyRequestStatus.REJECTED, null);
    }
}
