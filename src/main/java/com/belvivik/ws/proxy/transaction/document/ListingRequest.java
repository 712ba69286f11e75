/*
 * Request carrying the id of the folder whose documents or subfolders ListingWorker pages through.
 */
package com.belvivik.ws.proxy.transaction.document;

import com.belvivik.ws.proxy.transaction.ServiceWorkerRequest;

public class ListingRequest extends ServiceWorkerRequest {
	
	public String folderId;

}
