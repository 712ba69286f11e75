/*
 * Defines the parameters of folder requests: a criteria query, create by owner and path, copy and
 * move, and removal. Each nested class inherits the outer service annotations and adds its request
 * type, its authentication parameter names and the annotated getters that declare its parameters.
 * Copy and Move share CopyMove and differ only in the isCopy flag set by their constructors and in
 * their sub-service id and path. CopyMove and Remove add a rule to the inherited validate: the
 * source must be named by folderId or path, or the result is 1005.
 */
package com.belvivik.ws.parameter.vault;

import com.belvivik.util.JsonUtil;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.SubServiceId;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.criteria.FolderCriteria;
import com.belvivik.ws.parameter.ServiceRequest;

@ServiceName("FolderService")
@ServicePath("/folder")
@Version(supported=0.6,value=0.6)
@Authentication(required=true)
public class FolderServiceRequest extends ServiceRequest {

    @RequestType(RequestType.ServiceRequestType.READ)
    @Authentication(params = {"criteria"})
    public static class Query extends FolderServiceRequest {
        private FolderCriteria criteria;
        private String criteriaString;
        // The declared parameter is the JSON string; getCriteria returns the FolderCriteria parsed
        // from it or set directly, and the two setters keep both forms matching.
        @ServiceParam(name = "criteria", required=ServiceParam.Required.ALWAYS, allowEmpty=false,validationError=1005)
        public String getCriteriaString() {
            return criteriaString;
        }

        // Parses the JSON criteria string into the criteria object
        public void setCriteria(String criteria) {
            this.criteriaString = criteria;
            this.criteria = JsonUtil.forJsonString(criteria, FolderCriteria.class);
        }

        public FolderCriteria getCriteria() {
            return criteria;
        }

        public void setCriteria(FolderCriteria criteria) {
            this.criteria = criteria;
            criteriaString = JsonUtil.toJsonString(criteria);
        }
    }

    @RequestType(RequestType.ServiceRequestType.CREATE)
    @Authentication(params={"owner","path"})
    public static class Create extends FolderServiceRequest {
        private String owner;
        private String path;

        @ServiceParam()
        public String getOwner() {
            return owner;
        }

        public void setOwner(String owner) {
            this.owner = owner;
        }

        // The path must start with a slash and use single slashes between segments, and it may end
        // with one; no segment may start with a dot or contain a backslash. For example, /docs/a/
        // passes, while docs and /docs/.tmp fail.
        @ServiceParam(required=ServiceParam.Required.ALWAYS,validationError=3002,regex="^/(?:[^\\.\\\\\\/][^\\\\\\/]*/)*(?:[^\\.\\\\\\/][^\\\\\\/]*/?)?$",allowEmpty=false)
        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

    @RequestType(RequestType.ServiceRequestType.UPDATE)
    @Authentication(params={"folderId","owner","path","dstOwner","dstPath","overwrite"})
    public static class CopyMove extends FolderServiceRequest {
        private boolean isCopy;
        // Copy passes true and Move passes false; nothing else sets the flag.
        public CopyMove(boolean isCopy) {
            this.isCopy = isCopy;
        }

        public boolean isCopy() {
            return isCopy;
        }

        @Override
        public int validate () {
            int stat = super.validate();
            // The source rule runs only once the inherited validate has returned 0, so that code
            // is reported first. No destination check is made here; the destination is covered
            // only by dstPath being declared required.
            if (stat==0) {
                if (StringUtil.isNullOrEmpty(folderId) && StringUtil.isNullOrEmpty(path)) {
                    stat = 1005;
                    logger.warn("Source folder not specified.");
                } else stat = 0;
            }
            return stat;
        }

        private String folderId;
        private String owner;
        private String path;
        private String dstOwner;
        private String dstPath;
        // A boxed Boolean, so an omitted overwrite stays null and is distinct from false.
        private Boolean overwrite;

        @ServiceParam()
        public String getFolderId() {return folderId;}
        public void setFolderId(String folderId) { this.folderId = folderId;}

        @ServiceParam()
        public String getOwner() {
            return owner;
        }

        public void setOwner(String owner) {
            this.owner = owner;
        }

        // Carries no required setting, so the folder may be named by folderId instead; if a path
        // is sent, it must still be non-empty and match the pattern.
        @ServiceParam(allowEmpty=false,regex="^/(?:[^\\.\\\\\\/][^\\\\\\/]*/)*(?:[^\\.\\\\\\/][^\\\\\\/]*/?)?$",validationError=3002)
        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
        @ServiceParam()
        public String getDstOwner() {
            return dstOwner;
        }

        public void setDstOwner(String dstOwner) {
            this.dstOwner = dstOwner;
        }

        // Unlike the source path, the destination path is declared required as well as non-empty
        // and pattern-checked.
        @ServiceParam(required=ServiceParam.Required.ALWAYS,allowEmpty=false,regex="^/(?:[^\\.\\\\\\/][^\\\\\\/]*/)*(?:[^\\.\\\\\\/][^\\\\\\/]*/?)?$",validationError=3002)
        public String getDstPath() {
            return dstPath;
        }

        public void setDstPath(String dstPath) {
            this.dstPath = dstPath;
        }

        @ServiceParam()
        public Boolean getOverwrite() {return overwrite;}
        public void setOverwrite(Boolean overwrite ) { this.overwrite = overwrite;}
    }
    @SubServiceId("COPY")
    @ServicePath("/copy")
    public static class Copy extends CopyMove {
        public Copy() {
            super(true);
        }
    }

    @SubServiceId("MOVE")
    @ServicePath("/move")
    public static class Move extends CopyMove {
        public Move() {
            super(false);
        }
    }

    @RequestType(RequestType.ServiceRequestType.DELETE)
    @Authentication(params = {"folderId","owner","path"})
    public static class Remove extends FolderServiceRequest {
        @Override
        public int validate () {
            int stat = super.validate();
            if (stat==0) {
                // Either identifier is enough; with both empty the request fails with 1005 even
                // when owner is set.
                if (StringUtil.isNullOrEmpty(folderId) && StringUtil.isNullOrEmpty(path)) {
                    stat = 1005;
                    logger.warn("Source folder not specified.");
                } else stat = 0;
            }
            return stat;
        }

        private String folderId;
        private String owner;
        private String path;

        @ServiceParam()
        public String getFolderId() {return folderId;}
        public void setFolderId(String folderId) { this.folderId = folderId;}

        @ServiceParam()
        public String getOwner() {
            return owner;
        }

        public void setOwner(String owner) {
            this.owner = owner;
        }

        @ServiceParam(allowEmpty=false,regex="^/(?:[^\\.\\\\\\/][^\\\\\\/]*/)*(?:[^\\.\\\\\\/][^\\\\\\/]*/?)?$",validationError=3002)
        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }
}
