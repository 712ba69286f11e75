/*
 * Wraps the message service for an authenticated caller. It counts and lists messages, creates
 * one, changes message status, and deletes messages by ID. Counting and listing share the Read
 * request. The count borrows the caller's criteria with paging set to 0 and then restores it. List
 * replies carry a user map and a profile map, which are joined onto each message before the list
 * is returned. The ID-list overloads encode IDs as one JSON string and pass it through the
 * single-string overloads, so the same request field carries either one ID or several.
 */
package com.belvivik.ws.client.common;

import com.belvivik.enumeration.MessageStatus;
import com.belvivik.util.CollectionUtil;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.criteria.MessageCriteria;
import com.belvivik.ws.criteria.Queriable;
import com.belvivik.ws.data.MessageInfo;
import com.belvivik.ws.data.UserInfo;
import com.belvivik.ws.parameter.common.MessageServiceRequest;
import com.belvivik.ws.parameter.common.MessageServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

import java.util.List;

public class MessageClient extends AuthenticatedServiceClient 
    implements Queriable<MessageInfo,MessageCriteria>
{
    public MessageClient(ServiceProxyManager manager)
    {
        super(manager);
    }

    @Override
    public Long getCount(MessageCriteria criteria)
    {
        Long count = null;
        if ( criteria == null )
        {
            // A null criteria is logged, sets status 100002 and returns null without contacting
            // the service.
            logger.warn("No criteria.");
            status = 100002;
        }
        else
        {
            // The caller's offset and limit are saved, replaced by 0 for the count query, and put
            // back as soon as the reply arrives.
            Integer offset = criteria.getOffset();
            Integer limit = criteria.getLimit();
            criteria.setOffset(0);
            criteria.setLimit(0);
            MessageServiceRequest.Read request = 
                new MessageServiceRequest.Read();
            request.setCriteria(criteria);
            MessageServiceResult.Read response = 
                getResult(request, MessageServiceResult.Read.class);
            criteria.setOffset(offset);
            criteria.setLimit(limit);
            // Any non-null reply supplies its total, whatever its status value.
            if ( response != null )
            {
                count = response.total;
            }
        }
        return count;
    }

    @Override
    public List<MessageInfo> list(MessageCriteria criteria)
    {
        // Stays null for a null criteria, no reply, or a reply without a message list.
        List<MessageInfo> list = null;
        if ( criteria == null )
        {
            logger.warn("No criteria.");
            status = 100002;
        }
        else
        {
            MessageServiceRequest.Read request = 
                new MessageServiceRequest.Read();
            request.setCriteria(criteria);
            MessageServiceResult.Read response = 
                getResult(request, MessageServiceResult.Read.class);
            // A list is returned whenever the reply carries messages; the reply status is not
            // consulted on this path.
            if ( response != null && response.messages != null )
            {
                if ( response.users != null )
                {
                    // Profiles are set on the shared UserInfo objects first, so every message
                    // linked below already sees its users' profiles.
                    if ( response.profiles != null )
                    {
                        for ( UserInfo user : response.users.values() )
                        {
                            user.setProfile(response.profiles.get(user.getId()));
                        }
                    }
                    // Each message gets three lookups into the user map, for its owner, sender and
                    // recipient IDs; an ID absent from the map leaves that link null.
                    for ( MessageInfo message : response.messages )
                    {
                        message.setUserInfo(response.users.get(message.getUserId()));
                        message.setSenderInfo(response.users.get(message.getSender()));
                        message.setRecipientInfo(response.users.get(message.getRecipient()));
                    }
                }
                list = response.messages;
            }
        }
        return list;
    }
    
    public boolean create(MessageInfo msg)
    {
        // True only when a non-null message gets a reply with status 0.
        boolean result = false;
        if ( msg == null )
        {
            logger.warn("Message cannot be null.");
            status = 100002;
        }
        else
        {
            MessageServiceRequest.Create request = 
                new MessageServiceRequest.Create();
            request.setMessage(msg);
            MessageServiceResult.Create response = 
                getResult(request, MessageServiceResult.Create.class);
            if ( response != null && response.status == 0 )
            {
                result = true;
            }
        }
        return result;
    }
    
    public boolean updateMessageStatus(List<String> id, MessageStatus status)
    {
        boolean result;
        // A null or empty list is rejected here with 100002.
        if ( CollectionUtil.isEmpty(id) )
        {
            logger.warn("ID cannot be null/empty.");
            // The status parameter shadows the inherited field, so this. selects the field.
            this.status = 100002;
            result = false;
        }
        else
        {
            // Every list, even one with a single ID, is sent as one JSON string built by
            // JsonUtil.toJsonString.
            result = updateMessageStatus(JsonUtil.toJsonString(id), status);
        }
        return result;
    }
    
    public boolean updateMessageStatus(String id, MessageStatus status)
    {
        // Only the ID is checked; status is sent as given, null included.
        boolean result = false;
        if ( StringUtil.isNullOrEmpty(id) )
        {
            logger.warn("ID cannot be null/empty.");
            this.status = 100002;
        }
        else
        {
            MessageServiceRequest.Update request =
                new MessageServiceRequest.Update();
            request.setId(id);
            request.setStatus(status);
            MessageServiceResult.Update response = 
                getResult(request, MessageServiceResult.Update.class);
            if ( response != null && response.status == 0 )
            {
                result = true;
            }
        }
        return result;
    }
    
    public boolean delete(List<String> id)
    {
        boolean result = false;
        if ( CollectionUtil.isEmpty(id) )
        {
            logger.warn("ID cannot be null/empty.");
            status = 100002;
        }
        else
        {
            // A one-element list sends its single ID as a plain string, while two or more IDs go
            // as one JSON string, so the Delete request carries either form.
            result = (id.size() == 1)
                ? delete(id.get(0))
                : delete(JsonUtil.toJsonString(id));
        }
        return result;
    }
    
    public boolean delete(String id)
    {
        boolean result = false;
        // The id here is either a plain ID or the JSON string built by the list overload; both
        // pass the same empty check.
        if ( StringUtil.isNullOrEmpty(id) )
        {
            logger.warn("ID cannot be null/empty.");
            status = 100002;
        }
        else
        {
            MessageServiceRequest.Delete request =
                new MessageServiceRequest.Delete();
            request.setId(id);
            MessageServiceResult.Delete response = 
                getResult(request, MessageServiceResult.Delete.class);
            // True only for a reply with status 0.
            if ( response != null && response.status == 0 )
            {
                result = true;
            }
        }
        return result;
    }
}
