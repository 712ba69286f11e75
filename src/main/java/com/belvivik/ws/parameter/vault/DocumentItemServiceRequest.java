/*
 * Request objects for document item calls. The base class's annotations (service name, path,
 * version, required authentication) apply to every nested request, and each nested request adds
 * its own path segment, sub-service id and request type. Values sit in private fields set through
 * setters, and @ServiceParam on the getters declares the parameters, with a name attribute where
 * the getter name differs. PATH parameters fill the matching placeholder in the nested class's
 * path. Binary payloads are turned into Base64 text when they are set, so a request only ever
 * holds strings.
 */
package com.belvivik.ws.parameter.vault;

import android.util.Base64;

import com.belvivik.util.JsonUtil;
import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.SubServiceId;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.criteria.DocumentItemCriteria;
import com.belvivik.ws.parameter.ServiceRequest;

/**
 * Base for document item requests; each nested class is one operation, set by its request type
 * annotation. A large item goes up in slices: InitUpload opens a session and returns its token,
 * TokenUpload sends each slice at its byte offset, and CommitUpload or CancelUpload ends the
 * session. A small item goes up in one Upload.
 * <p>
 * The service name, paths, sub-service ids and parameter names are not fixed by any caller; they
 * follow the document and folder services. Item data travels as Base64 text under "data", the
 * same encoding Jackson uses for the bytes of a download result.
 */
@ServiceName("DocumentItemService")
@ServicePath("/item")
@Version(supported=0.6,value=0.6)
@Authentication(required=true)
public class DocumentItemServiceRequest extends ServiceRequest {

    /**
     * Its one parameter is the criteria as JSON text. It is filled only through setCriteria, so a
     * Query built without that call has no criteria text to send, even though the parameter is
     * marked required with error 1005.
     */
    @RequestType(RequestType.ServiceRequestType.READ)
    @Authentication(params = {"criteria"})
    public static class Query extends DocumentItemServiceRequest {
        // Kept so callers can read the criteria back. It is not a parameter itself: nothing here
        // annotates getCriteria.
        private DocumentItemCriteria criteria;
        // A snapshot taken in setCriteria. If the criteria object is changed after it is set, this
        // text goes stale, so build the criteria fully before setting it.
        private String criteriaString;
        // The raw JSON text is exposed and checked under the name "criteria"; the parsed object is
        // not.
        @ServiceParam(name = "criteria", required=ServiceParam.Required.ALWAYS, allowEmpty=false,validationError=1005)
        public String getCriteriaString() {
            return criteriaString;
        }

        public DocumentItemCriteria getCriteria() {
            return criteria;
        }

        public void setCriteria(DocumentItemCriteria criteria) {
            this.criteria = criteria;
            // Serialization happens once, here. Setting null stores whatever JsonUtil returns for
            // null.
            criteriaString = JsonUtil.toJsonString(criteria);
        }
    }

    /**
     * Sends all of an item's metadata and its whole data in one request. The authentication list
     * names the same parameters as the fields below, in field order.
     */
    @RequestType(RequestType.ServiceRequestType.CREATE)
    @Authentication(params = {"documentId","revision","type","extension","created","modified","description","data"})
    public static class Upload extends DocumentItemServiceRequest {
        private String documentId;
        private Integer revision;
        private String type;
        private String extension;
        private Long created;
        private Long modified;
        private String description;
        // Holds Base64 text rather than bytes. Only setData writes it, and it is read back through
        // getDataString under the name "data".
        private String data;

        // Only the document id and the data are required; revision, type, extension, the
        // timestamps and the description may be left null.
        @ServiceParam(required=ServiceParam.Required.ALWAYS, allowEmpty=false, validationError=3007)
        public String getDocumentId() { return documentId; }
        public void setDocumentId(String documentId) { this.documentId = documentId; }

        // Optional; a value that fails validation is reported as error 3004, and InitUpload uses
        // the same code for the same field.
        @ServiceParam(validationError=3004)
        public Integer getRevision() { return revision; }
        public void setRevision(Integer revision) { this.revision = revision; }

        @ServiceParam(validationError=3008)
        public String getType() { return type; }
        public void setType(String type) { this.type = type; }

        @ServiceParam(validationError=3010)
        public String getExtension() { return extension; }
        public void setExtension(String extension) { this.extension = extension; }

        // Epoch milliseconds
        @ServiceParam()
        public Long getCreated() { return created; }
        public void setCreated(Long created) { this.created = created; }

        // Epoch milliseconds
        @ServiceParam()
        public Long getModified() { return modified; }
        public void setModified(Long modified) { this.modified = modified; }

        @ServiceParam()
        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }

        @ServiceParam(name = "data", required=ServiceParam.Required.ALWAYS, allowEmpty=false, validationError=3006)
        public String getDataString() { return data; }
        // NO_WRAP keeps the text on one line. Three bytes become 4 characters and four bytes
        // become 8 with padding. An empty array encodes to an empty string, which allowEmpty=false
        // does not accept.
        public void setData(byte[] data) { this.data = Base64.encodeToString(data, Base64.NO_WRAP); }
    }

    /**
     * Changes an item in place, addressed by the id in its path. Remove uses the same path and
     * differs only in request type DELETE.
     */
    @ServicePath("/{itemId}")
    @RequestType(RequestType.ServiceRequestType.UPDATE)
    @Authentication(params = {"itemId","status","description"})
    public static class Update extends DocumentItemServiceRequest {
        private String itemId;
        private String status;
        private String description;

        // Fills {itemId} in the path rather than travelling as a named value. It shares error 3007
        // with documentId in Upload and InitUpload.
        @ServiceParam(type = ServiceParam.Type.PATH, validationError = 3007)
        public String getItemId() { return itemId; }
        public void setItemId(String itemId) { this.itemId = itemId; }

        // Either may be null; a null value is not sent.
        @ServiceParam()
        public String getStatus() { return status; }
        public void setStatus(String status) { this.status = status; }

        @ServiceParam()
        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }
    }

    /**
     * First step of a sliced upload. It carries the metadata and the total size but no data, and
     * its result, DocumentItemServiceResult.InitUpload, returns the token that the later steps put
     * in their paths.
     */
    @ServicePath("/init")
    @SubServiceId("INIT")
    @RequestType(RequestType.ServiceRequestType.CREATE)
    @Authentication(params = {"documentId","size","revision","type","extension","created","modified","description"})
    public static class InitUpload extends DocumentItemServiceRequest {
        private String documentId;
        // Required with error 3021, which is also the error Download uses for length; unlike
        // documentId it has no allowEmpty setting.
        private Long size;
        private Integer revision;
        private String type;
        private String extension;
        private Long created;
        private Long modified;
        private String description;

        @ServiceParam(required=ServiceParam.Required.ALWAYS, allowEmpty=false, validationError=3007)
        public String getDocumentId() { return documentId; }
        public void setDocumentId(String documentId) { this.documentId = documentId; }

        // The encrypted size of the whole item in bytes
        @ServiceParam(required=ServiceParam.Required.ALWAYS, validationError=3021)
        public Long getSize() { return size; }
        public void setSize(Long size) { this.size = size; }

        @ServiceParam(validationError=3004)
        public Integer getRevision() { return revision; }
        public void setRevision(Integer revision) { this.revision = revision; }

        @ServiceParam(validationError=3008)
        public String getType() { return type; }
        public void setType(String type) { this.type = type; }

        @ServiceParam(validationError=3010)
        public String getExtension() { return extension; }
        public void setExtension(String extension) { this.extension = extension; }

        // Epoch milliseconds
        @ServiceParam()
        public Long getCreated() { return created; }
        public void setCreated(Long created) { this.created = created; }

        // Epoch milliseconds
        @ServiceParam()
        public Long getModified() { return modified; }
        public void setModified(Long modified) { this.modified = modified; }

        @ServiceParam()
        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }
    }

    /**
     * Sends one slice. It shares its path and sub-service id with CancelUpload, so only the
     * request type, UPDATE here and DELETE there, tells the two apart.
     */
    @ServicePath("/upload/{token}")
    @SubServiceId("UPLOAD")
    @RequestType(RequestType.ServiceRequestType.UPDATE)
    @Authentication(params = {"token","offset","data"})
    public static class TokenUpload extends DocumentItemServiceRequest {
        private String token;
        // Counts raw item bytes, not Base64 characters. For example, a 2,500,000-byte item sent in
        // 1,000,000-byte slices goes at offsets 0, 1000000 and 2000000, and the last slice holds
        // 500,000 bytes.
        private Long offset;
        private String data;

        @ServiceParam(type = ServiceParam.Type.PATH, validationError = 3029)
        public String getToken() { return token; }
        public void setToken(String token) { this.token = token; }

        // Byte offset of this slice within the item
        @ServiceParam(required=ServiceParam.Required.ALWAYS, validationError=3003)
        public Long getOffset() { return offset; }
        public void setOffset(Long offset) { this.offset = offset; }

        @ServiceParam(name = "data", required=ServiceParam.Required.ALWAYS, allowEmpty=false, validationError=3006)
        public String getDataString() { return data; }
        // Encoded the same way as Upload.setData; each slice is encoded on its own, so the text of
        // one slice never depends on another.
        public void setData(byte[] data) { this.data = Base64.encodeToString(data, Base64.NO_WRAP); }
    }

    /**
     * Ends a sliced upload, addressed only by the token. It uses its own /commit path and
     * sub-service id, unlike TokenUpload and CancelUpload.
     */
    @ServicePath("/commit/{token}")
    @SubServiceId("COMMIT")
    @RequestType(RequestType.ServiceRequestType.UPDATE)
    @Authentication(params = {"token"})
    public static class CommitUpload extends DocumentItemServiceRequest {
        private String token;

        @ServiceParam(type = ServiceParam.Type.PATH, validationError = 3029)
        public String getToken() { return token; }
        public void setToken(String token) { this.token = token; }
    }

    /**
     * Same path and sub-service id as TokenUpload with request type DELETE, so only the token is
     * sent.
     */
    @ServicePath("/upload/{token}")
    @SubServiceId("UPLOAD")
    @RequestType(RequestType.ServiceRequestType.DELETE)
    @Authentication(params = {"token"})
    public static class CancelUpload extends DocumentItemServiceRequest {
        private String token;

        @ServiceParam(type = ServiceParam.Type.PATH, validationError = 3029)
        public String getToken() { return token; }
        public void setToken(String token) { this.token = token; }
    }

    /**
     * Deletes an item by the id in its path. No body parameters are sent.
     */
    @ServicePath("/{itemId}")
    @RequestType(RequestType.ServiceRequestType.DELETE)
    @Authentication(params = {"itemId"})
    public static class Remove extends DocumentItemServiceRequest {
        private String itemId;

        @ServiceParam(type = ServiceParam.Type.PATH, validationError = 3007)
        public String getItemId() { return itemId; }
        public void setItemId(String itemId) { this.itemId = itemId; }
    }

    /**
     * Reads item bytes; the bytes come back as DocumentItemServiceResult.Download. Offset and
     * length select a range, and if both are left null the range is left to the service.
     */
    @ServicePath("/download/{itemId}")
    @SubServiceId("DOWNLOAD")
    @RequestType(RequestType.ServiceRequestType.READ)
    @Authentication(params = {"itemId","offset","length"})
    public static class Download extends DocumentItemServiceRequest {
        private String itemId;
        private Long offset;
        private Long length;

        @ServiceParam(type = ServiceParam.Type.PATH, validationError = 3007)
        public String getItemId() { return itemId; }
        public void setItemId(String itemId) { this.itemId = itemId; }

        // Byte offset and length within the item; a null value is not sent.
        @ServiceParam(validationError=3003)
        public Long getOffset() { return offset; }
        public void setOffset(Long offset) { this.offset = offset; }

        // Checked with error 3021, the same code as InitUpload's size.
        @ServiceParam(validationError=3021)
        public Long getLength() { return length; }
        public void setLength(Long length) { this.length = length; }
    }
}
