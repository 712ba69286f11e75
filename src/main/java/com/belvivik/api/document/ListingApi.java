/*
 * Fetches a folder's contents synchronously by starting two ListingWorker requests for the same
 * folder id, one for documents and one for folder info. It then blocks on a semaphore until both
 * report completion. On success it returns the folders followed by the documents, each group
 * sorted by name. On failure it returns null and records a status code through the setStatus
 * method inherited from Api.
 */
package com.belvivik.api.document;

import android.content.Context;
import android.text.TextUtils;

import com.belvivik.api.Api;
import com.belvivik.ws.data.DocumentInfo;
import com.belvivik.ws.data.EntityInfo;
import com.belvivik.ws.data.FolderInfo;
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

public class ListingApi extends Api {

    public ListingApi(Context ctx) {
        super(ctx);
    }
    
    /**
     * Blocks the calling thread until both workers finish. Returns null when id is empty, when the
     * wait is interrupted, or when either response has a non-zero status.
     */
    public List<EntityInfo> listFolder(String id) {
        List<EntityInfo> list = null;
        
        if (TextUtils.isEmpty(id)) {
            setStatus(100002);
            return list;
        }
        
        ListingRequest dr = new ListingRequest();
        dr.folderId = id;
        dr.type = ServiceWorkerRequest.RequestType.GET_DOCUMENTS;
        final ListingResponse docsResponse = new ListingResponse(dr);
        ListingWorker docsWorker = new ListingWorker(mContext, dr, docsResponse);
        
        ListingRequest fr = new ListingRequest();
        fr.folderId = id;
        fr.type = ServiceWorkerRequest.RequestType.GET_FOLDER_INFO;
        final ListingResponse folderResponse = new ListingResponse(fr);
        ListingWorker folderWorker = new ListingWorker(mContext, fr, folderResponse);

        // starts at -1 so that acquire() waits until both workers have completed
        final Semaphore s = new Semaphore(-1);
        // One listener is shared by both responses, and only onComplete counts toward the two
        // releases the semaphore needs.
        ServiceWorkerResponse.WorkerResponseListener listener = new ServiceWorkerResponse.WorkerResponseListener() {

            @Override
            public void onProgressChanged(ServiceWorkerResponse response) {
            }
            
            @Override
            public void onComplete(ServiceWorkerResponse response) {
                s.release();
            }
        };
        // Listeners are registered before the workers start, so an early completion still releases
        // the semaphore.
        docsResponse.registerProgressListener(listener);
        folderResponse.registerProgressListener(listener);
        
        docsWorker.start(mContext, false);
        folderWorker.start(mContext, false);
        
        try {
            s.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            setStatus(100007);
            return list;
        }
        
        int ds = docsResponse.getLastStatus();
        int fs = folderResponse.getLastStatus();
        // Both requests must succeed; partial results are never returned.
        if (docsResponse.getLastStatus() == 0 && folderResponse.getLastStatus() == 0) {
            int size = 0;
            List<DocumentInfo> docs = docsResponse.getDocuments();
            List<FolderInfo> folders = folderResponse.getFolders();
            
            size += docs == null ? 0 : docs.size();
            size += folders == null ? 0 : folders.size();
            list = new ArrayList<EntityInfo>(size);
            
            if (folders != null) {
                // The response's own lists are sorted in place. String.compareTo is
                // case-sensitive, so "Zeta" sorts before "alpha".
                Collections.sort(folders, new Comparator<FolderInfo>() {
                    
                    @Override
                    public int compare(FolderInfo lhs, FolderInfo rhs) {
                        return lhs.getName().compareTo(rhs.getName());
                    }
                });
                list.addAll(folders);
            }
            
            if (docs != null) {
                Collections.sort(docs, new Comparator<DocumentInfo>() {
                    
                    @Override
                    public int compare(DocumentInfo lhs, DocumentInfo rhs) {
                        return lhs.getName().compareTo(rhs.getName());
                    }
                });
                list.addAll(docs);
            }
            
        } else {
            // The documents status is reported first, and the folder status only when documents
            // succeeded: ds=0, fs=5 gives 5, while ds=3, fs=5 gives 3.
            if (ds == 0) {
                ds = fs;
            }
            setStatus(ds);
        }
        
        // On success the list may be empty, which is distinct from the null returned on failure.
        return list;
    }
}
