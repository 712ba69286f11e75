/*
 * Carries the inputs of a document job: metadata, the data reader, the document certificate and
 * the request id. DocumentWorker clones it for each slice worker and changes the clone's type.
 */
package com.belvivik.ws.proxy.worker;

import com.belvivik.security.Certificate;
import com.belvivik.ws.data.DocumentInfo;
import com.belvivik.ws.data.DocumentItemInfo;
import com.belvivik.ws.proxy.UriReader;
import com.belvivik.ws.proxy.transaction.ServiceWorkerRequest;

public class DocumentWorkerRequest extends ServiceWorkerRequest implements Cloneable {

	public DocumentInfo documentInfo;
	public DocumentItemInfo documentItemInfo;
	public UriReader reader;

	public Certificate docCert;
	public String token;
	public Long requestId;

	/**
	 * Narrows the return type so callers need no cast.
	 */
	@Override
	protected DocumentWorkerRequest clone() {
		return (DocumentWorkerRequest)super.clone();
	}
}
