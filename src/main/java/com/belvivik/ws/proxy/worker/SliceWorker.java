/*
 * Uploads or downloads one document's data in slices of up to 524288 bytes, as one of possibly
 * several workers that share a single request. work() picks the direction from the request type,
 * runs it, then hands control to the base ServiceWorker. Downloads walk the fixed byte range held
 * in the response and serve each slice from the transaction cache when present, otherwise from the
 * server. Uploads pull the next chunk from the reader shared with other workers, encrypt it, skip
 * it if an identical encrypted slice is already cached, and send it. Progress and status go into
 * the shared SliceWorkerResponse.
 */
package com.belvivik.ws.proxy.worker;

import android.content.Context;
import android.text.TextUtils;

import com.belvivik.data.DataObject;
import com.belvivik.data.Document;
import com.belvivik.security.CryptoEngine;
import com.belvivik.security.EncryptionCommand;
import com.belvivik.util.FileUtil;
import com.belvivik.util.StatusCode;
import com.belvivik.util.TransactionCache;
import com.belvivik.ws.client.vault.DocumentItemClient;
import com.belvivik.ws.data.DocumentInfo;
import com.belvivik.ws.data.DocumentItemInfo;
import com.belvivik.ws.parameter.vault.DocumentItemServiceResult;
import com.belvivik.ws.proxy.CacheKeys;
import com.belvivik.ws.proxy.DocumentItemServiceProxy;
import com.belvivik.ws.proxy.transaction.ServiceWorker;
import com.belvivik.ws.proxy.transaction.ServiceWorkerResponse;
import com.belvivik.ws.proxy.util.DocumentUtil;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SliceWorker extends ServiceWorker
{
	private static final Logger logger = LoggerFactory.getLogger(SliceWorker.class);
	/**
	 * Worker number, used in progress log lines and to build the response; stays 0 with the
	 * context-only constructor.
	 */
	private int index = 0;
	

	public SliceWorker(Context context)
	{
		super(context);
	}
	
	
	/**
	 * Uses the given response if it is already a SliceWorkerResponse. Otherwise it builds a new
	 * one from index and request. This happens under responseLock so the swap cannot interleave
	 * with other code that holds the lock.
	 */
	public SliceWorker(Context context, int index, DocumentWorkerRequest request, DocumentWorker.SliceWorkerResponse response)
	{
		super(context, request, response);
		this.index = index;
		synchronized (responseLock) {
			ServiceWorkerResponse resp = getResponse();
			if (resp == null || (resp instanceof DocumentWorker.SliceWorkerResponse ) == false) {
				this.response = new DocumentWorker.SliceWorkerResponse(index, request);
			}
		}
	}
	
	
	@Override
	public void work()
	{
		// Only UPLOAD_SLICES and DOWNLOAD_SLICES do any work here. Any other type is only logged,
		// and super.work() still runs.
		switch (request.type) {
			case UPLOAD_SLICES :
				doUploadSlices();
				break;
			case DOWNLOAD_SLICES :
				doDownloadSlices();
				break;
			default :
				logger.error("Unsupported request type by document slice worker: {}", request.type);
		}
		super.work();
	}

	
	/**
	 * Fetches the inclusive range startOffset..endOffset taken from the response. The range is
	 * split into slices, and bytes taken from the cache count toward progress the same way as
	 * downloaded bytes.
	 */
	protected void doDownloadSlices()
	{
		DocumentWorkerRequest req = (DocumentWorkerRequest) request;
		DocumentWorker.SliceWorkerResponse resp = (DocumentWorker.SliceWorkerResponse) response;
		
		// On this early return the status is set but setCompleted is not called.
		if (req.documentInfo == null || req.documentItemInfo == null) {
			logger.warn("Invalid request parameters. doc={}, item={}", req.documentInfo, req.documentItemInfo);
			
			response.setLastStatus(100002);
			return;
		}

		byte[] buffer = null;
		Document doc = DocumentUtil.getDocument(req.documentInfo, req.documentItemInfo);
		DocumentItemServiceProxy dic = proxyManager.getDocumentItemServiceProxy();
		long offs = resp.startOffset;
		// The range is inclusive, so the loop runs while offs is at most endOffset. Each pass
		// moves offs to one past the slice just handled.
		while (offs <= resp.endOffset) {
			if (Thread.currentThread().isInterrupted()) 
				break;

			// Stop if the request has been cancelled.
			if (proxyManager.isCancelled(req.requestId)) {
				resp.setLastStatus(100014);
				resp.setCompleted();
				return;
			}
			
			logger.info("Worker : {} at offset : {}, finish line : {}", new Object[]{index, offs, resp.endOffset});
			
			// Slices are at most 524288 bytes, and the last one is clamped to endOffset. For
			// example, with range 0..1000000 the first slice is 0..524287. The second starts at
			// 524288, its end of 1048575 is clamped to 1000000, and its count is 475713.
			long end = offs + 524288L - 1;
			if (end > resp.endOffset) end = resp.endOffset;
			buffer = null;
			try {
				// First, check the cache if the slice is available.
				buffer = TransactionCache.getDocumentSlice(context, proxyManager.getCredential().userName, doc, offs, (int)(end - offs + 1));
			}
			catch (IOException e) {
				logger.warn("Problem encountered while reading cache.");
			}
			// A cache hit adds the cached length to progress and moves to the next slice without
			// contacting the server.
			if (buffer != null) {
				logger.info("Document slice found in cache: {}/{}/{}, offset={}, length={}", new Object[]{doc.getOwner(), doc.getPath(), doc.getVersion(), offs, buffer.length});
				resp.addCompleted(buffer.length);
				offs = end + 1;
				continue;
			}
			// Slice not found in cache, download it from server.
			buffer = dic.downloadItem(req.documentItemInfo.getId(), offs, end - offs + 1);
			// Both a null buffer and a non-zero proxy status end this worker. The proxy's status
			// is copied into the response before completing.
			if (buffer == null || dic.getLastStatus() != 0) {
				resp.setLastStatus(dic.getLastStatus());
				resp.setCompleted();
				logger.warn("Failed to download {}|{} offsets {}-{}: status={}", new Object[]{req.documentInfo.getOwner(), req.documentInfo.getPath(), offs, end, StatusCode.toString(resp.getLastStatus())});
				return;
			}  
			else {
				logger.debug("Downloaded {}|{} offsets {}-{}", new Object[]{req.documentInfo.getOwner(), req.documentInfo.getPath(), offs, end});
			}

			// The cache entry is keyed by the requested count, while progress below adds the
			// actual buffer length.
			int count = (int)(end - offs + 1);
			boolean cacheSuccess = false;
			try {
				// Save the downloaded slice to the cache.
				cacheSuccess = TransactionCache.putDocumentSlice(context, proxyManager.getCredential().userName, doc, offs, count, buffer);
			}
			catch (IOException e) {
				logger.warn("Document Item could not be stored in cache.");
			}
			// A failed cache write is only logged; the downloaded slice still counts toward
			// progress.
			if (cacheSuccess) {
				logger.debug("Document slice saved in cache. {}/{}/{}, offset={}, length={}", new Object[]{doc.getOwner(), doc.getPath(), doc.getVersion(), offs, count});
			}
			
			// Add the number of downloaded bytes to our response object.
			resp.addCompleted(buffer.length);
			offs = end + 1;
		}
		
		// This is reached after the whole range is walked, or after the loop stops on a thread
		// interrupt.
		resp.setLastStatus(0);
		resp.setCompleted();
	}
	
	
	/**
	 * Needs documentInfo, documentItemInfo, reader and docCert. Unlike download, it does not use
	 * the response's offsets; the shared reader's position decides which chunk each pass handles.
	 */
	protected void doUploadSlices()
	{
		DocumentWorkerRequest req = (DocumentWorkerRequest) request;
		
		if (req.documentInfo == null || req.documentItemInfo == null || req.reader == null || req.docCert == null) {
			logger.warn("Invalid input.");
			response.setLastStatus(100002);
			response.setCompleted();
			return;
		}

		DocumentWorker.SliceWorkerResponse resp = (DocumentWorker.SliceWorkerResponse) response;
		final int buffer_size = 524288;
		byte[] buf = new byte[buffer_size];
		long offs = 0;
		// The file length is read once. Each pass compares the reader's position against it to
		// detect the end.
		long fileLen = req.reader.length();
		Document doc = DocumentUtil.getDocument(req.documentInfo, req.documentItemInfo);
		DocumentItemClient itemClient = new DocumentItemClient(proxyManager);
		while (!Thread.currentThread().isInterrupted()) {
			// Stop if the request has been cancelled.
			if (proxyManager.isCancelled(req.requestId)) {
				resp.setLastStatus(100014);
				resp.setCompleted();
				return;
			}
			logger.info("Worker : {} at offset : {}, finish line : {}", new Object[]{index, offs, resp.endOffset});
			int nb = 0;
			try {
				// The reader is shared between slice workers.
				synchronized (req.reader) {
					// The position is captured inside the same lock as the read, so offs is
					// exactly where the bytes in buf start, even with other workers reading
					// concurrently.
					offs = req.reader.position();
					nb = req.reader.read(buf, buffer_size);
				}
			}
			catch (IOException ex) {
				logger.error("Could not read data due to error: ", ex);
				response.setLastStatus(100008);
				break;
			}
			catch (IllegalAccessException ex) {
				logger.error("Could not read data due to error: ", ex);
				response.setLastStatus(100007);
				break;
			}
			// Once the position before reading has reached the file length, nothing remains for
			// this worker and the loop ends.
			if (offs >= fileLen) {
				logger.info("All slices read.");
				break;
			}
			if (nb <= 0) {
				logger.error("Unable to read from document data stream.");
				resp.setLastStatus(100008);
				return;
			}

			byte[] data = buf;
			// A short read is copied into an exact-size array so the encryption never sees stale
			// bytes left in buf from an earlier pass.
			if (nb < buffer_size) {
				data = new byte[nb];
				System.arraycopy(buf, 0, data, 0, nb);
			}
			long startOffs = offs;
			long endOffs = startOffs + nb - 1;
			// Each slice is encrypted on its own with cipher "xts". Its start offset in the file
			// is set on the command, and a clone of the document certificate is passed.
			EncryptionCommand cmd = new EncryptionCommand(true);
			cmd.setCipherName("xts");
			cmd.setOffset(startOffs);
			cmd.setData(data);
			cmd.setCertificate(req.docCert.clone());
			DataObject result = null;
			try {
				result = CryptoEngine.getInstance().doCrypto(cmd);
			}
			catch (CryptoEngine.CryptoEngineException e) {
				logger.error("Error while encrypting data : {}", e.toString());
				resp.setLastStatus(1013);
				break;
			}
			if ( result==null || result.getData() ==  null ){
				logger.error ("Failed to encrypt slice data");
				resp.setLastStatus(1013);
				break;
			}
			// If the encrypted output is longer than the plaintext, endOffs is widened to its
			// length. For example, with nb 100 and 116 output bytes, endOffs becomes startOffs +
			// 115, so the cache check compares 116 bytes.
			if (result.getData().length > nb) {
				endOffs = startOffs + result.getData().length - 1;
			}
			
			try {
				logger.info("Uploading slice {}-{}|{} of file of size {}",
					new Object[] {startOffs, endOffs, nb, req.reader.length()});
			} catch (Exception ex) {}
			
			// Before uploading the slice, check the transaction cache if it has already been uploaded.
			Document docCache = TransactionCache.getCachedItem(context, proxyManager.getCredential().userName, CacheKeys.getDocumentInfoKey(doc), Document.class, 0L);
			boolean sliceCached = false;
			// The slice check only runs when document info for this document is cached. Only a
			// byte-for-byte match of the fresh ciphertext skips the upload, and then the cached
			// document's id and item id are adopted.
			if (docCache != null) {
				try {
					byte[] chkData = TransactionCache.getDocumentSlice(context, proxyManager.getCredential().userName, doc, startOffs, (int)(endOffs - startOffs + 1));
					if (chkData != null && FileUtil.compare(result.getData(), chkData)) {
						sliceCached = true;
						doc.setId(docCache.getId());
						doc.setItemId(docCache.getItemId());
					}
				}
				catch (IOException ex) {
					ex.printStackTrace();
					logger.warn("Error while retrieving slice from cache {}", ex.toString());
				}
			}
			if (!sliceCached){
				DocumentInfo di = req.documentInfo;
				DocumentItemInfo dii = req.documentItemInfo;
				
				// With no token, the encrypted slice goes up as a small document item, and the
				// returned item id and revision are recorded in the response and doc. With a
				// token, it is sent with its start offset.
				if (TextUtils.isEmpty(req.token))
				{
					DocumentItemServiceResult.Upload siu = itemClient.uploadSmallDocumentItem(di.getId(), result.getData(),
								dii.getVersion(), dii.getType(), dii.getExtension(), 
								dii.getCreation(), null, dii.getDescription());
					if (siu == null || itemClient.getLastStatus() != 0) {
						resp.setLastStatus(itemClient.getLastStatus());
						break;
					}
					resp.setDocumentItemId(siu.itemId);
					resp.setRevision(siu.revision);
					doc.setItemId(siu.itemId);
					doc.setVersion(siu.revision);
				} else {
					itemClient.tokenUpload(req.token, 
						result.getData(), startOffs);
					if (itemClient.getLastStatus() != 0) {
						resp.setLastStatus(itemClient.getLastStatus());
						break;
					}			
				}
			}
			// Progress counts plaintext bytes read (nb), not the encrypted length.
			resp.addCompleted(nb);
			logger.debug(">>> For doc {}{}, progress update. Completed {} bytes.", new Object[]{req.documentInfo.getOwner(), req.documentInfo.getPath(), resp.completedCount});
			
			// Save the uploaded slice back to the cache.
			try {
				// The encrypted slice is written to the cache at startOffs whether it was uploaded
				// or found cached. A failure is only logged.
				if (TransactionCache.putDocumentSlice(context, proxyManager.getCredential().userName, doc, startOffs, result.getData().length, result.getData()) == false) {
					logger.warn("Failed to write document slice to cache. {}/{}", doc.getOwner(), doc.getPath());
				}
			}
			catch (IOException ex) {
				logger.warn("Failed to write document slice to cache. {}/{}", doc.getOwner(), doc.getPath());
			}

			resp.setLastStatus(0);
		}
		logger.debug("Slice worker {} got out of the black hole.", index);
	}
}
