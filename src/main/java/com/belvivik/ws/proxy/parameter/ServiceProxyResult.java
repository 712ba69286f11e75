/*
 * Base result of a proxy call. Request id and status come from explicit values when they are set,
 * and otherwise from the attached ServiceClient. The client is left out of the JSON that toString
 * produces.
 */
package com.belvivik.ws.proxy.parameter;

import com.belvivik.logging.Log;
import com.belvivik.logging.ServiceLogger;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.StatusCode;
import com.belvivik.ws.client.ServiceClient;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class ServiceProxyResult {

    protected ServiceClient client;
    protected String requestId;

    protected ServiceLogger logger = Log.getLogger(getClass());

    /**
     * Falls back to the client's request id, and to an empty string when there is no client.
     */
    public String getRequestId() {
        return requestId != null ? requestId : ((client != null) ? client.getRequestId() : "");
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    protected Integer status;

    /**
     * Returns null and logs a warning when neither a status nor a client is set; getStatusMessage
     * turns that null into an empty string.
     */
    public Integer getStatus() {
        if (status != null)
            return status;
        if (client != null)
            return client.getLastStatus();
        logger.warn("Status wasn't set. Proxy need to be fixed.");
        return null;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getStatusMessage() {
        Integer s = getStatus();
        return s == null ? "" : StatusCode.toString(s);
    }

    @JsonIgnore
    public ServiceClient getClient() {
        return client;
    }

    @JsonIgnore
    public void setClient(ServiceClient client) {
        this.client = client;
    }

    @Override
    public String toString() {
        return JsonUtil.toJsonString(this, true);
    }


}
