/*
 * Requests to the key service under /key, authenticated by the class annotation, for the key
 * request resource at /request. RequestKey creates one from a type and JSON params,
 * QueryKeyRequest reads them with JSON criteria, and UpdateKeyRequest changes the status of the
 * one named in the path. All three carry the REQUEST sub-service id. JSON parameters are held both
 * as parsed objects and as the raw strings that validation checks. A string that fails to parse is
 * cleared, so the required-parameter check rejects it.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.data.KeyRequestParam;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.SubServiceId;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.criteria.KeyRequestCriteria;
import com.belvivik.ws.parameter.ServiceRequest;

@Authentication(required = true)
@ServiceName("KeyService")
@ServicePath("/key")
@Version(0.7)
public class KeyServiceRequest extends ServiceRequest {

    @Authentication(params = {"type", "params"})
    @RequestType(RequestType.ServiceRequestType.CREATE)
    @ServicePath("/request")
    @SubServiceId("REQUEST")
    public static class RequestKey extends KeyServiceRequest {
        private String type;
        private KeyRequestParam params;
        private String paramsString;

        // Both type and params report error 1005 when missing or empty.
        @ServiceParam(required = ServiceParam.Required.ALWAYS, allowEmpty = false, validationError = 1005)
        public String getType() { return type; }

        public void setType(String type) { this.type = type; }

        public KeyRequestParam getParams() {
            return params;
        }

        // Serializing here keeps paramsString, the validated form, in step with the object.
        public void setParams(KeyRequestParam params) {
            this.params = params;
            paramsString = JsonUtil.toJsonString(params);
        }

        @ServiceParam(required = ServiceParam.Required.ALWAYS, name = "params", allowEmpty = false,
                validationError = 1005)
        public String getParamsString() {
            return paramsString;
        }

        // Stores the raw string, then parses it into KeyRequestParam. A non-empty string that
        // yields null is logged and cleared, so getParamsString fails validation; null or empty
        // input stays as given.
        public void setParams(String paramsString) {
            this.paramsString = paramsString;
            params = JsonUtil.forJsonString(paramsString, KeyRequestParam.class);
            if(params == null && !StringUtil.isNullOrEmpty(paramsString)){
                logger.warn("Invalid params: {}", paramsString);
                this.paramsString = null;
            }
        }
    }

    @Authentication(params = {"criteria"})
    @RequestType(RequestType.ServiceRequestType.READ)
    @ServicePath("/request")
    @SubServiceId("REQUEST")
    public static class QueryKeyRequest extends KeyServiceRequest {
        private KeyRequestCriteria criteria;
        private String criteriaString;

        public KeyRequestCriteria getCriteria() {
            return criteria;
        }

        public void setCriteria(KeyRequestCriteria criteria) {
            this.criteria = criteria;
            criteriaString = JsonUtil.toJsonString(criteria);
        }

        @ServiceParam(required = ServiceParam.Required.ALWAYS, allowEmpty = false, name = "criteria")
        public String getCriteriaString() {
            return criteriaString;
        }

        // Same parse-then-clear rule as setParams, so an unparsable criteria string reaches
        // validation as null.
        public void setCriteria(String criteriaString) {
            this.criteriaString = criteriaString;
            criteria = JsonUtil.forJsonString(criteriaString, KeyRequestCriteria.class);
            if(criteria == null && !StringUtil.isNullOrEmpty(criteriaString)) {
                logger.warn("Invalid criteria string: {}", criteriaString);
                this.criteriaString = null;
            }
        }
    }

    @Authentication(required = true, params = {"keyRequestId","status", "reference"})
    @RequestType(RequestType.ServiceRequestType.UPDATE)
    @ServicePath("/request/{keyRequestId}")
    @SubServiceId("REQUEST")
    public static class UpdateKeyRequest extends KeyServiceRequest {
        private String keyRequestId;
        private String status;
        private String reference;

        // Status is required, and its annotation's excludes list names PENDING. Reference has no
        // requirement set.
        @ServiceParam(required = ServiceParam.Required.ALWAYS, excludes = {"PENDING"})
        public String getStatus() { return status;}

        public void setStatus(String status) { this.status = status;}

        // Taken from the {keyRequestId} segment of the class path /request/{keyRequestId}.
        @ServiceParam(type = ServiceParam.Type.PATH)
        public String getKeyRequestId() {
            return keyRequestId;
        }

        public void setKeyRequestId(String keyRequestId) {
            this.keyRequestId = keyRequestId;
        }

        @ServiceParam
        public String getReference() {
            return reference;
        }

        public void setReference(String reference) {
            this.reference = reference;
        }
    }
}
