/*
 * Response shapes for the key service. QueryKeyRequest returns the matching key requests with a
 * total, plus maps of user profiles and users keyed by string id. RequestKey returns the new
 * request's id, and UpdateKeyRequest carries only inherited fields.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.ws.data.KeyRequestInfo;
import com.belvivik.ws.data.UserInfo;
import com.belvivik.ws.data.UserProfileInfo;
import com.belvivik.ws.parameter.ServiceResult;

import java.util.List;
import java.util.Map;

public class KeyServiceResult extends ServiceResult {

    public static class RequestKey extends KeyServiceResult {
        public String id;
    }

    public static class QueryKeyRequest extends KeyServiceResult {
        public Long total;
        public List<KeyRequestInfo> list;
        public Map<String, UserProfileInfo> profiles;
        public Map<String, UserInfo> users;
    }

    public static class UpdateKeyRequest extends KeyServiceResult {
    }
}
