/*
 * Binds the generic EntityClient to user events by passing the service name userEvent, the info
 * and criteria classes, and a Jackson TypeReference that keeps the generic Read result type for
 * decoding.
 */
package com.belvivik.ws.client.common;

import com.belvivik.ws.criteria.UserEventCriteria;
import com.belvivik.ws.data.UserEventInfo;
import com.belvivik.ws.parameter.common.EntityServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;
import com.fasterxml.jackson.core.type.TypeReference;

/**
 * Client for user event operations
 * 
 *
 */
public class UserEventClient
        extends EntityClient<UserEventInfo, UserEventCriteria> {

    public UserEventClient(ServiceProxyManager s) {
        super(s, "userEvent", UserEventInfo.class, UserEventCriteria.class, 
                new TypeReference<EntityServiceResult.Read<UserEventInfo>>(){});
    }
}
