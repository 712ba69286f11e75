/*
 * Requests to a generic entity service addressed by /e/{entityName}, with one nested class per
 * operation that the annotations map to read, update, create or delete. The entity name travels as
 * a path parameter but is stored through the inherited module name accessors. Read, Update and
 * Create hold their JSON parameter twice, as a typed object and as its raw string. Setting either
 * form sets the other, and the string getter is the one declared as the validated parameter. The
 * class object passed to each constructor tells JsonUtil which type to build from the string.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.util.JsonUtil;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.criteria.ListCriteria;
import com.belvivik.ws.parameter.CompositeServiceRequest;

@ServiceName("EntityService")
@ServicePath("/e/{entityName}")
@Version(0.4)
public class EntityServiceRequest extends CompositeServiceRequest {

    /**
     * The entity name lives in the inherited module name, so getEntityName and getModuleName
     * always agree. A missing path value reports validation error 2002.
     */
    @ServiceParam(type = ServiceParam.Type.PATH, validationError = 2002)
    public String getEntityName() {
        return getModuleName();
    }

    public void setEntityName(String entityName) {
        setModuleName(entityName);
    }

    @Authentication(required = true, params = {"criteria"})
    @RequestType(RequestType.ServiceRequestType.READ)
    public static class Read<T extends ListCriteria> extends EntityServiceRequest {

        // Kept in step with criteriaString. criteriaType is needed because T is erased at run
        // time.
        protected T criteria;
        protected String criteriaString;
        protected Class<T> criteriaType;

        public Read(Class<T> criteriaType){
            this.criteriaType = criteriaType;
        }
        public T getCriteria() {
            return criteria;
        }

        public void setCriteria(T criteria) {
            this.criteria = criteria;
            criteriaString = JsonUtil.toJsonString(criteria);
        }

        // Parses the string into criteriaType. If a non-empty string yields null, criteriaString
        // is cleared, so the required, non-empty criteria parameter fails with error 1005. Null or
        // empty input is kept as given.
        public void setCriteria(String criteria) {
            criteriaString = criteria;
            this.criteria = JsonUtil.forJsonString(criteria, criteriaType);
            if(this.criteria == null && !StringUtil.isNullOrEmpty(criteria)) {
                logger.warn("Failed to deserialize string to {}. Offending string: {}", criteriaType, criteria);
                criteriaString = null;
            }
        }

        @ServiceParam(required = ServiceParam.Required.ALWAYS, name = "criteria",
                allowEmpty = false, validationError = 1005)
        public String getCriteriaString() {
            return criteriaString;
        }


    }

    @Authentication(required = true, params = {"id", "info"})
    @RequestType(RequestType.ServiceRequestType.UPDATE)
    @ServicePath("/{id}")
    public static class Update<T> extends EntityServiceRequest {
        protected T info;
        protected String infoString;
        protected String id;
        protected Class<T> entityType;

        public Update(Class<T> entityType){
            this.entityType = entityType;
        }

        // Read from the {id} path segment; a missing value reports error 2003.
        @ServiceParam(type = ServiceParam.Type.PATH, validationError = 2003)
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public T getInfo() {
            return info;
        }

        public void setInfo(T info) {
            this.info = info;
            infoString = JsonUtil.toJsonString(info);
        }

        // Same rule as Read: a non-empty string that does not parse to entityType is dropped, so
        // info fails its required check with error 3006.
        public void setInfo(String infoString) {
            this.infoString = infoString;
            info = JsonUtil.forJsonString(infoString, entityType);
            if(!StringUtil.isNullOrEmpty(infoString) && info == null) {
                logger.warn("Not a valid object of type {}. Offending string: {}", entityType, infoString);
                this.infoString = null;
            }
        }

        @ServiceParam(required = ServiceParam.Required.ALWAYS, name = "info",
                allowEmpty = false, applyValidator = true, validationError = 3006)
        public String getInfoString() {
            return infoString;
        }

    }

    @Authentication(required = true, params = {"info"})
    @RequestType(RequestType.ServiceRequestType.CREATE)
    public static class Create<T> extends EntityServiceRequest {
        protected T info;
        protected String infoString;
        protected Class<T> entityType;

        public Create(Class<T> entityType) {
            this.entityType = entityType;
        }
        public T getInfo() {
            return info;
        }

        public void setInfo(T info) {
            this.info = info;
            infoString = JsonUtil.toJsonString(info);
        }

        // Follows the same parse-then-clear rule as Update.setInfo, with the same error 3006 on
        // failure.
        public void setInfo(String infoString) {
            this.infoString = infoString;
            info = JsonUtil.forJsonString(infoString, entityType);
            if(info == null && !StringUtil.isNullOrEmpty(infoString)) {
                logger.warn("Failed to deserialize string to {}. Offending string: {}", entityType, infoString);
                this.infoString = null;
            }
        }

        @ServiceParam(required = ServiceParam.Required.ALWAYS, name = "info",
                allowEmpty = false, applyValidator = true, validationError = 3006)
        public String getInfoString() {
            return infoString;
        }
    }

    @Authentication(required = true, params = {"id"})
    @RequestType(RequestType.ServiceRequestType.DELETE)
    @ServicePath("/{id}")
    public static class Delete extends EntityServiceRequest {
        protected String id;

        @ServiceParam(type = ServiceParam.Type.PATH)
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

}
