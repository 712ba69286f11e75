/*
 * Defines the parameters of document requests: a criteria query, create by owner and path, copy
 * and move, description update, and removal of a document or selected revisions. Each nested class
 * inherits the outer service annotations and adds its request type, its authentication parameter
 * names and the annotated getters that declare its parameters. Copy and Move share CopyMove and
 * differ only in the isCopy flag their constructors fix and in their sub-service id and path.
 * CopyMove and Remove override validate: they run the inherited check first, then require a source
 * (and, for CopyMove, a destination), and return 1005 when one is missing.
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
import com.belvivik.ws.criteria.DocumentCriteria;
import com.belvivik.ws.parameter.ServiceRequest;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

@ServiceName("DocumentService")
@ServicePath("/document")
@Version(supported=0.6,value=0.6)
@Authentication(required=true)
public class DocumentServiceRequest extends ServiceRequest {

    @RequestType(RequestType.ServiceRequestType.READ)
    @Authentication(params = {"criteria"})
    public static class Query extends DocumentServiceRequest {
        private DocumentCriteria criteria;
        private String criteriaString;
        // Only the string form is the declared parameter; the two setCriteria overloads keep it
        // and the parsed DocumentCriteria matching.
        @ServiceParam(name = "criteria", required=ServiceParam.Required.ALWAYS, allowEmpty=false,validationError=1005)
        public String getCriteriaString() {
            return criteriaString;
        }

        // Parses the JSON criteria string into the criteria object
        public void setCriteria(String criteria) {
            this.criteriaString = criteria;
            this.criteria = JsonUtil.forJsonString(criteria, DocumentCriteria.class);
        }

        public DocumentCriteria getCriteria() {
            return criteria;
        }

        public void setCriteria(DocumentCriteria criteria) {
            this.criteria = criteria;
            criteriaString = JsonUtil.toJsonString(criteria);
        }
    }

    @RequestType(RequestType.ServiceRequestType.CREATE)
    @Authentication(params={"owner","path"})
    public static class Create extends DocumentServiceRequest {
        private String owner;
        private String path;

        @ServiceParam()
        public String getOwner() { return owner;}
        public void setOwner(String owner) {
            this.owner = owner;
        }

        // The path pattern needs a leading slash, segments that do not start with a dot and hold
        // no slash or backslash, and allows an optional trailing slash. So /, /a/b and /a/b/
        // match, while a/b, /a//b and /.x do not.
        @ServiceParam(required=ServiceParam.Required.ALWAYS,validationError=3002,regex="^/(?:[^\\.\\\\\\/][^\\\\\\/]*/)*(?:[^\\.\\\\\\/][^\\\\\\/]*/?)?$",allowEmpty=false)
        public String getPath() {
            return path;
        }
        public void setPath(String path) {
            this.path = path;
        }
    }

    @RequestType(RequestType.ServiceRequestType.UPDATE)
    @Authentication(params={"documentId","owner","path","dstOwner","dstPath","dstFolderId","dstFolderPath","overwrite"})
    public static class CopyMove extends DocumentServiceRequest {
        // Fixed at construction, true for Copy and false for Move; both share every field and
        // check below.
        private boolean isCopy;
        public CopyMove(boolean isCopy) {
            this.isCopy = isCopy;
        }

        public boolean isCopy() {
            return isCopy;
        }

        @Override
        public int validate () {
            // The extra checks run only when the inherited validate returned 0, so its own error
            // code takes precedence.
            int stat = super.validate();
            if (stat==0) {
                // A source needs documentId or path, and a destination needs any one of
                // dstFolderId, dstPath or dstFolderPath. For example, documentId with only
                // dstOwner given passes the first test but fails the second with 1005.
                if (StringUtil.isNullOrEmpty(documentId) && StringUtil.isNullOrEmpty(path)) {
                    stat = 1005;
                    logger.warn("Source folder not specified.");
                } else if (StringUtil.isNullOrEmpty(dstFolderId) && StringUtil.isNullOrEmpty(dstPath) && StringUtil.isNullOrEmpty(dstFolderPath)) {
                    stat = 1005;
                    logger.warn("Destination folder not specified.");
                } else stat = 0;
            }
            return stat;
        }

        private String documentId;
        private String owner;
        private String path;
        private String dstOwner;
        private String dstPath;
        private String dstFolderId;
        private String dstFolderPath;
        private Boolean overwrite;

        @ServiceParam()
        public String getDocumentId() {return documentId;}
        public void setDocumentId(String documentId) { this.documentId = documentId;}

        @ServiceParam()
        public String getOwner() {
            return owner;
        }

        public void setOwner(String owner) {
            this.owner = owner;
        }

        // Carries no required setting, unlike Create's path, but when given it must be non-empty
        // and match the same path pattern; dstPath and dstFolderPath follow the same rule.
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

        @ServiceParam(allowEmpty=false,regex="^/(?:[^\\.\\\\\\/][^\\\\\\/]*/)*(?:[^\\.\\\\\\/][^\\\\\\/]*/?)?$",validationError=3002)
        public String getDstPath() {
            return dstPath;
        }

        public void setDstPath(String dstPath) {
            this.dstPath = dstPath;
        }

        @ServiceParam()
        public String getDstFolderId() {
            return dstFolderId;
        }

        public void setDstFolderId(String dstFolderId) {
            this.dstFolderId = dstFolderId;
        }

        @ServiceParam(allowEmpty=false,regex="^/(?:[^\\.\\\\\\/][^\\\\\\/]*/)*(?:[^\\.\\\\\\/][^\\\\\\/]*/?)?$",validationError = 3002)
        public String getDstFolderPath() {
            return dstFolderPath;
        }

        public void setDstFolderPath(String dstFolderPath) {
            this.dstFolderPath = dstFolderPath;
        }

        // A Boolean, so an absent value stays null rather than false.
        @ServiceParam()
        public Boolean getOverwrite() {
            return overwrite;
        }

        public void setOverwrite(Boolean overwrite) {
            this.overwrite = overwrite;
        }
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


    @RequestType(RequestType.ServiceRequestType.UPDATE)
    @Authentication(params = {"documentId","description"})
    public static class Update extends DocumentServiceRequest {
        private String documentId;
        private String description;
        // Both fields are declared required. The description pattern .{0,255} describes up to 255
        // characters with no line breaks, and an empty string fits it.
        @ServiceParam(required= ServiceParam.Required.ALWAYS)
        public String getDocumentId() {return documentId;}
        public void setDocumentId(String documentId) {
            this.documentId = documentId;
        }

        @ServiceParam(required= ServiceParam.Required.ALWAYS, regex=".{0,255}")
        public String getDescription() {
            return description;
        }
        public void setDescription(String description) {
            this.description = description;
        }
    }

    @RequestType(RequestType.ServiceRequestType.DELETE)
    @Authentication(params = {"documentId","owner","path","revisions"})
    public static class Remove extends DocumentServiceRequest {
        @Override
        public int validate () {
            int stat = super.validate();
            if (stat==0) {
                // Removal needs a document id or a path; owner plays no part in this check.
                if (StringUtil.isNullOrEmpty(documentId) && StringUtil.isNullOrEmpty(path)) {
                    stat = 1005;
                    logger.warn("Source folder not specified.");
                } else stat = 0;
            }
            return stat;
        }

        private String documentId;
        private String owner;
        private String path;
        // Held both as a parsed list and as the JSON string that is the declared revisions
        // parameter; the two setters keep the forms matching.
        private List<Integer> revisions;
        private String revisionsString;

        @ServiceParam()
        public String getDocumentId() {return documentId;}
        public void setDocumentId(String documentId) { this.documentId = documentId;}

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

        public List<Integer> getRevisions() {
            return revisions;
        }

        // Serialises the list, so the declared string parameter reflects revisions set in code.
        public void setRevisions(List<Integer> revisions) {
            this.revisions = revisions;
            revisionsString = JsonUtil.toJsonString(revisions);
        }

        @ServiceParam(name="revisions")
        public String getRevisionsString() {
            return revisionsString;
        }

        public void setRevisions(String revisions) {
            this.revisionsString = revisions;
            // Parses a JSON array such as [1,3]; the anonymous TypeReference subclass keeps the
            // Integer element type available to Jackson at run time.
            this.revisions = JsonUtil.forJsonString(this.revisionsString,new TypeReference<List<Integer>>() {});
            // A null list from a non-empty string means parsing failed. The warning logs the input
            // and the string is cleared, so both forms end up null.
            if ((this.revisions==null) && !StringUtil.isNullOrEmpty(this.revisionsString)) {
                logger.warn("Invalid revisions string: {}",revisions);
                this.revisionsString = null;
            }

        }
    }
}
