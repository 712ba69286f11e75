/*
 * Response shapes for the message service. Read returns the matching messages with a total count,
 * plus maps of user profiles and users keyed by string id. Create, Update and Delete carry only
 * the inherited result fields.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.ws.data.MessageInfo;
import com.belvivik.ws.data.UserInfo;
import com.belvivik.ws.data.UserProfileInfo;
import com.belvivik.ws.parameter.ServiceResult;

import java.util.List;
import java.util.Map;

public class MessageServiceResult extends ServiceResult {

    public static class Read extends MessageServiceResult {
        public Long total;
        public List<MessageInfo> messages;
        public Map<String, UserProfileInfo> profiles;
        public Map<String, UserInfo> users;
    }

    public static class Create extends MessageServiceResult {
    }

    public static class Update extends MessageServiceResult {
    }

    public static class Delete extends MessageServiceResult {
    }
}
