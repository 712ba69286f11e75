/*
 * Tracks byte progress for one document job or slice. addCompleted raises the running count and
 * recomputes percent progress, and adds the same amount to a pending increment. A listener drains
 * that increment with getCompletedIncrement and forwards it to a parent response.
 */
package com.belvivik.ws.proxy.worker;

import com.belvivik.ws.proxy.transaction.ServiceWorkerResponse;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DocumentWorkerResponse extends ServiceWorkerResponse {
	
	protected final Object completedCountLock = new Object();
	private final Object incrementLock = new Object();
	
	/**
	 * Inclusive byte range of a download slice; the defaults describe an empty range.
	 */
	public long startOffset = 0;
	public long endOffset = -1;
	
	/**
	 * Holds the listeners still running for this response; each one removes itself when it
	 * completes.
	 */
	public Set<ServiceWorkerResponse.WorkerResponseListener> subordinates = Collections.synchronizedSet(new HashSet<ServiceWorkerResponse.WorkerResponseListener>());
	
	public long total;
		
	protected Long completedCount = 0L;
	private long completedIncrement = 0;
	
	protected DocumentWorkerRequest request;
	
	public DocumentWorkerResponse(DocumentWorkerRequest request){
		this.request = request;
	}
	
	public Long getCompletedCount(){
		synchronized (completedCountLock) {
			return completedCount;
		}		
	}
	
	/**
	 * Read-and-reset, so each call returns only the bytes added since the previous call.
	 */
	public long getCompletedIncrement(){
		synchronized (incrementLock) {
			long temp = completedIncrement;
			completedIncrement = 0;
			return temp;
		}
	}
	
	protected void addIncrement(long increment){
		synchronized (incrementLock) {
			completedIncrement += increment;
		}		
	}
	
	/**
	 * Progress uses integer division, e.g. 500,050 of 1,000,100 gives 49; progress is not updated
	 * while total is 0. The lock order is completedCountLock, then incrementLock.
	 */
	public long addCompleted(long count) {
		synchronized(completedCountLock){
			addIncrement((long)count);
			completedCount += (long)count;
			if(total > 0) {
				setProgress(100L * completedCount / total);
			}
		}
		return completedCount;
	}
}
