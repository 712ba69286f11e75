/*
 * Defines the parameters of three review requests: a read that carries JSON search criteria, a
 * delete addressed by a review id in the path, and a create that carries an item id, status,
 * review text and signature. Each nested class extends the outer class, so it inherits the outer
 * service name, path, version and authentication annotations and adds only its own request type
 * and parameters. Parameters are exposed through annotated getters. The names in each
 * @Authentication params list match the names those getters declare.
 */
package com.belvivik.ws.parameter.vault;

import com.belvivik.util.JsonUtil;
import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.criteria.DocumentReviewCriteria;
import com.belvivik.ws.parameter.ServiceRequest;

@ServiceName("DocumentReviewService")
@ServicePath("/review")
@Version(value=0.6)
@Authentication(required=true)
public class DocumentReviewServiceRequest extends ServiceRequest {

    @RequestType(RequestType.ServiceRequestType.READ)
    @Authentication(params = {"criteria"})
    public static class Query extends DocumentReviewServiceRequest {
        private DocumentReviewCriteria criteria;
        private String criteriaString;
        // The criteria travel as a JSON string, and this getter is the declared parameter;
        // getCriteria returns the object parsed from it.
        @ServiceParam(name = "criteria", required=ServiceParam.Required.ALWAYS, allowEmpty=false)
        public String getCriteriaString() {
            return criteriaString;
        }

        // Parses the JSON criteria string into the criteria object
        public void setCriteria(String criteria) {
            this.criteriaString = criteria;
            this.criteria = JsonUtil.forJsonString(criteria, DocumentReviewCriteria.class);
        }

        public DocumentReviewCriteria getCriteria() {
            return criteria;
        }

        // Keeps the two forms matching in the other direction: setting the object rewrites the
        // string, so a request built in code needs no manual serialising.
        public void setCriteria(DocumentReviewCriteria criteria) {
            this.criteria = criteria;
            criteriaString = JsonUtil.toJsonString(criteria);
        }
    }

    @ServicePath("/{reviewId}")
    @RequestType(RequestType.ServiceRequestType.DELETE)
    @Authentication(params = {"reviewId"})
    public static class Delete extends DocumentReviewServiceRequest {
        protected String reviewId;

        // Declared as a path parameter, matching the {reviewId} placeholder in this class's
        // @ServicePath.
        @ServiceParam(type = ServiceParam.Type.PATH, validationError = 2003)
        public String getReviewId() {
            return reviewId;
        }

        public void setReviewId(String id) {
            this.reviewId = id;
        }
    }

    @RequestType(RequestType.ServiceRequestType.CREATE)
    @Authentication(params = {"itemId", "status", "review", "signature"})
    public static class Create extends DocumentReviewServiceRequest {
        protected String itemId;
        protected String status;
        protected String review;
        protected String reviewSig;

        @ServiceParam(required = ServiceParam.Required.ALWAYS, validationError = 3007, allowEmpty = false)
        public String getItemId() {
            return itemId;
        }

        public void setItemId(String id) {
            this.itemId = id;
        }

        @ServiceParam(required = ServiceParam.Required.ALWAYS, validationError = 4002)
        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        @ServiceParam()
        public String getReview() {
            return review;
        }

        public void setReview(String review) {
            this.review = review;
        }

        // Published under the name signature, which is the name the class @Authentication list
        // uses, while the field is reviewSig and the accessors say ReviewSignature.
        @ServiceParam(name = "signature", required = ServiceParam.Required.ALWAYS, validationError = 3006)
        public String getReviewSignature() {
            return reviewSig;
        }

        public void setReviewSignature(String reviewSig) {
            this.reviewSig = reviewSig;
        }
    }
}
