/*
 * Runs document upload and download jobs by splitting them across parallel sub-workers and merging
 * their results into one response. work() picks the job from the request type. uploadItem creates
 * a symmetric document certificate, then starts slice workers and one license-upload worker, and
 * waits on a semaphore until each has reported. uploadLicenses locks that certificate into a
 * license for each certificate found for users with access to the document, and uploads the
 * licenses in one batch. downloadItem splits the item into byte ranges across at most five slice
 * workers. WorkerResponseHandler listeners carry sub-worker progress and status into the parent
 * response.
 */
package com.belvivik.ws.proxy.worker;

import android.content.Context;
import android.text.TextUtils;

import com.belvivik.data.Document;
import com.belvivik.security.AccessRights;
import com.belvivik.security.Certificate;
import com.belvivik.security.CryptoEngine;
import com.belvivik.security.License;
import com.belvivik.security.LicenseCommand;
import com.belvivik.security.SecurityAction;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.MathUtil;
import com.belvivik.util.StatusCode;
import com.belvivik.util.TransactionCache;
import com.belvivik.ws.client.vault.RightsClient;
import com.belvivik.ws.data.DocumentInfo;
import com.belvivik.ws.data.DocumentItemInfo;
import com.belvivik.ws.data.UserInfo;
import com.belvivik.ws.proxy.CacheKeys;
import com.belvivik.ws.proxy.CertificateServiceProxy;
import com.belvivik.ws.proxy.LicenseServiceProxy;
import com.belvivik.ws.proxy.ServiceProxyManager;
import com.belvivik.ws.proxy.UserServiceProxy;
import com.belvivik.ws.proxy.transaction.ServiceWorker;
import com.belvivik.ws.proxy.transaction.ServiceWorkerRequest;
import com.belvivik.ws.proxy.transaction.ServiceWorkerResponse;
import com.belvivik.ws.proxy.util.DocumentUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentWorker extends ServiceWorker {

	private final static Logger logger = LoggerFactory.getLogger(DocumentWorker.class.getSimpleName());

	private int index = 0;
	
	public DocumentWorker(Context context) {
		super(context);
	}
	
	public DocumentWorker(Context context, int idx, DocumentWorkerRequest req, DocumentWorkerResponse resp) {
		super(context, req, resp);
		index = idx;
	}
	
	public DocumentWorker(Context context, DocumentWorkerRequest req, DocumentWorkerResponse resp) {
		super(context, req, resp);
	}
	
	@Override
	public void work() {
		DocumentWorkerResponse resp = (DocumentWorkerResponse) response;
		try {
			switch (request.type) {			
			case UPLOAD_ITEM:
				uploadItem();
				break;
			case UPLOAD_LICENSES:
				uploadLicenses();
				break;			
			case DOWNLOAD_ITEM:
				downloadItem();
				break;
			default:
				logger.error("Unsupported service worker type : {}", request.type);
				break;
			}
		}
		catch (Exception ex) {
			logger.error("Exception in worker : ", ex);
			resp.setLastStatus(100007);
			resp.setCompleted();
		}
	}

	/**
	 * Closes the request's input stream and only logs failures, so it can be called on every exit
	 * path of an upload.
	 */
	private void closeRequestFile() {
		DocumentWorkerRequest req = (DocumentWorkerRequest) request;
		try {
			if (req.reader != null)
				req.reader.close();
		} catch (Exception e) {
			logger.error("Error while closing thread safe stream : {}", req.documentInfo.getName());
		}
	}
	
	private void uploadItem() {
		logger.debug("Upload item worker started");
		Certificate docCert = null;
		DocumentWorkerRequest req = (DocumentWorkerRequest) request;
		DocumentWorkerResponse resp = (DocumentWorkerResponse) response;

		// All three inputs are required; when one is missing, the stream is still closed before
		// the response completes.
		if (req.documentInfo == null || req.reader == null || req.documentItemInfo == null) {
			logger.warn("NULL doc, item or data stream.");
			resp.setLastStatus(100002);
			closeRequestFile();
			resp.setCompleted();
		}
		else {
				DocumentInfo di = req.documentInfo;
				DocumentItemInfo dii = req.documentItemInfo;
				
				// Generate symmetric document certificate
				CryptoEngine ce = CryptoEngine.getInstance();
				// Certificate id is owner name followed by document path
				String certId = di.getOwner() + di.getPath();
				try {
					// The certificate is stored on the request before any clone is made, so the
					// license request and the slice requests created later carry the same
					// certificate.
					docCert = ce.createSymmetricCert(certId, new java.util.Date());
					req.docCert = docCert;
				} catch (CryptoEngine.CryptoEngineException e) {
					e.printStackTrace();
					logger.error("Error in crypto engine while creating symmetric encryption key");
					resp.setLastStatus(100007);
					closeRequestFile();
					resp.setCompleted();
					return;
				}
								
				// Now set out to upload data.				
				int numWorkers = 0;
				
				ServiceProxyManager pm = ServiceProxyManager.getInstance(getContext());
				// Checked once before any worker is created; a cancelled request completes with
				// 100014 and closes the stream.
				if(pm.isCancelled(req.requestId)) {
				 	resp.setLastStatus(100014);
				 	closeRequestFile();
					resp.setCompleted();
					return;
				}
				
				long size = req.reader.length();
				// Slices of 512 KiB
				int numSlices = (int)Math.ceil((double)size / 524288.0);
				
				// A single-slice item is uploaded inline below, so no parallel slice workers
				// start; otherwise at most five run, e.g. 3,000,000 bytes gives
				// ceil(3000000/524288)=6 slices and 5 workers.
				if (numSlices == 1) {
					numWorkers = 0;
				}
				else
					numWorkers = Math.min(5, numSlices);
				
				// The extra 100 units are the license worker's share, since its listener adds
				// exactly 100 when it completes; progress reaches 100% only after all bytes and
				// the licenses are done, e.g. a 1,000,000-byte file has total 1,000,100.
				resp.total = 100 + size;
				
				List<Future<?>> futures = new ArrayList<Future<?>>();
				
				List<ServiceWorker> workers = new LinkedList<ServiceWorker>();
						
				final Semaphore waiter;
				
				// Negative permits: acquire succeeds only after the workers have released enough permits
				int sem = numSlices == 1 ? 0 : numWorkers * -1;
				// With numWorkers slice workers plus the license worker, numWorkers+1 releases
				// bring the permits from -numWorkers up to 1; e.g. 3 slice workers start at -3 and
				// the fourth release unblocks acquire. In the single-slice case the permits start
				// at 0, and the license worker's one release is enough.
				waiter = new Semaphore(sem, true);
				
				DocumentWorkerRequest licReq = new DocumentWorkerRequest();
				
				licReq.type = ServiceWorkerRequest.RequestType.UPLOAD_LICENSES;
				
				licReq.docCert = req.docCert;
												
				DocumentWorkerResponse licResp = new DocumentWorkerResponse(licReq);
				
				// Adds the license share before the base handler runs, so that handler's
				// completion check sees progress that includes the 100 units; the semaphore is
				// released last.
				licResp.registerProgressListener(new WorkerResponseHandler(resp) {
					@Override
					public void onComplete(ServiceWorkerResponse slresp) {
						logger.info("License worker complete with status : {}", slresp.getLastStatus());
						parent.addCompleted(100);
						super.onComplete(slresp);
						waiter.release();
					}
				});
				
				DocumentWorker licenseUploadWorker = new DocumentWorker(context, licReq, licResp);
				
				workers.add(licenseUploadWorker);
				
				if (numSlices == 1) {
					// This slice is started with true and its status is read immediately, before
					// the license worker starts; its item id and revision go into
					// documentItemInfo, whose id uploadLicenses requires to be non-empty.
					DocumentWorkerRequest sliceReq = req.clone();
					sliceReq.type = ServiceWorkerRequest.RequestType.UPLOAD_SLICES;	
					SliceWorkerResponse sliceResp = new SliceWorkerResponse(1, sliceReq);
					sliceResp.total = resp.total;
					SliceWorker sliceWorker = new SliceWorker(getContext(), 1, sliceReq, sliceResp);
					sliceWorker.start(context, true);
					if (sliceResp.getLastStatus() != 0) {
						logger.warn("First slice upload failed with status {}", StatusCode.toString(sliceResp.getLastStatus()));
						resp.setLastStatus(sliceResp.getLastStatus());
						closeRequestFile();
						resp.setCompleted();
						return;
					}
					else {
						resp.addCompleted(sliceResp.getCompletedCount());
						dii.setId(sliceResp.getDocumentItemId());
						dii.setVersion(sliceResp.getRevision());
					}
				}

				// Assigned after the single-slice path, so the license worker gets the same
				// documentInfo and documentItemInfo objects, including any id and version just
				// set.
				licReq.documentInfo = req.documentInfo;
				licReq.documentItemInfo = req.documentItemInfo;
								
				logger.info("Starting {} slice workers with {} bytes.", numWorkers, dii.getSize());
				
				for(int i = 0; i < numWorkers; i++) {
					
					// Create this worker.
					DocumentWorkerRequest sliceReq = req.clone();
					sliceReq.type = ServiceWorkerRequest.RequestType.UPLOAD_SLICES;	
					SliceWorkerResponse sliceResp = new SliceWorkerResponse(i + 1, req);
			
					sliceResp.total = resp.total;
					
					SliceWorker sw = new SliceWorker(context, i+1, sliceReq, sliceResp);
					
					
					// A failed slice cancels every started future, including the license worker,
					// and releases fsize-1 permits plus the final release. That is fsize in all,
					// which equals numWorkers+1, so acquire unblocks even if cancelled workers
					// never report; e.g. 3 slice workers give 4 futures and 4 releases.
					sliceResp.registerProgressListener(new WorkerResponseHandler(resp) {
						@Override
						public void onComplete(ServiceWorkerResponse slresp) {
							SliceWorkerResponse sliceResp = (SliceWorkerResponse) slresp;
							logger.debug("Slice worker {} response : onComplete", sliceResp.getIndex());
							super.onComplete(slresp);
							if (sliceResp.getLastStatus() != 0) {
								synchronized (futures) {
									for (Future<?> w : futures) {
										logger.debug("Aborting worker : {} | Aborted by {}", w.toString(), sliceResp.getIndex());
										w.cancel(true);
									}
									int fsize = futures.size();
									if (fsize > 0)
										waiter.release(fsize-1);
								}
							}
							waiter.release();
						}
					});
					
					logger.debug(">>> Upload item worker: started slice worker {}.", i);
					
					workers.add(sw);
				}				
				
				// Starting workers while holding the futures lock means a slice that fails at once
				// waits in its handler until every future is in the list, so the cancel loop sees
				// all of them.
				synchronized (futures) {
					for (ServiceWorker sw : workers) {
						futures.add(sw.start(getContext(), false));
					}
				}
				
				logger.debug("All Workers started.. Upto you now..");
				
				try {
					// Blocks until the permit count reaches 1; the handlers complete resp, and the
					// stream is closed on every outcome.
					waiter.acquire();
				} catch (InterruptedException e) {
					e.printStackTrace();
					getResponse().setLastStatus(100014);
					getResponse().setCompleted();
				} finally {		
					closeRequestFile();
				}
			}
	}
	
	/**
	 * Forwards one sub-worker's progress and status into a shared parent response; each instance
	 * registers itself in parent.subordinates, so the parent can tell when its last sub-worker has
	 * finished.
	 */
	class WorkerResponseHandler implements ServiceWorkerResponse.WorkerResponseListener { 
		DocumentWorkerResponse parent = null;
		
		public WorkerResponseHandler(DocumentWorkerResponse parent) {
			if(parent == null)
				throw new IllegalArgumentException("Parent response must not be null");
			
			this.parent = parent;
			parent.subordinates.add(this);
		}
		
		@Override
		public void onProgressChanged(ServiceWorkerResponse slresp) {
			// getCompletedIncrement reads and resets the sub-response's pending bytes, so each
			// event adds only the bytes that are new since the last event.
			DocumentWorkerResponse sliceResp = (DocumentWorkerResponse)slresp;
			int status = sliceResp.getLastStatus();
			synchronized(parent) {
				parent.addCompleted(sliceResp.getCompletedIncrement());
			}
			
			// The first non-zero status is kept; later failures never overwrite it.
			if(status != 0 && parent.getLastStatus() == 0)
				parent.setLastStatus(status);
			
			logger.info("Progress: {}% after completed {}/{} bytes with status {}", 
					parent.getProgress(), sliceResp.getCompletedIncrement(), sliceResp.total, status);
		}

		@Override
		public void onComplete(ServiceWorkerResponse slresp) {
			synchronized(parent){
				parent.subordinates.remove(this);
				DocumentWorkerResponse sliceResp = (DocumentWorkerResponse)slresp;
				if(slresp instanceof SliceWorkerResponse){
					logger.debug("Slice worker {} completed.", ((SliceWorkerResponse)sliceResp).getIndex());
				}
				
				int status = sliceResp.getLastStatus();
				if(parent.getLastStatus() == 0)
					parent.setLastStatus(status);
				
				logger.warn("Worker finished with status {}", status);
				logger.warn("Other workers left {}", parent.subordinates.size());
				
				// The parent completes on the first failure, when progress reaches 100%, or when
				// no handler is left after this one removes itself.
				if(parent.getProgress() >= 100.0 || status != 0 || parent.subordinates.size() == 0){
					if(status != 0)
						logger.warn("Progress < 100, but one worker failed with status : {}", slresp.getLastStatus());
					logger.info("Passing onComplete to parent");
					parent.setCompleted();
				}
			}
		}
	}
	
	/**
	 * Expects the document id, the item id and docCert to be set, as uploadItem does on licReq.
	 */
	private void uploadLicenses() {
		DocumentWorkerRequest req = (DocumentWorkerRequest) request;
		DocumentWorkerResponse resp = (DocumentWorkerResponse) response;

		CertificateServiceProxy certProxy;
		LicenseServiceProxy licProxy;
		UserServiceProxy userProxy;		
		
		if ((req.documentInfo == null) || (TextUtils.isEmpty(req.documentInfo.getId())) || 
				(req.documentItemInfo == null) || (req.docCert == null) || 
				(TextUtils.isEmpty(req.documentItemInfo.getId()))) {
			logger.warn("DoUploadLicenses: NULL doc/item id or doc cert.");
			resp.setLastStatus(100002);
			resp.setCompleted();
			return;
		}
		else {
				certProxy = proxyManager.getCertificateServiceProxy();
				licProxy = proxyManager.getLicenseServiceProxy();
				userProxy = proxyManager.getUserServiceProxy();
				RightsClient rightsClient = new RightsClient(proxyManager);
				
				// The caller's own certificate is required, because every license below is locked
				// with it.
				if(proxyManager.getCredential().getUserCertificate() == null){
					logger.warn("Unable to locate user certificate.");
					response.setLastStatus(100013);
					resp.setCompleted();
					return;
				}
				
				String currentUser = proxyManager.getCredential().userName;
				Set<String> userList = new HashSet<String>();
				
				// Go get users and circles with any access to doc.
				
				Map<String, AccessRights> userAccess = new HashMap<String, AccessRights>();
				Map<String, AccessRights> circleAccess = new HashMap<String, AccessRights>();
				
				// Builds the recipient set from users with direct rights, members of every circle
				// with rights, the owner and the current user; the Set drops duplicates, so an
				// owner who is also in a circle appears once. If listing the targets or any
				// circle's users fails, the job ends with that proxy's status.
				if (rightsClient.listTargets("DOCUMENT", req.documentInfo.getId(), userAccess, circleAccess)) {
					for (String u : userAccess.keySet())
						userList.add(u);
					
					for (String id : circleAccess.keySet()) {
						List<UserInfo> uinfo =userProxy.getUsersInCircle(id, true);
						if (uinfo != null) {
							for (UserInfo  info : uinfo) {
								userList.add(info.getUsername());
							}
						}
						else {
							logger.warn("Failed to list users in circle {}", id);
							response.setLastStatus(userProxy.getLastStatus());
							resp.setCompleted();
							return;
						}
					}
					userList.add(req.documentInfo.getOwner());
					userList.add(currentUser);
					logger.debug("Users who have access tot {}{}: {}", req.documentInfo.getOwner(), req.documentInfo.getPath(), 
							JsonUtil.toJsonString(userList));
				}
				else {
					logger.warn("Failed to list targets for document {}", req.documentInfo.getId());
					response.setLastStatus((rightsClient.getLastStatus()));
					resp.setCompleted();
					return;
				}
				
				CryptoEngine ce = CryptoEngine.getInstance();
								
				// The document certificate is serialized once and passed to the lock command for
				// every recipient.
				byte[] certData = JsonUtil.toJson(req.docCert);

				// Now we have deduped list of users who should have the license.
				// Go list their certificates.
								
				List<Certificate> certificates = certProxy.queryCertificatesForUsers(new ArrayList<String>(userList), true);
				
				// For each in cert, generate a new license.
				List<License> licenses = new LinkedList<License>();
				
				LicenseCommand licCmd = new LicenseCommand(SecurityAction.LOCK);
				
				// Interruption is checked once per recipient, so cancelling this worker's future
				// in uploadItem stops the loop with status 100014.
				for (Certificate c : certificates) {
					if (Thread.currentThread().isInterrupted()) {
						resp.setLastStatus(100014);
						resp.setCompleted();
						return;
					}
					
					logger.info("DocId : {}", req.documentInfo.getId());
					logger.info("Public cert : {}", JsonUtil.toJsonString(c));
					logger.info("Usercert cert : {}", JsonUtil.toJsonString(proxyManager.getCredential().getUserCertificate()));
					licCmd.prepareToLock(License.LicenseType.DOCUMENT, req.documentItemInfo.getId(), c, proxyManager.getCredential().getUserCertificate(), 
							proxyManager.getCredential().passphrase, null, null, AccessRights.full(), certData);
					try {
						// A null license or a crypto failure for any one recipient fails the whole
						// job before anything is uploaded.
						License lic = (License) ce.doCrypto(licCmd);
						if (lic == null) {
							logger.error("Unable to create license for recipient : {}", c.getUserId());
							resp.setLastStatus(100007);
							resp.setCompleted();
							return;
						}
						licenses.add(lic);
						
						logger.debug("Comparing user cert id {} with rm cert id {}.", proxyManager.getCredential().getUserCertificate().getId(), c.getId());
						// For user:
						if (c.getId().equals(proxyManager.getCredential().getUserCertificate().getId())) {
							logger.debug("User license for cert {} found.", proxyManager.getCredential().getUserCertificate().getId());
							Document doc = DocumentUtil.getDocument(req.documentInfo, req.documentItemInfo);
							TransactionCache.putSmallStuffInCache(context, proxyManager.getCredential().userName, CacheKeys.getLicenseKey(doc, c.getId()), JsonUtil.toJsonString(lic));
						}

					} catch (CryptoEngine.CryptoEngineException e) {
						logger.error("Unable to create license for recipient : {}", c.getUserId());
						e.printStackTrace();
						resp.setLastStatus(100007);
						resp.setCompleted();
						return;

					}
				}
								
				// Upload all licenses in one batch.
				
				List<Integer> statuses = licProxy.batchUpload(licenses);
				
				// A null list means the batch call itself failed; otherwise each status is checked
				// in turn.
				if (statuses == null) {
					resp.setLastStatus(licProxy.getLastStatus());
					resp.setCompleted();
					return;
				}
				else {
					for (Integer stat : statuses) {
						// Codes the code logs as an inactive certificate, and the code logged as
						// an existing license, are skipped; any other non-zero status ends the job
						// with that status.
						if (stat == 4018 || stat == 4021 || 
								stat == 4032 || stat == 4019) {
							logger.warn("Certificate {} is not active. Ignored.");
						}
						else if (stat == 4036) {
							logger.warn("License exists. Ignored.");
						}
						else if (stat != 0) {
							logger.error("Failed to upload license: status = {}", StatusCode.toString(stat));
							resp.setLastStatus(stat);
							resp.setCompleted();
							return;					
						}
					}
				}
				resp.setLastStatus(0);
				resp.setCompleted();
		}
	}

	private void downloadItem() {
		DocumentWorkerRequest req = (DocumentWorkerRequest)request;
		DocumentWorkerResponse resp = (DocumentWorkerResponse)getResponse();
		// Unlike upload, a download needs no reader.
		if(req.documentInfo == null || req.documentItemInfo == null){
			logger.warn("DoDownloadItem: Invalid metada, item or data stream.");
			getResponse().setLastStatus(100002);
			getResponse().setCompleted();
			return;
		}
		
		logger.debug("Document update: {}", JsonUtil.toJsonString(req.documentInfo));
		logger.debug("Item metadata updated: {}", JsonUtil.toJsonString(req.documentItemInfo));
		
		// The whole item size is the progress total that every slice worker's listener adds to.
		resp.total = req.documentItemInfo.getSize();
		
		ServiceProxyManager pm = ServiceProxyManager.getInstance(context);
		if(pm.isCancelled(req.requestId)){
			resp.setLastStatus(100014);
			resp.setCompleted();
			return;
		}
		
		// Decide the number of slices (512 KiB each) and corresponding workers
		int num_slices = (int) MathUtil.divideCeil(resp.total, 524288L);
		logger.debug("Number of slices: {}", num_slices);
		
		// The worker count is recomputed so that every worker gets at least one slice; e.g.
		// 3,000,000 bytes gives 6 slices, min(5,6)=5, 2 slices per worker, then ceil(6/2)=3
		// workers of 1,048,576 bytes each.
		int numWorkers = Math.min(5, num_slices);
		int slicesPerWorker = (int)MathUtil.divideCeil(num_slices, numWorkers);
		numWorkers = (int)MathUtil.divideCeil(num_slices, slicesPerWorker);
		long bytesPerWorker = slicesPerWorker * 524288L;
		
		logger.info("num_slices={}, num_workers={}, slices_per_worker={}, bytes_per_worker={}", 
				num_slices, numWorkers, slicesPerWorker, bytesPerWorker);
		
		// Negative permits: acquire succeeds only after every worker has released
		final Semaphore waiter = new Semaphore((numWorkers - 1) * -1);
		
		List<ServiceWorker> workers = new LinkedList<ServiceWorker>();
		
		for(int i = 0; i < numWorkers; i++) {
			DocumentWorkerRequest sliceReq = req.clone();
			sliceReq.type = ServiceWorkerRequest.RequestType.DOWNLOAD_SLICES;	
			
			SliceWorkerResponse sliceResp = new SliceWorkerResponse(i, sliceReq);
			// Ranges are inclusive; in that example worker 2 gets 2,097,152 to 3,145,727, clamped
			// to 2,999,999, so its total is 902,848. The semaphore then starts at -2, and the
			// third release unblocks acquire.
			sliceResp.startOffset = i * bytesPerWorker;
			sliceResp.endOffset = sliceResp.startOffset + bytesPerWorker - 1;

			if (sliceResp.endOffset > resp.total - 1) {
				sliceResp.endOffset = resp.total - 1;
			}

			sliceResp.total = sliceResp.endOffset - sliceResp.startOffset + 1;
			
			logger.info("Slice number {} is given {} bytes from {} to {}",i, sliceResp.total, sliceResp.startOffset, sliceResp.endOffset);
			// A range that starts past its end is skipped: no listener is registered and no worker
			// is created for it.
			if(sliceResp.startOffset > sliceResp.endOffset){
				logger.warn("Offset is calculated wrongly for worker {}", i);
				continue;
			}
			
			// Each listener releases once, after the base handler, which may complete resp.
			sliceResp.registerProgressListener(new WorkerResponseHandler(resp){
				@Override
				public void onComplete(ServiceWorkerResponse slresp) {
					super.onComplete(slresp);
					waiter.release();
				}
			});
			
			workers.add(new SliceWorker(context, i, sliceReq, sliceResp));
		}
		
		for (ServiceWorker worker : workers) {
			worker.start(getContext(), false);
		}
		
		try {
			waiter.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			getResponse().setLastStatus(100014);
			getResponse().setCompleted();
		}
	}
	
	/**
	 * Adds a slice index and, for uploads, the item id and revision that uploadItem reads back
	 * after a single-slice upload.
	 */
	public static class SliceWorkerResponse extends DocumentWorkerResponse {
		private int index = 0;
		
		private String documentItemId;
		
		private Integer revision;

		public SliceWorkerResponse(int index, DocumentWorkerRequest req) {
			super(req);
			this.index = index;
		}
		
		public int getIndex(){
			return index;
		}

		public String getDocumentItemId() {
			return documentItemId;
		}

		public void setDocumentItemId(String documentItemId) {
			this.documentItemId = documentItemId;
		}

		public Integer getRevision() {
			return revision;
		}

		public void setRevision(Integer revision) {
			this.revision = revision;
		}
	}
}
