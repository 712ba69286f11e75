/*
 * Stores strings or JSON-serialized objects in a server-side cache and reads them back by the
 * access code the server returns. Every set overload ends in set(String, Integer), which sends a
 * Create request. Every get overload ends in get(String), and the typed variants parse that text
 * as JSON. Null or empty inputs set status 100002 and return null.
 */
package com.belvivik.ws.client.common;

import com.belvivik.util.JsonUtil;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.parameter.common.CacheServiceRequest;
import com.belvivik.ws.parameter.common.CacheServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;
import com.fasterxml.jackson.core.type.TypeReference;

public class CacheClient extends AuthenticatedServiceClient {
    public CacheClient(ServiceProxyManager manager) {
        super(manager);
    }

    /**
     * Java picks this overload for arguments whose static type is String, so the text is stored
     * exactly as given rather than passed through JsonUtil.
     */
    public String set(String object) {
        return set(object, null);
    }

    public String set(Object object) {
        return set(object, null);
    }

    /**
     * The object is serialized with JsonUtil first, and if serialization yields null the string
     * variant rejects it with status 100002.
     */
    public String set(Object object, Integer validity) {
        return set(JsonUtil.toJsonString(object), validity);
    }

    /**
     * Set an object into the cache. This method simply takes an object as a string and sets it.
     * The object can be fetched back
     * using the {@link CacheClient#get(String)} or {@link CacheClient#get(String, Class)} methods.
     * @param object object to store as a string.
     * @param validity validity of the cached object, may be null.
     * @return object access code.
     */
    public String set(String object, Integer validity) {
        String code = null;
        if (object == null) {
            logger.warn("No object.");
            status = 100002;
            return code;
        }
        CacheServiceRequest.Create p = new CacheServiceRequest.Create();
        p.setObject(object);
        p.setValidity(validity);
        CacheServiceResult.Create r = getResult(p, CacheServiceResult.Create.class);
        if (r == null) {
            return code;
        }
        code = r.accessCode;
        return code;
    }

    /**
     * The cached text is parsed as JSON into type, so an entry stored through set(String) reads
     * back here only if that text is valid JSON.
     */
    public <T> T get(String accessCode, Class<T> type) {
        T t = null;
        if (StringUtil.isNullOrEmpty(accessCode) || type == null) {
            logger.warn("No access code or object type.");
            status = 100002;
            return t;
        }

        String obj = get(accessCode);
        t = JsonUtil.forJsonString(obj, type);
        return t;
    }

    public <T> T get(String accessCode, TypeReference<T> typeRef) {
        T t = null;
        if (StringUtil.isNullOrEmpty(accessCode) || typeRef == null) {
            logger.warn("No access code or object type reference.");
            status = 100002;
            return t;
        }

        String obj = get(accessCode);
        t = JsonUtil.forJsonString(obj, typeRef);
        return t;
    }

    /**
     * Returns the stored text, or null when the access code is empty or the call returns no
     * result.
     */
    public String get(String accessCode) {
        String object = null;
        if (StringUtil.isNullOrEmpty(accessCode)) {
            logger.warn("No access code.");
            status = 100002;
            return object;
        }

        CacheServiceRequest.Read p = new CacheServiceRequest.Read();
        p.setAccessCode(accessCode);
        CacheServiceResult.Read r = getResult(p, CacheServiceResult.Read.class);
        if (r == null) {
            return object;
        }
        object = r.object;
        return object;
    }
}
