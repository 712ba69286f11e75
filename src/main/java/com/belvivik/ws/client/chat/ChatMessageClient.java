package com.belvivik.ws.client.chat;

import com.belvivik.ws.client.common.AuthenticatedServiceClient;
import com.belvivik.ws.criteria.ChatMessageCriteria;
import com.belvivik.ws.criteria.Queriable;
import com.belvivik.ws.data.ChatMessageInfo;
import com.belvivik.ws.parameter.chat.ChatMessageServiceRequest;
import com.belvivik.ws.parameter.chat.ChatMessageServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

import java.util.List;

/**
 * Facade interface that can be used to access Team MessageService Proxy.
 * All methods are translated to corresponding web service function calls.
 * All service calls return null or false in case of exception in service
 * processing. If any error occurred code can be retrieved from getLastStatus.
 */
public class ChatMessageClient extends AuthenticatedServiceClient implements Queriable<ChatMessageInfo, ChatMessageCriteria>
{
    /**
     * Constructor for service client.
     *
     * @param proxyManager service proxy manager for authenticated user.
     */
    public ChatMessageClient(ServiceProxyManager proxyManager)
    {
        super(proxyManager);
    }

    /**
     * Temporarily sets offset and limit to 0 on the caller's criteria to ask only for the total.
     * The object is changed during the call, so it should not be shared while a count runs.
     */
    @Override
    public Long getCount(ChatMessageCriteria criteria)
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
            final ChatMessageServiceRequest.Query request = new ChatMessageServiceRequest.Query();
            request.setCriteria(criteria);

            ChatMessageServiceResult.Query result = getResult(request, ChatMessageServiceResult.Query.class);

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
            // 100002 is recorded for a null criteria and nothing is sent.
            setLastStatus(100002);
        }

        return count;
    }

    @Override
    public List<ChatMessageInfo> list(ChatMessageCriteria criteria)
    {
        List<ChatMessageInfo> list = null;

        if (criteria != null)
        {
            final ChatMessageServiceRequest.Query request = new ChatMessageServiceRequest.Query();
            request.setCriteria(criteria);

            ChatMessageServiceResult.Query result = getResult(request, ChatMessageServiceResult.Query.class);

            if (result != null)
            {
                // May be null both on error and when the result holds no list.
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
}
