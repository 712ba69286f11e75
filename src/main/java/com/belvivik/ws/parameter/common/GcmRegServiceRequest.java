/*
 * Requests to the GCM registration service at /gcmreg, which the class annotation marks as
 * requiring authentication. The nested classes query registrations, or register or unregister a
 * registration id under a category. Query keeps its criteria both as a GcmRegCriteria object and
 * as the JSON string that is validated. Register and Unregister share the same two required,
 * non-empty parameters and error codes, and differ only in request type (update versus delete).
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.util.JsonUtil;
import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.criteria.GcmRegCriteria;
import com.belvivik.ws.parameter.ServiceRequest;

@Authentication(required = true)
@ServiceName("GcmRegService")
@ServicePath("/gcmreg")
@Version(supported = 0.9, value = 0.9)
public class GcmRegServiceRequest extends ServiceRequest {

    @Authentication(params = {"criteria"})
    @RequestType(RequestType.ServiceRequestType.READ)
    public static class Query extends GcmRegServiceRequest {

        private GcmRegCriteria criteria;
        private String criteriaString;

        public GcmRegCriteria getCriteria() {
            return criteria;
        }

        // Serializes the object so criteriaString, the only form that validation checks, matches
        // it.
        public void setCriteria(GcmRegCriteria criteria) {
            this.criteria = criteria;
            criteriaString = JsonUtil.toJsonString(criteria);
        }

        // A string that fails to parse leaves both criteria and criteriaString null.
        // Validation of "criteria" therefore rejects the request.
        public void setCriteria(String criteriaString) {
            criteria = JsonUtil.forJsonString(criteriaString, GcmRegCriteria.class);
            this.criteriaString = criteria == null ? null : criteriaString;
        }

        // Validation sees only this string: null or empty rejects the request, and no specific
        // validation error code is set.
        @ServiceParam(required = ServiceParam.Required.ALWAYS, name = "criteria", allowEmpty = false)
        public String getCriteriaString() {
            return criteriaString;
        }
    }


    @Authentication(params = {"category", "regId"})
    @RequestType(RequestType.ServiceRequestType.UPDATE)
    public static class Register extends GcmRegServiceRequest {
        private String category;
        private String regId;

        // A missing or empty category reports 1601, and a missing or empty regId reports 1602.
        // Unregister uses the same codes.
        @ServiceParam(required = ServiceParam.Required.ALWAYS, allowEmpty = false, validationError = 1601)
        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        @ServiceParam(required = ServiceParam.Required.ALWAYS, allowEmpty = false, validationError = 1602)
        public String getRegId() {
            return regId;
        }

        public void setRegId(String regId) {
            this.regId = regId;
        }
    }

    /**
     * Mirrors Register field for field; only the DELETE request type tells the two apart.
     */
    @Authentication(params = {"category", "regId"})
    @RequestType(RequestType.ServiceRequestType.DELETE)
    public static class Unregister extends GcmRegServiceRequest {
        private String category;
        private String regId;

        @ServiceParam(required = ServiceParam.Required.ALWAYS, allowEmpty = false, validationError = 1601)
        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        @ServiceParam(required = ServiceParam.Required.ALWAYS, allowEmpty = false, validationError = 1602)
        public String getRegId() {
            return regId;
        }

        public void setRegId(String regId) {
            this.regId = regId;
        }
    }

}
