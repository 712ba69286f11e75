/*
 * Wraps the vault document service calls: counting and listing documents by DocumentCriteria,
 * looking one up by owner and path, and creating, copying, moving, removing and re-describing
 * documents. Each method checks its arguments first. On bad input it logs, sets the inherited
 * status field to 100002 and returns null or false without calling the service. Otherwise it fills
 * one request object, passes it with the expected result class to getResult, and reads the answer
 * from the result, treating a null result as failure. getDocumentInfo is built on list, so lookups
 * share its query path.
 */
package com.belvivik.ws.client.vault;

import com.belvivik.util.ListUtil;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.client.common.AuthenticatedServiceClient;
import com.belvivik.ws.criteria.DocumentCriteria;
import com.belvivik.ws.criteria.Queriable;
import com.belvivik.ws.data.DocumentInfo;
import com.belvivik.ws.parameter.vault.DocumentServiceRequest;
import com.belvivik.ws.parameter.vault.DocumentServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

import java.util.List;

public class DocumentClient extends AuthenticatedServiceClient implements Queriable<DocumentInfo, DocumentCriteria> {

	public DocumentClient(ServiceProxyManager proxyManager) {
		super(proxyManager);
	}

	@Override
	public Long getCount(DocumentCriteria criteria) {
		Long count = null;
		if (criteria == null) {
			logger.warn("Criteria cannot be null.");
			status = 100002;
		} else {
			// The caller's paging values are saved here, zeroed for the count query and put back
			// after the call, so the same criteria object can be reused for list afterwards. It is
			// altered while the request is in flight.
			Integer offset = criteria.getOffset();
			Integer limit = criteria.getLimit();
			criteria.setOffset(0);
			criteria.setLimit(0);
			DocumentServiceRequest.Query request = new DocumentServiceRequest.Query();
			request.setCriteria(criteria);
			DocumentServiceResult.Query response = getResult(request, DocumentServiceResult.Query.class);
			criteria.setOffset(offset);
			criteria.setLimit(limit);
			if (response != null) {
				// Only the total is read; with offset and limit both 0, the returned list itself
				// is not used.
				count = response.total;
			}
		}
		return count;
	}

	@Override
	public List<DocumentInfo> list(DocumentCriteria criteria) {
		List<DocumentInfo> list = null;
		if (criteria == null) {
			logger.warn("Criteria cannot be null");
			status = 100002;
		} else {
			DocumentServiceRequest.Query request = new DocumentServiceRequest.Query();
			request.setCriteria(criteria);
			DocumentServiceResult.Query response = getResult(request, DocumentServiceResult.Query.class);
			if (response != null) {
				// merge() runs on the response before its list is read, the same step copy and
				// move take before reading info.
				response.merge();
				list = response.list;
			}
		}
		return list;
	}

	public DocumentInfo getDocumentInfo(String owner, String path) {
		DocumentInfo info = null;
		if (StringUtil.isNullOrEmpty(owner) || StringUtil.isNullOrEmpty(path)) {
			logger.warn("Owner/path cannot be null/empty.");
			status = 100002;
		} else {
			// Only owner and path are set; any other criteria fields keep the defaults of a new
			// DocumentCriteria.
			DocumentCriteria c = new DocumentCriteria();
			c.setOwner(owner);
			c.setPath(path);
			List<DocumentInfo> list = list(c);
			// If several documents match, only the last one in the returned order is kept.
			info = ListUtil.lastOf(list);
		}
		return info;
	}

	public DocumentInfo create(String owner, String path) {
		DocumentInfo info = null;
		if (StringUtil.isNullOrEmpty(owner) || StringUtil.isNullOrEmpty(path)) {
			logger.warn("Owner/path cannot be null/emtpy.");
			status = 100002;
		} else {
			DocumentServiceRequest.Create request = new DocumentServiceRequest.Create();
			request.setOwner(owner);
			request.setPath(path);
			DocumentServiceResult.Create response = getResult(request, DocumentServiceResult.Create.class);
			if (response != null) {
				info = response.info;
			}
		}
		return info;
	}

	public DocumentInfo copy(String id, String owner, String path, String dstOwner, String dstPath, String dstFolderId, String dstFolderPath, Boolean overwrite) {
		DocumentInfo info = null;
		// The source needs an id or a path, and the destination needs a path, a folder id or a
		// folder path. For example, id null, path "/a.txt" and dstFolderId "f1" passes. Owners and
		// overwrite are not checked and go out as given, null included.
		if ((StringUtil.isNullOrEmpty(id) && StringUtil.isNullOrEmpty(path)) ||
				(StringUtil.isNullOrEmpty(dstPath) && StringUtil.isNullOrEmpty(dstFolderId) && StringUtil.isNullOrEmpty(dstFolderPath))) {
			logger.warn("Source/destination folders are not completely specified.");
			status = 100002;
		} else {
			DocumentServiceRequest.Copy request = new DocumentServiceRequest.Copy();
			request.setDocumentId(id);
			request.setOwner(owner);
			request.setPath(path);
			request.setDstOwner(dstOwner);
			request.setDstPath(dstPath);
			request.setDstFolderId(dstFolderId);
			request.setDstFolderPath(dstFolderPath);
			request.setOverwrite(overwrite);
			DocumentServiceResult.CopyMove response = getResult(request, DocumentServiceResult.CopyMove.class);
			if (response != null) {
				response.merge();
				info = response.info;
			}
		}
		return info;
	}

	public DocumentInfo move(String id, String owner, String path, String dstOwner, String dstPath, String dstFolderId, String dstFolderPath, Boolean overwrite) {
		DocumentInfo info = null;
		// Same argument rules as copy: an id or path for the source, and at least one of dstPath,
		// dstFolderId or dstFolderPath for the destination.
		if ((StringUtil.isNullOrEmpty(id) && StringUtil.isNullOrEmpty(path)) ||
				(StringUtil.isNullOrEmpty(dstPath) && StringUtil.isNullOrEmpty(dstFolderId) && StringUtil.isNullOrEmpty(dstFolderPath))) {
			logger.warn("Source/destination folders are not completely specified.");
			status = 100002;
		} else {
			DocumentServiceRequest.Move request = new DocumentServiceRequest.Move();
			request.setDocumentId(id);
			request.setOwner(owner);
			request.setPath(path);
			request.setDstOwner(dstOwner);
			request.setDstPath(dstPath);
			request.setDstFolderId(dstFolderId);
			request.setDstFolderPath(dstFolderPath);
			request.setOverwrite(overwrite);
			DocumentServiceResult.CopyMove response = getResult(request, DocumentServiceResult.CopyMove.class);
			if (response != null) {
				response.merge();
				info = response.info;
			}
		}
		return info;
	}

	public boolean remove(String id, String owner, String path, List<Integer> revisions) {
		boolean removed = false;
		// Either id or path is enough to name the document; revisions goes out as given, null
		// included.
		if (StringUtil.isNullOrEmpty(id) && StringUtil.isNullOrEmpty(path)) {
			logger.warn("Document is not completely specified.");
			status = 100002;
		} else {
			DocumentServiceRequest.Remove request = new DocumentServiceRequest.Remove();
			request.setDocumentId(id);
			request.setOwner(owner);
			request.setPath(path);
			request.setRevisions(revisions);
			DocumentServiceResult.Remove response = getResult(request, DocumentServiceResult.Remove.class);
			// Success means a result came back and its own status is 0; any other status counts as
			// not removed.
			if (response != null && response.status == 0) {
				removed = true;
			}
		}
		return removed;
	}

    public boolean updateDescription(String documentId, String description) {
        boolean updated = false;
        // Only a null description is rejected, so an empty string can be sent to clear it.
        if (StringUtil.isNullOrEmpty(documentId) || description == null) {
            logger.warn("Document ID and description invalid.");
            status = 100002;
        } else {
            DocumentServiceRequest.Update request = new DocumentServiceRequest.Update();
            request.setDocumentId(documentId);
            request.setDescription(description);
            DocumentServiceResult.Update response = getResult(request, DocumentServiceResult.Update.class);
            if (response != null && response.status == 0) {
                updated = true;
            }
        }
        return updated;
    }
}
