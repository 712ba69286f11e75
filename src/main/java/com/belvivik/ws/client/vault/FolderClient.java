/*
 * Folder operations for a remote vault service, built on AuthenticatedServiceClient. Each public
 * method checks its arguments, fills a FolderServiceRequest, sends it through the inherited
 * getResult and unpacks the matching FolderServiceResult. When an input check fails, the method
 * logs a warning, sets the inherited status field to 100002 and returns null or false without
 * sending anything. getSubFolders and both getFolderInfo overloads build a FolderCriteria and
 * reuse the Queriable methods. copy and move share finalizeCopyMove to fill gaps in the returned
 * folder info.
 */
package com.belvivik.ws.client.vault;

import com.belvivik.util.ListUtil;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.client.common.AuthenticatedServiceClient;
import com.belvivik.ws.client.util.QueryUtil;
import com.belvivik.ws.criteria.FolderCriteria;
import com.belvivik.ws.criteria.Queriable;
import com.belvivik.ws.data.FolderInfo;
import com.belvivik.ws.parameter.vault.FolderServiceRequest;
import com.belvivik.ws.parameter.vault.FolderServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

import java.util.List;

public class FolderClient extends AuthenticatedServiceClient implements
		Queriable<FolderInfo, FolderCriteria> {
	
	public FolderClient(ServiceProxyManager proxyManager) {
		super(proxyManager);
	}

	/**
	 * Sends the criteria with offset and limit both forced to 0, then puts the caller's paging
	 * values back so the same criteria object can be reused. Returns result.total, or null when
	 * criteria is null or no result came back.
	 */
	@Override
	public Long getCount(FolderCriteria criteria) {
		Long count = null;
		if(criteria == null) {
			logger.warn("Criteria cannot be null.");
			status = 100002;
		}
		else {
			// Query only the total; paging is restored afterwards
			Integer offset = criteria.getOffset();
			Integer limit = criteria.getLimit();
			criteria.setOffset(0);
			criteria.setLimit(0);

			FolderServiceRequest.Query request = new FolderServiceRequest.Query();
			request.setCriteria(criteria);
			
			FolderServiceResult.Query result = getResult(request, FolderServiceResult.Query.class);
			
			criteria.setOffset(offset);
			criteria.setLimit(limit);
			if(result != null) {
				count = result.total;
			}
		}
		return count;
	}

	/**
	 * Unlike getCount, this calls merge on the result before reading its list. It returns null for
	 * null criteria or when getResult yields nothing.
	 */
	@Override
	public List<FolderInfo> list(FolderCriteria criteria) {
		List<FolderInfo> list = null;
		if(criteria == null) {
			logger.warn("Criteria cannot be null");
			status = 100002;
		}
		else {
			FolderServiceRequest.Query request = new FolderServiceRequest.Query();
			request.setCriteria(criteria);
			
			FolderServiceResult.Query result = getResult(request, FolderServiceResult.Query.class);
			if(result != null) {
				result.merge();
				list = result.list;
			}
		}
		return list;
	}
	
	/**
	 * Only parentId is required. owner and parentPath go into the criteria as given, possibly
	 * null, and the query is handed to QueryUtil.listAll with this client as the Queriable.
	 */
	public List<FolderInfo> getSubFolders(String parentId, String owner, String parentPath) {
		List<FolderInfo> list = null;
		if(StringUtil.isNullOrEmpty(parentId)) {
			logger.warn("Parent folder ID cannot be null/emtpy.");
			status = 100002;
		}
		else {
			FolderCriteria criteria = new FolderCriteria();
			criteria.setParent(parentId);
			criteria.setOwner(owner);
			criteria.setParentPath(parentPath);
			
			list = QueryUtil.listAll(this, criteria);
		}
		return list;
	}
	
	public FolderInfo getFolderInfo(String folderId) {
		FolderInfo folderInfo = null;
		if(StringUtil.isNullOrEmpty(folderId)) {
			logger.warn("Folder ID cannot be null/emtpy.");
			status = 100002;
		}
		else {
			FolderCriteria criteria = new FolderCriteria();
			criteria.setId(folderId);
			
			List<FolderInfo> list = list(criteria);
			// Reuses list with an id-only criteria and reduces the returned list through
			// ListUtil.lastOf.
			folderInfo = ListUtil.lastOf(list);
		}
		return folderInfo;
	}
	
	/**
	 * Both owner and path are required because the lookup is keyed on that pair instead of an id;
	 * the same list and ListUtil.lastOf step follows.
	 */
	public FolderInfo getFolderInfo(String owner, String path) {
		FolderInfo folderInfo = null;
		if(StringUtil.isNullOrEmpty(owner) || StringUtil.isNullOrEmpty(path)) {
			logger.warn("Owner/path cannot be null/emtpy.");
			status = 100002;
		}
		else {
			FolderCriteria criteria = new FolderCriteria();
			criteria.setOwner(owner);
			criteria.setPath(path);
			
			List<FolderInfo> list = list(criteria);
			folderInfo = ListUtil.lastOf(list);
		}
		return folderInfo;
	}
	
	public FolderInfo create(String owner, String path) {
		FolderInfo info = null;
		if(StringUtil.isNullOrEmpty(owner) || StringUtil.isNullOrEmpty(path)) {
			logger.warn("Owner/path cannot be null/emtpy.");
			status = 100002;
		}
		else {
			FolderServiceRequest.Create request = new FolderServiceRequest.Create();
			request.setOwner(owner);
			request.setPath(path);
			
			FolderServiceResult.Create result = getResult(request, FolderServiceResult.Create.class);
			if(result != null && result.info != null) {
				info = result.info;
				// The service's info may leave owner or path empty, so the request values fill
				// them in. For example, a reply with an empty path after create("u1", "/docs")
				// returns info with path "/docs".
				if(StringUtil.isNullOrEmpty(info.getOwner())) {
					info.setOwner(owner);
				}
				if(StringUtil.isNullOrEmpty(info.getPath())) {
					info.setPath(path);
				}
			}
		}
		return info;
	}
	
	/**
	 * Patches in place, and only when info is present and getStatus() is 0. A null path becomes
	 * dstPath, and when getOwnerInfo() is null the owner is set to dstOwner, which may itself be
	 * null.
	 */
	private void finalizeCopyMove(FolderServiceResult.CopyMove result, String dstOwner, String dstPath) {
		if(result != null) {
			boolean success = (result.info != null);
			success &= (result.getStatus() == 0);
			if(success) {
				if(result.info.getPath()==null){
					result.info.setPath(dstPath);
				}
				if(result.info.getOwnerInfo()==null){
					result.info.setOwner(dstOwner);
				}
			}
		}
	}
	
	public FolderInfo copy(String id, String owner, String path,
			String dstOwner, String dstPath, Boolean overwrite) {
		FolderInfo newFolder = null;
		// The source needs either an id or a path, and dstPath is required. Id "f1" with a null
		// path and dstPath "/b" passes; empty id and path together fail whatever dstPath is.
		if((StringUtil.isNullOrEmpty(id) && StringUtil.isNullOrEmpty(path)) ||
				StringUtil.isNullOrEmpty(dstPath)) {
			logger.warn("Source/destination folders are not completely specified.");
			status = 100002;
		}
		else {
			FolderServiceRequest.Copy request = new FolderServiceRequest.Copy();
			request.setFolderId(id);
			request.setOwner(owner);
			request.setPath(path);
			request.setDstOwner(dstOwner);
			request.setDstPath(dstPath);
			request.setOverwrite(overwrite);
			
			FolderServiceResult.CopyMove result = getResult(request, FolderServiceResult.CopyMove.class);
			// finalizeCopyMove tolerates a null result. newFolder is result.info even when the
			// status was nonzero and nothing was patched.
			finalizeCopyMove(result, dstOwner, dstPath);
			if(result != null) {
				newFolder = result.info;
			}
		}
		return newFolder;
	}
	
	public FolderInfo move(String id, String owner, String path,
			String dstOwner, String dstPath, Boolean overwrite) {
		FolderInfo newFolder = null;
		// Uses the same source and destination rule as copy; only the request type differs.
		if((StringUtil.isNullOrEmpty(id) && StringUtil.isNullOrEmpty(path)) ||
				StringUtil.isNullOrEmpty(dstPath)) {
			logger.warn("Source/destination folders are not completely specified.");
			status = 100002;
		}
		else {
			FolderServiceRequest.Move request = new FolderServiceRequest.Move();
			request.setFolderId(id);
			request.setOwner(owner);
			request.setPath(path);
			request.setDstOwner(dstOwner);
			request.setDstPath(dstPath);
			request.setOverwrite(overwrite);
			
			FolderServiceResult.CopyMove result = getResult(request, FolderServiceResult.CopyMove.class);
			finalizeCopyMove(result, dstOwner, dstPath);
			if(result != null) {
				newFolder = result.info;
			}
		}
		return newFolder;
	}
	
	public boolean remove(String id, String owner, String path) {
		boolean success = false;
		// Either id or path identifies the folder; owner is passed unchecked.
		if(StringUtil.isNullOrEmpty(id) && StringUtil.isNullOrEmpty(path)) {
			logger.warn("Folder is not completely specified.");
			status = 100002;
		}
		else {
			FolderServiceRequest.Remove request = new FolderServiceRequest.Remove();
			request.setFolderId(id);
			request.setOwner(owner);
			request.setPath(path);

			FolderServiceResult.Remove result = getResult(request, FolderServiceResult.Remove.class);
			// True only when a result came back with status 0; a null result or any other status
			// leaves false.
			if(result != null && result.status == 0) {
				success = true;
			}
		}
		return success;
	}
}
