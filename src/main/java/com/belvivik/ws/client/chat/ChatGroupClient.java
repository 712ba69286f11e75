package com.belvivik.ws.client.chat;

import android.text.TextUtils;

import com.belvivik.ws.client.common.AuthenticatedServiceClient;
import com.belvivik.ws.criteria.ChatGroupCriteria;
import com.belvivik.ws.criteria.Queriable;
import com.belvivik.ws.data.ChatGroupInfo;
import com.belvivik.ws.parameter.chat.ChatGroupServiceRequest;
import com.belvivik.ws.parameter.chat.ChatGroupServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

import java.util.List;

/**
 * Facade interface that can be used to access Team GroupService Proxy.
 * All methods are translated to corresponding web service function calls.
 * All service calls return null or false in case of exception in service
 * processing. If any error occurred code can be retrieved from getLastStatus.
 */
public class ChatGroupClient extends AuthenticatedServiceClient implements Queriable<ChatGroupInfo, ChatGroupCriteria>
{
    /**
     * Constructor for service client.
     *
     * @param proxyManager service proxy manager for authenticated user.
     */
    public ChatGroupClient(ServiceProxyManager proxyManager)
    {
        super(proxyManager);
    }

    /**
     * Temporarily sets offset and limit to 0 on the caller's own criteria object. Another thread
     * using the same object during the call sees the zeroed values.
     */
    @Override
    public Long getCount(ChatGroupCriteria criteria)
    {
        Long count = null;

        if (criteria != null)
        {
            // save current criteria offset and limit
            Integer limit = criteria.getLimit();
            Integer offset = criteria.getOffset();

            // set offset and limit to zero and retrieve total
            criteria.setOffset(0);
            criteria.setLimit(0);
            final ChatGroupServiceRequest.Query request = new ChatGroupServiceRequest.Query();
            request.setCriteria(criteria);

            ChatGroupServiceResult.Query result = getResult(request, ChatGroupServiceResult.Query.class);

            // set current criteria offset and limit - return offset and limit back to the original values
            criteria.setOffset(offset);
            criteria.setLimit(limit);

            if (result != null)
            {
                // Null when the service returned no result. The total ignores the caller's offset
                // and limit.
                count = result.total;
            }
        }
        else
        {
            logger.warn("Criteria cannot be empty.");
            // 100002 is the status every method in these clients records for rejected input. No
            // request is sent.
            setLastStatus(100002);
        }

        return count;
    }

    @Override
    public List<ChatGroupInfo> list(ChatGroupCriteria criteria)
    {
        List<ChatGroupInfo> list = null;

        if (criteria != null)
        {
            final ChatGroupServiceRequest.Query request = new ChatGroupServiceRequest.Query();
            request.setCriteria(criteria);

            ChatGroupServiceResult.Query result = getResult(request, ChatGroupServiceResult.Query.class);

            if (result != null)
            {
                // May be null both on error and when the result carries no list.
                list = result.info;
            }
        }
        else
        {
            logger.warn("Criteria cannot be empty.");
            setLastStatus(100002);
        }

        return list;
    }

    /**
     * Create a team group.
     * 
     * @param name   group name to ensure we can search for it.
     * @return Returns null on error.
     */
    public String create(String name)
    {
        String id = null;

        if (!TextUtils.isEmpty(name))
        {
            final ChatGroupServiceRequest.Create request = new ChatGroupServiceRequest.Create();
            request.setName(name);

            ChatGroupServiceResult.Create result = getResult(request, ChatGroupServiceResult.Create.class);

            if (result != null)
            {
                // Null on an empty name or a failed call; check getLastStatus to tell them apart.
                id = result.id;
            }
        }
        else
        {
            logger.warn("Name cannot be empty.");
            setLastStatus(100002);
        }

        return id;
    }

    /**
     * Rename a team group.
     *
     * @param id   group id.
     * @param name new group name.
     * @return Returns false on error.
     */
    public boolean rename(String id, String name)
    {
        boolean success = false;

        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(name))
        {
            final ChatGroupServiceRequest.Update request = new ChatGroupServiceRequest.Update();
            request.setId(id);
            request.setName(name);

            ChatGroupServiceResult.Update result = getResult(request, ChatGroupServiceResult.Update.class);

            if (result != null)
            {
                // A result with a non-zero status also counts as failure, not only a missing
                // result.
                success = (result.status == 0);
            }
        }
        else
        {
            logger.warn("Group ID and name cannot be empty.");
            setLastStatus(100002);
        }

        return success;
    }

    /**
     * Remove a team group.
     *
     * @param id   group id.
     * @return Returns false on error.
     */
    public boolean remove(String id)
    {
        boolean success = false;

        if (!TextUtils.isEmpty(id))
        {
            final ChatGroupServiceRequest.Remove request = new ChatGroupServiceRequest.Remove();
            request.setId(id);

            ChatGroupServiceResult.Remove result = getResult(request, ChatGroupServiceResult.Remove.class);

            if (result != null)
            {
                // Same rule as rename: only status 0 means the group was removed.
                success = (result.status == 0);
            }
        }
        else
        {
            logger.warn("Group ID cannot be empty.");
            setLastStatus(100002);
        }

        return success;
    }
    
}
