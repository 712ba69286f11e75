/*
 * Client for license records on the vault service: it queries license infos and attaches their
 * License objects, uploads licenses singly or in batches, adds hex-encoded signatures and revokes
 * by id. Each method validates its input, sends a LicenseServiceRequest through the inherited
 * getResult and reads the matching result. Failed checks set the inherited status field to 100002,
 * and the int-returning methods fall back to that field when no result arrives.
 */
package com.belvivik.ws.client.vault;

import com.belvivik.security.License;
import com.belvivik.util.ListUtil;
import com.belvivik.util.Predicate;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.client.common.AuthenticatedServiceClient;
import com.belvivik.ws.criteria.LicenseCriteria;
import com.belvivik.ws.criteria.Queriable;
import com.belvivik.ws.data.LicenseInfo;
import com.belvivik.ws.parameter.vault.LicenseServiceRequest;
import com.belvivik.ws.parameter.vault.LicenseServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

import java.util.List;

public class LicenseClient extends AuthenticatedServiceClient implements Queriable<LicenseInfo, LicenseCriteria> {
	
	public LicenseClient(ServiceProxyManager proxyManager) {
		super(proxyManager);
	}

	/**
	 * Zeroes offset and limit so only result.total is requested, then restores the caller's
	 * paging. Null criteria gives null without a request.
	 */
	@Override
	public Long getCount(LicenseCriteria criteria) {
		Long count = null;
		if(criteria == null) {
			status = 100002;
		}
		else {
			// Query only the total; paging is restored afterwards
			Integer offset = criteria.getOffset();
			Integer limit = criteria.getLimit();
			criteria.setOffset(0);
			criteria.setLimit(0);

			LicenseServiceRequest.Query request = new LicenseServiceRequest.Query();
			request.setCriteria(criteria);
			
			LicenseServiceResult.Query result = getResult(request, LicenseServiceResult.Query.class);
			
			criteria.setOffset(offset);
			criteria.setLimit(limit);
			if(result != null) {
				count = result.total;
			}
		}
		return count;
	}

	@Override
	public List<LicenseInfo> list(LicenseCriteria criteria) {
		List<LicenseInfo> list = null;
		if(criteria == null) {
			status = 100002;
		}
		else {
			LicenseServiceRequest.Query request = new LicenseServiceRequest.Query();
			request.setCriteria(criteria);
			
			LicenseServiceResult.Query result = getResult(request, LicenseServiceResult.Query.class);
			// Only a status of 0 yields a list; any other status returns null.
			if(result != null && result.status == 0) {
				// Attach the matching license to each info entry
				if(result.list!=null && result.info!=null){
					for(LicenseInfo licInfo : result.info){
						final String id = licInfo.getUuid();
						licInfo.setLicense(ListUtil.findFirst(result.list, new Predicate<License>(){
							@Override
							public boolean of(License lic) {
								return (lic!=null && id.equals(lic.getId()));
							}
						}));
					}
				}
				list = result.info;
			}
		}
		return list;
	}

	/**
	 * Returns the per-license statuses from the batch reply as the service gives them; a null or
	 * empty list is rejected before sending.
	 */
	public List<Integer> upload(List<License> licenses) {
		List<Integer> statusList = null;
		if(licenses==null || licenses.isEmpty()) {
			logger.warn("licenses cannot be null/empty.");
			status = 100002;
		}
		else {
			LicenseServiceRequest.BatchCreate request = new LicenseServiceRequest.BatchCreate();
			request.setLicense(licenses);
			
			LicenseServiceResult.BatchCreate result = getResult(request, LicenseServiceResult.BatchCreate.class);
			if(result != null) {
				statusList = result.statuses;
			}
		}
		return statusList;
	}
	
	public int upload(License lic) {
		String itemId = lic == null ? null : lic.getResourceId();
		String certId = lic == null ? null : lic.getRecipient();
		int uploadStatus;
		// A null license yields null ids above, so the first two checks already reject it. Both
		// the resource id and the recipient must be non-empty.
		if(StringUtil.isNullOrEmpty(itemId) || StringUtil.isNullOrEmpty(certId) || lic==null) {
			status = 100002;
			uploadStatus=status;
		} else {
			LicenseServiceRequest.Create request = new LicenseServiceRequest.Create();
			request.setDocumentItemId(itemId);
			request.setCertificateId(certId);
			request.setLicense(lic);
			
			LicenseServiceResult.Create result = getResult(request, LicenseServiceResult.Create.class);
			// Returns the service's status when a reply arrives, otherwise the client's status
			// field.
			if(result!=null) {
				uploadStatus=result.status;
			} else uploadStatus=status;
		}
		return uploadStatus;
	}

	public int addSignature(String licenseId, byte[] sig, String signingCertId){
		int addSigStatus;
		if(StringUtil.isNullOrEmpty(licenseId) || StringUtil.isNullOrEmpty(signingCertId) || sig==null || sig.length==0){
			status=100002;
			addSigStatus=status;
		} else {
			LicenseServiceRequest.Update request=new LicenseServiceRequest.Update();
			request.setLicenseId(licenseId);
			// The signature bytes travel as a hex string from StringUtil.getHexString; an empty
			// array is rejected above.
			request.setLicenseSignature(StringUtil.getHexString(sig));
			request.setSigningCertId(signingCertId);
			LicenseServiceResult.Update result=getResult(request, LicenseServiceResult.Update.class);
			if(result!=null){
				addSigStatus=result.status;
			} else addSigStatus=status;
		}
		return addSigStatus;
	}

	/**
	 * Returns the client's status field: 100002 for an empty id, otherwise whatever the field
	 * holds once the request has been sent.
	 */
	public int revoke(String id) {
		if (StringUtil.isNullOrEmpty(id)) {
			status=100002;
		} else{
			LicenseServiceRequest.RevokeById request=new LicenseServiceRequest.RevokeById();
			request.setLicenseId(id);
			LicenseServiceResult.Update result=getResult(request, LicenseServiceResult.Update.class);
			if(result == null) {
	 			status=status;
			} else
				status=status;
		}
		return status;
	}
	
	}
