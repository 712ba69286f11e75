/*
 * Forwards creating, counting, listing and deleting document reviews to a DocumentReviewClient.
 * The client is built once in each constructor and registered as the last client, so status
 * lookups through the base class refer to it.
 */
package com.belvivik.ws.proxy;

import android.content.Context;

import com.belvivik.security.Certificate;
import com.belvivik.ws.client.vault.DocumentReviewClient;
import com.belvivik.ws.criteria.DocumentReviewCriteria;
import com.belvivik.ws.data.DocumentReviewInfo;

import java.util.List;

public class DocumentReviewServiceProxy extends ServiceProxy {

	/**
	 * Created in both constructors from getManager(), so every method here uses the same client
	 * instance.
	 */
	private DocumentReviewClient client;
	
	public DocumentReviewServiceProxy(ServiceProxyManager manager) {
		super(manager);
		client = new DocumentReviewClient(getManager());
		setLastClient(client);
	}
	
	

	public DocumentReviewServiceProxy(Context context) {
		super(context);
		client = new DocumentReviewClient(getManager());
		setLastClient(client);
	}
	
	public DocumentReviewInfo create(String itemId, String status, String statement, Certificate recipient){
		return client.create(itemId, status, statement, recipient);
	}

	public Long getCount(DocumentReviewCriteria criteria){
		return client.getCount(criteria);
	}
	
	public List<DocumentReviewInfo> list(DocumentReviewCriteria criteria){
		return client.list(criteria);
	}
	
	public boolean delete(String id){
		return client.delete(id);
	}


}
