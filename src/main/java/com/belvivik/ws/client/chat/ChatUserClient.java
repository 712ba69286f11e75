package com.belvivik.ws.client.chat;

import android.text.TextUtils;

import com.belvivik.ws.client.common.AuthenticatedServiceClient;
import com.belvivik.ws.criteria.ChatUserCriteria;
import com.belvivik.ws.criteria.Queriable;
import com.belvivik.ws.data.ChatGroupUserInfo;
import com.belvivik.ws.parameter.chat.ChatUserServiceRequest;
import com.belvivik.ws.parameter.chat.ChatUserServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

import java.util.List;

/**
 * Facade interface that can be used to access Team UserService Proxy.
 * All methods are translated to corresponding web service function calls.
 * All service calls return null or false in case of exception in service
 * processing. If any error occurred code can be retrieved from getLastStatus.
 */
public class ChatUserClient extends AuthenticatedServiceClient implements Queriable<ChatGroupUserInfo, ChatUserCriteria>
{
    /**
     * Constructor for service client.
     *
     * @param proxyManager service proxy manager for authenticated user.
     */
    public ChatUserClient(ServiceProxyManager proxyManager)
    {
        super(proxyManager);
    }

    /**
     * Zeroes offset and limit on the caller's criteria for the duration of the call, then restores
     * them before the result is read. Concurrent users of the same criteria can see the zeroed
     * values.
     */
    @Override
    public Long getCount(ChatUserCriteria criteria)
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
            final ChatUserServiceRequest.Query request = new ChatUserServiceRequest.Query();
            request.setCriteria(criteria);

            ChatUserServiceResult.Query result = getResult(request, ChatUserServiceResult.Query.class);

            // set current criteria offset and limit - return offset and limit back to the original values
            criteria.setOffset(offset);
            criteria.setLimit(limit);

            if (result != null)
            {
                // Null when no result came back. The total ignores paging.
                count = result.total;
            }
        }
        else
        {
            logger.warn("Criteria cannot be empty.");
            setLastStatus(100002);
        }

        return count;
    }

    @Override
    public List<ChatGroupUserInfo> list(ChatUserCriteria criteria)
    {
        List<ChatGroupUserInfo> list = null;

        if (criteria != null)
        {
            final ChatUserServiceRequest.Query request = new ChatUserServiceRequest.Query();
            request.setCriteria(criteria);

            ChatUserServiceResult.Query result = getResult(request, ChatUserServiceResult.Query.class);

            if (result != null)
            {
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
     * Join a team group.
     * 
     * @param id   group id.
     * @param name user name, if null client's user is assumed. 
     * @return Returns false on error.
     */
    public boolean join(String id, String name)
    {
        boolean success = false;

        // Only the group id is checked. A null or empty name goes into the request unchanged,
        // leaving the user choice to the service.
        if (!TextUtils.isEmpty(id))
        {
            final ChatUserServiceRequest.Join request = new ChatUserServiceRequest.Join();
            request.setGroupId(id);
            request.setUser(name);

            ChatUserServiceResult.Join result = getResult(request, ChatUserServiceResult.Join.class);

            if (result != null)
            {
                // Only status 0 counts as joined. A missing result or any other status returns
                // false.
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

    /**
     * Leave a team group.
     * 
     * @param id   group id.
     * @param name user name, if null client's user is assumed. 
     * @return Returns false on error.
     */
    public boolean leave(String id, String name)
    {
        boolean success = false;

        // Same rule as join: the id must be non-empty, and the name may be null.
        if (!TextUtils.isEmpty(id))
        {
            final ChatUserServiceRequest.Leave request = new ChatUserServiceRequest.Leave();
            request.setGroupId(id);
            request.setUser(name);

            ChatUserServiceResult.Leave result = getResult(request, ChatUserServiceResult.Leave.class);

            if (result != null)
            {
                // Only status 0 counts as left.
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
