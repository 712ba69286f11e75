/*
 * Creates signed reviews of document items, and counts, lists and deletes them through the vault
 * review service. create builds a plain text message from the item id, status, optional review and
 * current user name. It signs that message with CryptoEngine and sends the signature as a hex
 * string along with the review. Null checks and query paging follow the same pattern as the other
 * vault clients, except that nothing is logged here. Failures come back as null or false with the
 * status field set.
 */
package com.belvivik.ws.client.vault;

import com.belvivik.security.Certificate;
import com.belvivik.security.CryptoEngine;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.client.common.AuthenticatedServiceClient;
import com.belvivik.ws.criteria.DocumentReviewCriteria;
import com.belvivik.ws.criteria.Queriable;
import com.belvivik.ws.data.DocumentReviewInfo;
import com.belvivik.ws.parameter.vault.DocumentReviewServiceRequest;
import com.belvivik.ws.parameter.vault.DocumentReviewServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

import java.util.List;

public class DocumentReviewClient extends AuthenticatedServiceClient implements Queriable<DocumentReviewInfo, DocumentReviewCriteria> {

	public DocumentReviewClient(ServiceProxyManager proxyManager) {
		super(proxyManager);
	}

	public DocumentReviewInfo create(String itemId, String status, String review, Certificate cert) {
		DocumentReviewInfo info = null;
		if (StringUtil.isNullOrEmpty(itemId) || status == null || cert == null) {
			this.status = 100002;
		} else {
			StringBuilder builder = new StringBuilder();
			// Parts are joined with no separator, in this order. For example, item "i1", status
			// "OK", no review and user "u" give the message "i1OKu".
			builder.append(itemId).append(status);
			if (review != null) {
				builder.append(review);
			}
			builder.append(getUserCredential().getUserName());
			String msg = builder.toString();

			// we compute the signature using user credential, not cert's passphrase, which may not be the same thing
			String tmpPass = cert.getPassphrase();
			// The cert object belongs to the caller, so its own passphrase is saved first and put
			// back right after signing, before the request is built.
			cert.setPassphrase(getUserCredential().getPassphrase());
			byte[] signature = CryptoEngine.computeTextSignature(msg, cert);
			cert.setPassphrase(tmpPass);

			// A null signature means no request is sent and null is returned, with status left
			// unchanged.
			if (signature != null) {
				DocumentReviewServiceRequest.Create request = new DocumentReviewServiceRequest.Create();
				request.setItemId(itemId);
				request.setStatus(status);
				request.setReview(review);
				request.setReviewSignature(StringUtil.getHexString(signature));
				DocumentReviewServiceResult.Create response = getResult(request, DocumentReviewServiceResult.Create.class);
				if (response != null) {
					info = response.info;
				}
			}
		}
		return info;
	}

	@Override
	public Long getCount(DocumentReviewCriteria criteria) {
		Long count = null;
		if (criteria == null) {
			status = 100002;
		} else {
			Integer offset = criteria.getOffset();
			Integer limit = criteria.getLimit();
			// Paging is zeroed for the count and restored afterwards, so the caller's criteria is
			// changed during the call.
			criteria.setOffset(0);
			criteria.setLimit(0);
			DocumentReviewServiceRequest.Query request = new DocumentReviewServiceRequest.Query();
			request.setCriteria(criteria);
			DocumentReviewServiceResult.Query response = getResult(request, DocumentReviewServiceResult.Query.class);
			criteria.setOffset(offset);
			criteria.setLimit(limit);
			if (response != null) {
				count = response.total;
			}
		}
		return count;
	}

	@Override
	public List<DocumentReviewInfo> list(DocumentReviewCriteria criteria) {
		List<DocumentReviewInfo> list = null;
		if (criteria == null) {
			status = 100002;
		} else {
			DocumentReviewServiceRequest.Query request = new DocumentReviewServiceRequest.Query();
			request.setCriteria(criteria);
			DocumentReviewServiceResult.Query response = getResult(request, DocumentReviewServiceResult.Query.class);
			if (response != null && response.list != null) {
				response.merge();
				list = response.list;
			}
		}
		return list;
	}

	public boolean delete(String reviewId) {
		boolean deleted = false;
		if (StringUtil.isNullOrEmpty(reviewId)) {
			status = 100002;
		} else {
			DocumentReviewServiceRequest.Delete request = new DocumentReviewServiceRequest.Delete();
			request.setReviewId(reviewId);
			DocumentReviewServiceResult.Delete response = getResult(request, DocumentReviewServiceResult.Delete.class);
			// Deleted only when a result arrives with status 0.
			if (response != null && response.status == 0) {
				deleted = true;
			}
		}
		return deleted;
	}
}
