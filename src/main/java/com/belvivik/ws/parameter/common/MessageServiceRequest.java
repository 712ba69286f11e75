/*
 * Requests to the authenticated message service at /message. Read takes JSON criteria, Create
 * takes a JSON message, Update takes an id and a new status, and Delete takes an id. Read and
 * Create store their JSON parameter both as an object and as the raw string that validation
 * checks. Their string setters keep the raw string whatever the parse result. A string that does
 * not parse therefore leaves the object null while the string still passes the required, non-empty
 * check.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.enumeration.MessageStatus;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.criteria.MessageCriteria;
import com.belvivik.ws.data.MessageInfo;
import com.belvivik.ws.parameter.ServiceRequest;

@Authentication(required = true)
@ServiceName("MessageService")
@ServicePath("/message")
@Version(0.5)
public class MessageServiceRequest extends ServiceRequest {

    @Authentication(params = {"criteria"})
    @RequestType(RequestType.ServiceRequestType.READ)
    public static class Read extends MessageServiceRequest {

        private MessageCriteria criteria;
        private String criteriaString;

        public MessageCriteria getCriteria() {
            return criteria;
        }

        // Serializes so the validated criteriaString matches the object.
        public void setCriteria(MessageCriteria criteria) {
            this.criteria = criteria;
            criteriaString = JsonUtil.toJsonString(criteria);
        }

        public void setCriteria(String criteriaString) {
            this.criteriaString = criteriaString;
            criteria = JsonUtil.forJsonString(criteriaString, MessageCriteria.class);
        }

        // A missing or empty criteria string is rejected with no specific validation error code.
        @ServiceParam(required = ServiceParam.Required.ALWAYS, name = "criteria", allowEmpty = false)
        public String getCriteriaString() {
            return criteriaString;
        }
    }

    @Authentication(params = {"message"})
    @RequestType(RequestType.ServiceRequestType.CREATE)
    public static class Create extends MessageServiceRequest {

        private MessageInfo message;
        private String messageString;

        public MessageInfo getMessage() {
            return message;
        }

        public void setMessage(MessageInfo message) {
            this.message = message;
            messageString = JsonUtil.toJsonString(message);
        }

        // The message object is whatever JsonUtil returns for the string; nothing here checks it.
        public void setMessage(String messageString) {
            this.messageString = messageString;
            message = JsonUtil.forJsonString(messageString, MessageInfo.class);
        }

        // A missing or empty message reports error 1005.
        @ServiceParam(required = ServiceParam.Required.ALWAYS, name = "message", allowEmpty = false,
                validationError = 1005)
        public String getMessageString() {
            return messageString;
        }
    }

    @Authentication(params = {"id", "status"})
    @RequestType(RequestType.ServiceRequestType.UPDATE)
    public static class Update extends MessageServiceRequest {
        private String id;
        private String status;

        // A missing or empty id reports 2003, the same code Delete uses, and a missing or empty
        // status reports 4002.
        @ServiceParam(required = ServiceParam.Required.ALWAYS, allowEmpty = false, validationError = 2003)
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        @ServiceParam(required = ServiceParam.Required.ALWAYS, allowEmpty = false, validationError = 4002)
        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        // Accepts the enum and stores it as text through StringUtil.getString, so the same string
        // parameter is validated either way.
        public void setStatus(MessageStatus status) {
            this.status = StringUtil.getString(status);
        }
    }

    @Authentication(params = {"id"})
    @RequestType(RequestType.ServiceRequestType.DELETE)
    public static class Delete extends MessageServiceRequest {
        private String id;

        @ServiceParam(required = ServiceParam.Required.ALWAYS, allowEmpty = false, validationError = 2003)
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }
}
