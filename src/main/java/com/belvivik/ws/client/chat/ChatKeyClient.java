package com.belvivik.ws.client.chat;

import android.text.TextUtils;

import com.belvivik.ws.client.common.AuthenticatedServiceClient;
import com.belvivik.ws.data.ChatKeyInfo;
import com.belvivik.ws.parameter.chat.ChatKeyServiceRequest;
import com.belvivik.ws.parameter.chat.ChatKeyServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

import java.util.List;

/**
 * Facade interface that can be used to access Team KeyService Proxy.
 * All methods are translated to corresponding web service function calls.
 * All service calls return null or false in case of exception in service
 * processing. If any error occurred code can be retrieved from getLastStatus.
 */
public class ChatKeyClient extends AuthenticatedServiceClient
{
    /**
     * Constructor for service client.
     *
     * @param proxyManager service proxy manager for authenticated user.
     */
    public ChatKeyClient(ServiceProxyManager proxyManager)
    {
        super(proxyManager);
    }

    /**
     * Get key information.
     * 
     * @param groupId   group in which file has been shared.
     * @param id        file id
     * @return Returns null on error.
     */
    public List<ChatKeyInfo> getKey(String groupId, String id)
    {
        List<ChatKeyInfo> info = null;

        // Rejected only when both are empty; one of them may be empty or null and is passed on as
        // is.
        if (!(TextUtils.isEmpty(groupId) && TextUtils.isEmpty(id)))
        {
            final ChatKeyServiceRequest.GetKey request = new ChatKeyServiceRequest.GetKey();
            request.setGroupId(groupId);
            request.setId(id);

            final ChatKeyServiceResult.GetKey result = getResult(request, ChatKeyServiceResult.GetKey.class);

            if (result != null)
            {
                // Null on error or rejected input; callers must check before iterating.
                info = result.info;
            }
        }
        else
        {
            logger.warn("Group id and id cannot be both empty.");
            setLastStatus(100002);
        }

        return info;
    }
}
