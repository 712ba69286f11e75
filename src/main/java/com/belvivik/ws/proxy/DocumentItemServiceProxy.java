/*
 * Manages the items (file versions) of vault documents: listing, updating, deleting, uploading and
 * downloading them. Item lists are cached under an owner-and-path key. Each change also updates or
 * clears the cached folder listing of the document's parent path, taken as the path up to and
 * including its last slash. Uploads and downloads are run by a DocumentWorker that reports through
 * a DocumentWorkerResponse, and the status read back from the response becomes this proxy's last
 * status. Changes that succeed also invalidate the rights proxy's shared-to or shared-from cache,
 * depending on whether the current user owns the document.
 */
package com.belvivik.ws.proxy;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.belvivik.data.Document;
import com.belvivik.security.XtsAesCipher;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.TransactionCache;
import com.belvivik.ws.client.UserCredential;
import com.belvivik.ws.client.vault.DocumentItemClient;
import com.belvivik.ws.criteria.DocumentItemCriteria;
import com.belvivik.ws.data.DocumentInfo;
import com.belvivik.ws.data.DocumentItemInfo;
import com.belvivik.ws.data.FolderListing;
import com.belvivik.ws.parameter.vault.DocumentItemServiceResult;
import com.belvivik.ws.proxy.exception.LicenseNotFoundException;
import com.belvivik.ws.proxy.transaction.ServiceWorkerRequest;
import com.belvivik.ws.proxy.transaction.ServiceWorkerResponse;
import com.belvivik.ws.proxy.util.DocumentUtil;
import com.belvivik.ws.proxy.worker.DocumentWorker;
import com.belvivik.ws.proxy.worker.DocumentWorkerRequest;
import com.belvivik.ws.proxy.worker.DocumentWorkerResponse;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DocumentItemServiceProxy extends ServiceProxy {

	
	public DocumentItemServiceProxy(ServiceProxyManager manager) {
		super(manager);
	}

	public DocumentItemServiceProxy(Context context) {
		super(context);
	}
	
	private DocumentItemClient getClient(){
		return getClient(DocumentItemClient.class);
	}
	
	/**
	 * Returns null without reading the cache when owner or path is empty. The stored JSON is read
	 * back as a list of DocumentItemInfo through the TypeReference.
	 */
	public List<DocumentItemInfo> listFromCache(String owner, String path){
		List<DocumentItemInfo> result = null;
		
		if(!TextUtils.isEmpty(owner) && !TextUtils.isEmpty(path)){
			String ck = CacheKeys.getDocumentItemListKey(owner, path);
			TypeReference<List<DocumentItemInfo>> tr = new TypeReference<List<DocumentItemInfo>>(){};
			result = getCachedItem(ck, tr, 0L);
		}
		return result;		
	}
	
	/**
	 * Items are listed by document id, but the result is cached under owner and path. A null
	 * result is not cached, and the client's status is not checked before caching.
	 */
	public List<DocumentItemInfo> fetch(String documentId, String owner, String path){
		DocumentItemCriteria dic = new DocumentItemCriteria();
		dic.setDocumentId(documentId);
		List<DocumentItemInfo> items = getClient().list(dic);
		if(items!=null){
			String ck = CacheKeys.getDocumentItemListKey(owner, path);
			putSmallStuffInCache(ck,items);			
		}
		
		return items;
	}
	
	
	public void clearItemCache(String owner, String path){
		String key = CacheKeys.getDocumentItemListKey(owner, path);
		deleteCacheItem(key);
	}
	
	
	/**
	 * Cache-first: a hit sets status 0; a miss calls fetch, which does not set this proxy's
	 * status.
	 */
	public List<DocumentItemInfo> get(String documentId, String owner, String path){
		List<DocumentItemInfo> result = listFromCache(owner, path);
		
		if(result == null){
			result = fetch(documentId, owner, path);
		}
		else{
			setLastStatus(0);
		}
		return result;
	}
	
	/**
	 * The server update comes first, and both caches are touched only if it succeeds. A null or
	 * empty status or description is not copied into the cached entries. The item list cache is
	 * read with TransactionCache directly, keyed by the current user name.
	 */
	public boolean updateItem(String owner, String path, String itemId, String status, String description){
		DocumentItemClient client = getClient();
		boolean updated = client.updateDocumentItem(itemId, status, description);
		// update cache
		if(updated){
			String user = getManager().getCredential().userName;
			String key = CacheKeys.getDocumentItemListKey(owner, path);
			TypeReference<List<DocumentItemInfo>> tr = new TypeReference<List<DocumentItemInfo>>(){};
			List<DocumentItemInfo> items = TransactionCache.getCachedItem(getContext(), user, key, tr, 0L);
			DocumentItemInfo item = null;
			if(items != null){
				for(DocumentItemInfo i : items){
					if(itemId.equals(i.getId())){
						item = i;
						break;
					}
				}
			}
			if(item != null){
				if(!TextUtils.isEmpty(status)){
					item.setStatus(status);
				}
				if(!TextUtils.isEmpty(description)){
					item.setDescription(description);
				}
				// The whole list is written back as JSON so that the changed item is saved with
				// the others.
				TransactionCache.putSmallStuffInCache(getContext(), user, key, JsonUtil.toJsonString(items));
			}
			// update document
			String parent = path.substring(0, path.lastIndexOf('/') + 1);
			DocumentServiceProxy dc = new DocumentServiceProxy(getContext());
			FolderListing fl = dc.fetchFromCache(owner, parent);
			// nothing to update without a cached listing
			if(fl != null){
				DocumentInfo dd = null;
				if(fl.getDocuments() != null){
					for(DocumentInfo d : fl.getDocuments()){
						// The document is matched by owner and path rather than by id.
						if(d.getOwner().equals(owner) && d.getPath().equals(path)){
							dd = d;
							break;
						}
					}
					if(dd != null){
						for(DocumentItemInfo dii : dd.getItems()){
							if(dii.getId().equals(itemId)){
								if(!TextUtils.isEmpty(status)){
									dii.setStatus(status);
								}
								if(!TextUtils.isEmpty(description)){
									dii.setDescription(description);
								}
								break;
							}
						}
					}
					// The listing is stored again whenever it has a documents list, even when no
					// matching document or item was found.
					dc.storeListing(owner, parent, fl);
				}
			}
		}
		return updated;
	}
	
	/**
	 * Unlike updateItem, a successful removal clears both the item list cache and the parent
	 * folder listing instead of editing them, so the next read fetches them again.
	 */
	public boolean deleteItem(String owner, String path, String itemId){
		
		DocumentItemClient client = getClient();
		boolean removed = client.remove(itemId);
		if(removed){
			clearItemCache(owner, path);
			// update document
			String parent = path.substring(0, path.lastIndexOf('/') + 1);
			DocumentServiceProxy dc = new DocumentServiceProxy(getContext());
			dc.clearFolderListing(owner, parent);
			UserCredential uc = getManager().getCredential();
			RightsServiceProxy rsp = getManager().getRightsServiceProxy();
			// we removed it from someone else
			if(!owner.equals(uc.userName)){
				rsp.invalidateSharedToCache(uc.userName);
			}
			// we removed it
			else{
				rsp.invalidateSharedFromCache(uc.userName);
			}
			
		}
		return removed;
	}
	
	/**
	 * The content comes from fileUri when it is set, and from data otherwise. The returned item is
	 * the same object that was sent to the worker, and it is returned even when the upload failed,
	 * so callers must check getLastStatus. A file that cannot be opened sets status 100007 and
	 * returns null.
	 */
	public DocumentItemInfo uploadSmallItem(Long txId, DocumentInfo document, Long size, Integer revision, String type, String extension, Date created, String description, Uri fileUri, byte[] data, ServiceWorkerResponse.WorkerResponseListener listener){
		DocumentWorkerRequest dwr = new DocumentWorkerRequest();
		dwr.requestId = txId;
		dwr.type = ServiceWorkerRequest.RequestType.UPLOAD_ITEM;
		UriReader ur;
		try {
			if(fileUri != null){
				ur = new UriReader(getContext(), fileUri);
			}
			else{
				ur = new UriReader(data);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			setLastStatus(100007);
			return null;
		}
		// The recorded size counts whole 524288-byte blocks unchanged and passes only the last
		// partial block through XtsAesCipher.getOutputSize. For example, size 1200000 has
		// remainder 151424, so rs is 1048576 plus getOutputSize(151424). The int cast holds
		// because the remainder is always below 524288.
		long remainder = size % 524288L;
		int lastGobSize = XtsAesCipher.getOutputSize((int)remainder);
		Long rs = size - remainder + lastGobSize;
		
		DocumentItemInfo dii = new DocumentItemInfo();
		dii.setDocumentId(document.getId());
		dii.setSize(rs);
		dii.setCreation(created);
		dii.setDescription(description);
		dii.setExtension(extension);
		dii.setType(type);
		dii.setCreatorId(getManager().getCredential().userId);
		dii.setCreatorName(getManager().getCredential().userName);
		dii.setCreator(getManager().getCredential().userName);	
		dii.setVersion(revision);
		dii.setLicenseExist(true);
		
		dwr.reader = ur;
		dwr.documentInfo = document;
		dwr.documentItemInfo = dii;
		
		DocumentWorkerResponse dwrs = new DocumentWorkerResponse(dwr);
		dwrs.registerProgressListener(listener);
		DocumentWorker dw = new DocumentWorker(getContext(), dwr, dwrs);
		dw.start(getContext(), true);
		// The status is read from the response right after start returns, and the caches are
		// touched only when it is 0.
		int status = dwrs.getLastStatus();
		if(status == 0){
			logger.debug("Uploaded new item with id : {} for document : {}/{}", dii.getId(), document.getOwner(), document.getPath());
			// update cached folder listing
			setItemToDocument(document, dii);
			// clear doc items list cache
			clearItemCache(document.getOwner(),document.getPath());
			// invalidate shared from/to 
			UserCredential uc = getManager().getCredential();
			RightsServiceProxy rsp = getManager().getRightsServiceProxy();
			// we uploaded to someone else
			if(!document.getOwner().equals(uc.userName)){
				rsp.invalidateSharedToCache(uc.userName);
			}
			// we uploaded to ourselves
			else{
				rsp.invalidateSharedFromCache(uc.userName);
			}

		}
		setLastStatus(status);
		return dii;

	}
	
	/**
	 * A new upload session is opened when there is no token or when revision is null or 0; it
	 * supplies the item id, token and revision. If a token and a nonzero revision are passed in,
	 * the session is reused and the item id stays null. Returns null if the session cannot be
	 * opened; otherwise it returns the token paired with the item.
	 */
	public Pair<String, DocumentItemInfo> uploadLargeItem(Long txId, DocumentInfo document, String token, Long size, Integer revision, String type, String extension, Date created, String description, Uri fileUri, byte[] data, ServiceWorkerResponse.WorkerResponseListener listener){
		DocumentWorkerRequest dwr = new DocumentWorkerRequest();
		dwr.type = ServiceWorkerRequest.RequestType.UPLOAD_ITEM;
		dwr.requestId = txId;
		
		String documentItemId = null;
		if(token == null || revision == null || revision == 0){
			DocumentItemClient c = getClient();
			DocumentItemServiceResult.InitUpload ui = c.initUpload(document.getId(), size, revision, type, extension, created, null,description);
			if(ui == null || c.getLastStatus() != 0){
				return null;
			}
			documentItemId = ui.itemId;
			token = ui.token;
			revision = ui.revision;
		}
		
		DocumentItemInfo dii = new DocumentItemInfo();
		dii.setDocumentId(document.getId());
		dii.setCreation(created);
		dii.setDescription(description);
		dii.setExtension(extension);
		dii.setType(type);
		dii.setId(documentItemId);
		dii.setCreatorId(getManager().getCredential().userId);
		dii.setCreatorName(getManager().getCredential().userName);
		dii.setCreator(getManager().getCredential().userName);
		dii.setVersion(revision);
		dii.setLicenseExist(true);
		
		Pair<String, DocumentItemInfo> p = new Pair<String, DocumentItemInfo>(token, dii);
		
		UriReader ur;
		try {
			if(fileUri != null){
				ur = new UriReader(getContext(), fileUri);
			}
			else{
				ur = new UriReader(data);
			}
		} catch (FileNotFoundException e) {
			// The session is cancelled when the content cannot be opened, but the pair is still
			// returned with status 100007.
			e.printStackTrace();
			setLastStatus(100007);
			getClient().cancelUpload(token);
			return p;
		}
		long remainder = size % 524288L;
		int lastGobSize = XtsAesCipher.getOutputSize((int)remainder);
		Long rs = size - remainder + lastGobSize;
		dii.setSize(rs);
		
		
		dwr.reader = ur;
		dwr.documentInfo = document;
		dwr.documentItemInfo = dii;
		dwr.token = token;
		
		DocumentWorkerResponse dwrs = new DocumentWorkerResponse(dwr);
		dwrs.registerProgressListener(listener);
		DocumentWorker dw = new DocumentWorker(getContext(), dwr, dwrs);
		dw.start(getContext(), true);
		int status = dwrs.getLastStatus();
		if(status == 0){
			logger.debug("Uploaded new item with id : {} for document : {}/{}", dii.getId(), document.getOwner(), document.getPath());
			// A successful transfer is committed, and the commit's status replaces the worker's
			// status, so the caches are updated only after both succeed.
			getClient().commitUpload(token);
			status = getClient().getLastStatus();
			if(status == 0){
				logger.debug("Uploaded new item with id : {} for document : {}/{}", dii.getId(), document.getOwner(), document.getPath());
				// update cached folder listing
				setItemToDocument(document, dii);
				// clear doc items list cache
				clearItemCache(document.getOwner(),document.getPath());
				// invalidate shared from/to 
				UserCredential uc = getManager().getCredential();
				RightsServiceProxy rsp = getManager().getRightsServiceProxy();
				// we uploaded to someone else
				if(!document.getOwner().equals(uc.userName)){
					rsp.invalidateSharedToCache(uc.userName);
				}
				// we uploaded to ourselves
				else{
					rsp.invalidateSharedFromCache(uc.userName);
				}
			}

		}
		else if(status == 100014){
			getClient().cancelUpload(token);
		}
		setLastStatus(status);
		return p;

	}
	/**
	 * Runs the download worker. After a successful download it requests the item's license with
	 * the current certificate id, and the license proxy's status replaces the download status. A
	 * missing license sets status 100012.
	 */
	public void downloadItem(Long txId, DocumentInfo document, DocumentItemInfo documentItem, ServiceWorkerResponse.WorkerResponseListener listener){
		DocumentWorkerRequest dwr = new DocumentWorkerRequest();
		dwr.requestId = txId;
		dwr.documentInfo = document;
		dwr.documentItemInfo = documentItem;
		dwr.type = ServiceWorkerRequest.RequestType.DOWNLOAD_ITEM;
		
		DocumentWorkerResponse dwrs = new DocumentWorkerResponse(dwr);
		dwrs.registerProgressListener(listener);
		DocumentWorker worker = new DocumentWorker(getContext(), dwr, dwrs);
		worker.start(getContext(), true);
		int status = dwrs.getLastStatus();
		setLastStatus(status);
		// fetch the license for the downloaded item
		if(status == 0){
			LicenseServiceProxy lsp = getManager().getLicenseServiceProxy();
			Document doc = DocumentUtil.getDocument(document, documentItem);
			try {
				lsp.getDocumentItemLicense(doc, getManager().getCredential().certId);
				setLastStatus(lsp.getLastStatus());
			} catch (LicenseNotFoundException e) {
				e.printStackTrace();
				setLastStatus(100012);
			}
		}
	}
	
	/**
	 * Adds the item to the document's own list, creating the list if it is null. If the parent
	 * path has a cached listing, the cached entry with the same document id is replaced by this
	 * document and the listing is stored again. Nothing is cached when no listing is present.
	 */
	public void setItemToDocument(DocumentInfo document, DocumentItemInfo item){
		List<DocumentItemInfo> items = document.getItems();
		if(items == null){
			items = new ArrayList<DocumentItemInfo>(1);
			document.setItems(items); 
		}
		items.add(item);
		// update cache
		DocumentServiceProxy dc = new DocumentServiceProxy(getContext());
		String parent = document.getPath();
		parent = parent.substring(0, parent.lastIndexOf('/') + 1);
		FolderListing fl = dc.fetchFromCache(document.getOwner(), parent);
		if(fl != null){
			DocumentInfo doc = null;
			// Assumes getDocuments is non-null whenever a listing is cached, unlike updateItem,
			// which checks for null.
			for(DocumentInfo d : fl.getDocuments()){
				if(d.getId().equals(document.getId())){
					doc = d;
					break;
				}
			}
			if(doc!=null){
				fl.remove(doc);
			}
			fl.addDocument(document);
			dc.storeListing(document.getOwner(), parent, fl);
		}
	}
	
	/**
	 * Passes offset and size straight to the client, with no cache or worker, and leaves this
	 * proxy's status unchanged.
	 */
	public byte[] downloadItem(String itemId, long offset, long size){
		return getClient().download(itemId, offset,size);
	}
	
}
