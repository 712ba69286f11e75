/*
 * Wraps the vault calls for document items: counting and listing them by criteria, uploading
 * content, changing status or description, removing and downloading. Content goes up either in one
 * request through uploadSmallDocumentItem, or through initUpload together with the token-based
 * tokenUpload, commitUpload and cancelUpload. Sizes and lengths sent by initUpload and download
 * first pass through getEncryptedSize, while uploadSmallDocumentItem sends its bytes as given. Bad
 * input is recorded in the inherited status field wherever it is checked. A null result or a
 * nonzero result status is read as failure.
 */
package com.belvivik.ws.client.vault;

import com.belvivik.util.StringUtil;
import com.belvivik.ws.client.common.AuthenticatedServiceClient;
import com.belvivik.ws.criteria.DocumentItemCriteria;
import com.belvivik.ws.criteria.Queriable;
import com.belvivik.ws.data.DocumentItemInfo;
import com.belvivik.ws.parameter.vault.DocumentItemServiceRequest;
import com.belvivik.ws.parameter.vault.DocumentItemServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

import java.util.Date;
import java.util.List;

public class DocumentItemClient extends AuthenticatedServiceClient implements Queriable<DocumentItemInfo, DocumentItemCriteria> {

	public DocumentItemClient(ServiceProxyManager proxyManager) {
		super(proxyManager);
	}

	@Override
	public Long getCount(DocumentItemCriteria criteria) {
		Long count = null;
		if (criteria == null) {
			logger.warn("Criteria cannot be null.");
			status = 100002;
		} else {
			// Paging is zeroed only for the count query and restored afterwards, so the caller's
			// criteria is changed while the request runs.
			Integer offset = criteria.getOffset();
			Integer limit = criteria.getLimit();
			criteria.setOffset(0);
			criteria.setLimit(0);
			DocumentItemServiceRequest.Query request = new DocumentItemServiceRequest.Query();
			request.setCriteria(criteria);
			DocumentItemServiceResult.Query response = getResult(request, DocumentItemServiceResult.Query.class);
			criteria.setOffset(offset);
			criteria.setLimit(limit);
			if (response != null) {
				count = response.total;
			}
		}
		return count;
	}

	@Override
	public List<DocumentItemInfo> list(DocumentItemCriteria criteria) {
		List<DocumentItemInfo> list = null;
		if (criteria == null) {
			logger.warn("Criteria cannot be null.");
			status = 100002;
		} else {
			DocumentItemServiceRequest.Query request = new DocumentItemServiceRequest.Query();
			request.setCriteria(criteria);
			DocumentItemServiceResult.Query response = getResult(request, DocumentItemServiceResult.Query.class);
			// Unlike DocumentClient.list, a result whose list is null also gives null here, and
			// merge() is skipped for it.
			if (response != null && response.list != null) {
				response.merge();
				list = response.list;
			}
		}
		return list;
	}

	public DocumentItemServiceResult.Upload uploadSmallDocumentItem(String documentId, byte[] data, Integer revision, String type, String extension, Date created, Date modified, String description) {
		DocumentItemServiceResult.Upload result;
		// Only null data is rejected, so an empty array still goes out. The returned value is the
		// whole Upload result, not a success flag, so callers check it themselves.
		if (StringUtil.isNullOrEmpty(documentId) || data == null) {
			logger.warn("Document id or data can not be null.");
			status = 100002;
			result =  null;
		} else {
			DocumentItemServiceRequest.Upload request = new DocumentItemServiceRequest.Upload();
			request.setDocumentId(documentId);
			request.setData(data);
			request.setRevision(revision);
			request.setType(type);
			request.setExtension(extension);
			// Dates go out as epoch milliseconds from Date.getTime(), and a missing date stays
			// null rather than becoming 0.
			request.setCreated(created == null ? null : created.getTime());
			request.setModified(modified == null ? null : modified.getTime());
			request.setDescription(description);
			result = getResult(request, DocumentItemServiceResult.Upload.class);
		}
		return result;
	}

    /**
     * The parameter status hides the inherited field, so the field is written through this.status
     * below.
     */
    public boolean updateDocumentItem(String itemId, String status, String description) {
        boolean updated = false;
        if (StringUtil.isNullOrEmpty(itemId)) {
            logger.warn("ItemId cannot be null or empty.");
            this.status = 100002;
        } else if (description == null & StringUtil.isNullOrEmpty(status)){
            logger.warn("Description and status can not be null at the same time.");
            this.status = 100002;
        } else {
            DocumentItemServiceRequest.Update request = new DocumentItemServiceRequest.Update();
            request.setItemId(itemId);
            request.setStatus(status);
            request.setDescription(description);
            DocumentItemServiceResult.Update response = getResult(request, DocumentItemServiceResult.Update.class);
            updated = !(response == null || response.status != 0);
        }
        return updated;
    }

    public long getEncryptedSize(long fileSize) {
        if (fileSize <= 0) {
            fileSize = 0;
        } else {
            // a tail shorter than 16 bytes past each 512 KiB chunk is rounded up to 16 bytes
            long remainder = (fileSize % 524288L);
            // For example, 524290 leaves remainder 2 and becomes 524304, and 10 becomes 16. Sizes
            // of 524288 and 20 come back unchanged because their remainder is 0 or at least 16.
            if (remainder > 0 && remainder < 16L) {
                fileSize += (16L - remainder);
            }
        }
        return fileSize;
    }

    public DocumentItemServiceResult.InitUpload initUpload(String documentId, Long size, Integer revision, String type, String extension, Date created, Date modified, String description) {
        DocumentItemServiceResult.InitUpload result;
        // Size must be positive. It is then sent adjusted, so a 10 byte file is announced as 16
        // bytes.
        if(StringUtil.isNullOrEmpty(documentId) || (size == null || size <= 0)) {
            logger.warn("Document id can not be null and size must be positive long.");
            this.status = 100002;
            result =  null;
        } else {
            DocumentItemServiceRequest.InitUpload request = new DocumentItemServiceRequest.InitUpload();
            request.setDocumentId(documentId);
            request.setSize(getEncryptedSize(size));
            request.setRevision(revision);
            request.setType(type);
            request.setExtension(extension);
            request.setCreated(created == null ? null : created.getTime());
            request.setModified(modified == null ? null : modified.getTime());
            request.setDescription(description);
            result = getResult(request, DocumentItemServiceResult.InitUpload.class);
        }
        return result;
    }

    public boolean tokenUpload(String token, byte[] data, Long offset) {
        boolean uploaded = false;
        // An offset of 0 is allowed; only a missing or negative offset, or missing or empty data,
        // is refused.
        if (StringUtil.isNullOrEmpty(token) || data == null || data.length <= 0 || (offset == null || offset < 0)) {
            logger.warn("Token/data/offset cannot be null/empty/negative.");
            this.status = 100002;
        } else {
            DocumentItemServiceRequest.TokenUpload request = new DocumentItemServiceRequest.TokenUpload();
            request.setToken(token);
            request.setData(data);
            request.setOffset(offset);
            DocumentItemServiceResult.TokenUpload response = getResult(request, DocumentItemServiceResult.TokenUpload.class);
            if (response != null && response.status == 0) {
                uploaded = true;
            }
        }
        return uploaded;
    }

    public boolean commitUpload(String token) {
        if (StringUtil.isNullOrEmpty(token)) {
            logger.warn("Token cannot be null/empty");
        }
        DocumentItemServiceRequest.CommitUpload request = new DocumentItemServiceRequest.CommitUpload();
        request.setToken(token);
        DocumentItemServiceResult.CommitUpload response = getResult(request, DocumentItemServiceResult.CommitUpload.class);
        // True only when a result arrives and its status is 0.
        return response != null && response.status == 0;
    }

    public boolean cancelUpload(String token) {
        if (StringUtil.isNullOrEmpty(token)) {
            logger.warn("Token cannot be null/empty");
        }
        DocumentItemServiceRequest.CancelUpload request = new DocumentItemServiceRequest.CancelUpload();
        request.setToken(token);
        // As with commitUpload, the outcome is the result's own status, with 0 meaning success.
        DocumentItemServiceResult.CancelUpload response = getResult(request, DocumentItemServiceResult.CancelUpload.class);
        return response != null && response.status == 0;
    }

    public boolean remove(String itemId) {
        boolean removed = false;
        if (StringUtil.isNullOrEmpty(itemId)) {
            logger.warn("Item id cannot be null/empty.");
            status = 100002;
        } else {
            DocumentItemServiceRequest.Remove request = new DocumentItemServiceRequest.Remove();
            request.setItemId(itemId);
            DocumentItemServiceResult.Remove response = getResult(request, DocumentItemServiceResult.Remove.class);
            if (response != null && response.status == 0) {
                removed = true;
            }
        }
        return removed;
    }

    public byte[] download(String itemId, Long offset, Long length) {
        byte[] bytes = null;
        // Offset and length may each be null and then go out unset. When given, offset must be at
        // least 0 and length above 0.
        if (StringUtil.isNullOrEmpty(itemId) || (offset != null && offset < 0) || (length != null && length <= 0)) {
            this.status = 100002;
        } else {
            DocumentItemServiceRequest.Download request = new DocumentItemServiceRequest.Download();
            request.setItemId(itemId);
            request.setOffset(offset);
            if (length != null) {
                // The requested length is adjusted the same way as an upload size, so asking for
                // 10 bytes requests 16.
                request.setLength(getEncryptedSize(length));
            }
            DocumentItemServiceResult.Download response = getResult(request, DocumentItemServiceResult.Download.class);
            if (response != null) {
                // The bytes come straight from the result's data field; a null result leaves this
                // null.
                bytes = response.data;
            }
        }
        return bytes;
    }
}
