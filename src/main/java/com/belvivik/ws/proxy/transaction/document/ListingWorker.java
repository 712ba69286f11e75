/*
 * Runs a folder listing against the service proxies and writes the outcome into a ListingResponse.
 * work() picks the document or folder path from the request type. Each path pages through the
 * proxy ten entries at a time with one reused criteria object, collects the pages, and stores the
 * list and the proxy's last status on the response. Any exception becomes an error status, and the
 * response is always marked completed, so anyone waiting on it is released on every path.
 */
package com.belvivik.ws.proxy.transaction.document;

import android.content.Context;
import android.text.TextUtils;

import com.belvivik.ws.criteria.DocumentCriteria;
import com.belvivik.ws.criteria.FolderCriteria;
import com.belvivik.ws.data.DocumentInfo;
import com.belvivik.ws.data.FolderInfo;
import com.belvivik.ws.proxy.DocumentServiceProxy;
import com.belvivik.ws.proxy.FolderServiceProxy;
import com.belvivik.ws.proxy.transaction.ServiceWorker;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListingWorker extends ServiceWorker {

	private static final Logger logger = LoggerFactory.getLogger("ListingWorker");

	public ListingWorker(Context context, ListingRequest req, ListingResponse res){
		super(context, req, res);
	}

	@Override
	public void work() {

		ListingResponse resp = (ListingResponse) response;

		try {
			// Only GET_DOCUMENTS and GET_FOLDER_INFO are handled; any other type just logs and
			// leaves the status untouched before completion.
			switch(request.type){
			case GET_DOCUMENTS :
				getDocumentListing();
				break;
			case GET_FOLDER_INFO :
				getFolderListing();
				break;
			default:
				logger.error("Unsupported service worker type : {}", request.type);
				break;
			}
		} catch (Exception ex){
			logger.error("Exception in worker : ", ex);
			// A fixed status code marks an unexpected failure; the finally block still runs after
			// this return, so setCompleted is never skipped.
			resp.setLastStatus(100007);
			return;
		} finally {
			resp.setCompleted();
		}
	}

	private void getFolderListing() {

		ListingRequest req = (ListingRequest) request;
		ListingResponse resp = (ListingResponse) getResponse();

		String id = req.folderId;
		// An empty or null folder id never reaches the proxy and ends with a fixed
		// invalid-parameters status instead.
		if(!TextUtils.isEmpty(id)){
			FolderServiceProxy fp = proxyManager.getFolderProxy();

			FolderCriteria criteria = new FolderCriteria();
			criteria.setParent(id);
			int offset = 0;
			List<FolderInfo> folders = new LinkedList<FolderInfo>();
			// Pages of ten: with 23 folders the calls use offsets 0, 10 and 20 and get 10, 10 and
			// 3 entries, stopping on the short page; with exactly 20, a third call at offset 20
			// returns nothing and ends the loop.
			while(true){
				criteria.setOffset(offset);
				criteria.setLimit(10);
				List<FolderInfo> dis = fp.list(criteria);
				if((dis != null) && (0 == fp.getLastStatus())){
					
					int downloaded = dis.size();
					offset += downloaded;
					if(downloaded == 0){
						break;
					}
					folders.addAll(dis);

					// Only a full page means more entries may follow
					if(downloaded != 10){
						break;
					}
				} else {
					// A null page or a nonzero proxy status aborts the whole listing: pages
					// gathered so far are dropped and only the proxy's status is passed on.
					resp.setLastStatus(fp.getLastStatus());
					logger.warn("Failed to get info for folder={}", id);
					return;
				}

			}
			resp.setFolders(folders);
			resp.setLastStatus(fp.getLastStatus());
			logger.debug("Got {} docs under {}", offset+1, id);
			return;

		} else {
			logger.warn("DoDownloadInfo : Invalid request parameters.");
			response.setLastStatus(100006);
		}
	}

	private void getDocumentListing(){
		ListingRequest req = (ListingRequest) request;
		ListingResponse resp = (ListingResponse) getResponse();

		String id = req.folderId;
		if(!TextUtils.isEmpty(id)){
			DocumentServiceProxy dp = proxyManager.getDocumentProxy();

			DocumentCriteria criteria = new DocumentCriteria();
			criteria.setFolderId(id);
			int offset = 0;
			List<DocumentInfo> docs = new LinkedList<DocumentInfo>();
			// Same paging loop as the folder listing, keyed by folder id in DocumentCriteria
			// instead of a parent id; an error on any page likewise discards the documents
			// collected so far.
			while(true){
				criteria.setOffset(offset);
				criteria.setLimit(10);
				List<DocumentInfo> dis = dp.list(criteria);
				if((dis != null) && (0 == dp.getLastStatus())){
					
					int downloaded = dis.size();
					offset += downloaded;
					if(downloaded == 0){
						break;
					}
					docs.addAll(dis);

					// Only a full page means more entries may follow
					if(downloaded != 10){
						break;
					}
				} else {
					resp.setLastStatus(dp.getLastStatus());
					logger.warn("Failed to get info for folder={}", id);
					return;
				}

			}
			resp.setDocuments(docs);
			resp.setLastStatus(dp.getLastStatus());
			logger.debug("Got {} docs under {}", offset+1, id);
			return;

		} else {
			logger.warn("DoDownloadInfo : Invalid request parameters.");
			response.setLastStatus(100006);
		}
	}

}
