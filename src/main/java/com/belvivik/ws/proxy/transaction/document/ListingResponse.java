/*
 * Result holder for a listing: ListingWorker fills either the document list or the folder list,
 * depending on the request type, and leaves the other null; both stay null when the folder id is
 * empty or a page fails.
 */
package com.belvivik.ws.proxy.transaction.document;

import com.belvivik.ws.data.DocumentInfo;
import com.belvivik.ws.data.FolderInfo;
import com.belvivik.ws.proxy.transaction.ServiceWorkerResponse;

import java.util.List;

public class ListingResponse extends ServiceWorkerResponse {

	ListingRequest request;
	List<DocumentInfo> documents;
	List<FolderInfo> folders;
	
	public ListingResponse(ListingRequest req){
		request = req;
	}

	public List<DocumentInfo> getDocuments() {
		return documents;
	}
	
	public List<FolderInfo> getFolders(){
		return folders;
	}
	
	public void setDocuments(List<DocumentInfo> documents){
		this.documents = documents;
	}
	
	public void setFolders(List<FolderInfo> folders){
		this.folders = folders;
	}
	
}
