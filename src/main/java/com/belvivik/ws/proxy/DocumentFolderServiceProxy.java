/*
 * Lists a vault folder's contents and caches the result per owner and path. list checks the cache
 * and falls back to fetchList. fetchList looks up the folder id from owner and path when the id is
 * missing, then calls listFolder and stores the returned entries in the cache as a FolderListing.
 * listFolder runs two listing workers for the same folder id, one for documents and one for
 * subfolders, and waits on a shared semaphore until both report completion. Callers read the
 * outcome through getLastStatus, which each path sets.
 */
package com.belvivik.ws.proxy;

import android.content.Context;
import android.text.TextUtils;

import com.belvivik.util.JsonUtil;
import com.belvivik.ws.client.vault.FolderClient;
import com.belvivik.ws.criteria.FolderCriteria;
import com.belvivik.ws.data.DocumentInfo;
import com.belvivik.ws.data.EntityInfo;
import com.belvivik.ws.data.FolderInfo;
import com.belvivik.ws.data.FolderListing;
import com.belvivik.ws.proxy.transaction.ServiceWorkerRequest;
import com.belvivik.ws.proxy.transaction.ServiceWorkerResponse;
import com.belvivik.ws.proxy.transaction.document.ListingRequest;
import com.belvivik.ws.proxy.transaction.document.ListingResponse;
import com.belvivik.ws.proxy.transaction.document.ListingWorker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;

public class DocumentFolderServiceProxy extends ServiceProxy {

	
	public DocumentFolderServiceProxy(ServiceProxyManager manager) {
		super(manager);
	}

	

	public DocumentFolderServiceProxy(Context context) {
		super(context);
	}

	

	
	/**
	 * Cache-first lookup: a cached listing sets status 0 and returns its entries without any
	 * service call. A cache miss delegates to fetchList, which sets the status itself.
	 */
	public List<EntityInfo> list(String folderId, String owner, String path){
		List<EntityInfo> result = null;
		FolderListing fl = fetchFromCache(owner, path);
		
		if(fl == null){
			result = fetchList(folderId, owner, path);
		}
		else{
			setLastStatus(0);
			result = fl.getAll();
		}
		return result;
	}
	
	
	/**
	 * Returns null when the folder lookup fails or finds nothing, and also when listFolder fails,
	 * because listing then stays null. An empty folderId with an empty owner or path skips the
	 * lookup, so listFolder gets the empty id and sets status 100002.
	 */
	public List<EntityInfo> fetchList(String folderId, String owner, String path){
		// we do not have folder id, fetch it
		if(TextUtils.isEmpty(folderId)
				&& !TextUtils.isEmpty(owner)
				&& !TextUtils.isEmpty(path)){
			FolderCriteria fc = new FolderCriteria();
			fc.setOwner(owner);
			fc.setPath(path);
			FolderClient folderClient = getClient(FolderClient.class);
			setLastClient(folderClient);
			List<FolderInfo> folderList = folderClient.list(fc);
			if(folderList == null || folderClient.getLastStatus() != 0){
				logger.warn("Failed to get id for folder owner={} path={}", owner, path);
				return null;
			}
			if(folderList.isEmpty()){
				logger.warn("Folder not found at owner={}, path={}", owner, path);
				return null;
			}
			// Only the first matching folder is used when the lookup returns several.
			FolderInfo folderInfo = folderList.get(0);
			folderId = folderInfo.getId();
			logger.debug("Has folder info: {}", JsonUtil.toJsonString(folderInfo, true));
		}
		// we can now fetch the listing per id
		List<EntityInfo> result = listFolder(folderId);
		// The cache is written only after a successful listing, so a failed fetch leaves any
		// earlier entry untouched.
		if(getLastStatus() == 0){
			
			FolderListing fl = new FolderListing();
			for(EntityInfo ei : result){
				ei.setParent(folderId);
				if(ei instanceof DocumentInfo){
					fl.addDocument((DocumentInfo)ei);
				}
				else{ // folder
					FolderInfo fi = (FolderInfo) ei;
					// Child folder paths are built by appending the name and a slash, for example
					// path "/a/" and name "b" give "/a/b/"; this assumes path already ends with a
					// slash.
					fi.setPath(path + fi.getName() + "/");
					fl.addFolder((FolderInfo)ei);
				}
			}
			storeListing(owner, path, fl);
		}
		
		return result;
	}

	
	/**
	 * Returns folders followed by documents, each group sorted by name with String.compareTo,
	 * which is case-sensitive. An empty id sets status 100002 and returns null without starting
	 * any worker.
	 */
	public List<EntityInfo> listFolder(final String folderId){
		List<EntityInfo> listing = null;
		if(TextUtils.isEmpty(folderId)){
			logger.warn("ID cannot be empty.");
			setLastStatus(100002);
		}
		else{
			ListingRequest dr = new ListingRequest();
			dr.folderId = folderId;
			dr.type = ServiceWorkerRequest.RequestType.GET_DOCUMENTS;
			
			ListingResponse docsResponse = new ListingResponse(dr);
			ListingWorker docsWorker = new ListingWorker(getContext(), dr, docsResponse);
			
			
			ListingRequest fr = new ListingRequest();
			fr.folderId = folderId;
			fr.type = ServiceWorkerRequest.RequestType.GET_FOLDER_INFO;
			
			ListingResponse folderResponse = new ListingResponse(fr);
			ListingWorker folderWorker = new ListingWorker(getContext(), fr, folderResponse);
			
			// acquire only succeeds after both workers have released
			final Semaphore s = new Semaphore(-2+1);
			ServiceWorkerResponse.WorkerResponseListener listener = new ServiceWorkerResponse.WorkerResponseListener(){
	
				public void onProgressChanged(ServiceWorkerResponse response) {
				}
	
				public void onComplete(ServiceWorkerResponse response) {
					s.release();
				}
				
			};
			docsResponse.registerProgressListener(listener);
			folderResponse.registerProgressListener(listener);
			docsWorker.start(getContext(), false);
			folderWorker.start(getContext(), false);
			try{
				s.acquire();
			}
			catch(InterruptedException ex){
				ex.printStackTrace();
				setLastStatus(100007);
				return listing;
			}
			// we're done here
			int ds = docsResponse.getLastStatus();
			int fs = folderResponse.getLastStatus();
			// If both workers fail, the documents worker's status is the one reported.
			if(docsResponse.getLastStatus() != 0 || folderResponse.getLastStatus() != 0){
				setLastStatus(ds != 0 ? ds : fs);
				return listing;
			}
			List<DocumentInfo> docs = docsResponse.getDocuments();
			List<FolderInfo> folders = folderResponse.getFolders();
			// Either list may be null; a null list counts as zero and is skipped when the results
			// are added.
			int size = (docs == null ? 0 : docs.size()) + (folders == null ? 0 : folders.size());
			listing = new ArrayList<EntityInfo>(size);
			if(folders != null){
				Collections.sort(folders,new Comparator<FolderInfo>(){
		
					public int compare(FolderInfo lhs, FolderInfo rhs) {
						return lhs.getName().compareTo(rhs.getName());
					}
					
				});
				listing.addAll(folders);
			}
			if(docs != null){
				Collections.sort(docs,new Comparator<DocumentInfo>(){
		
					public int compare(DocumentInfo lhs, DocumentInfo rhs) {
						return lhs.getName().compareTo(rhs.getName());
					}
					
				});
				listing.addAll(docs);
			}
			setLastStatus(0);
		}
		
		return listing;
	}
	
	/**
	 * fetchFromCache, clearFolderListing and storeListing all build the same owner-and-path key,
	 * so a listing stored by fetchList is the one that list reads back and clearFolderListing
	 * removes.
	 */
	protected FolderListing fetchFromCache(String owner, String path){
		String cacheKey = CacheKeys.getDocumentListInfoKey(owner, path);
		// The 0L argument is passed through to getCachedItem unchanged.
		return getCachedItem(cacheKey, FolderListing.class, 0L);
	}


	protected void clearFolderListing(String owner, String path) {
		String key = CacheKeys.getDocumentListInfoKey(owner, path);
		deleteCacheItem(key);		
	}
	
	protected void storeListing(String owner, String path, FolderListing fl){
		String cacheKey = CacheKeys.getDocumentListInfoKey(owner, path);
		putSmallStuffInCache(cacheKey, fl);
	}
}
