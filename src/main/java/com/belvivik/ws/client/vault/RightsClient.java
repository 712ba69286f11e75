/*
 * Client for access-rights requests on the vault service. It queries and counts rights requests,
 * reads inbox and outbox items, lists access entries and target rights for a resource, creates
 * requests and updates their status. Enum-typed overloads convert to strings through
 * StringUtil.getString and delegate to the string forms, which do the validation. Most query
 * methods discard a reply with a nonzero status as null, and merge is called on inbox, outbox and
 * access results before they are returned. Failed input checks set the inherited status field to
 * 100002.
 */
package com.belvivik.ws.client.vault;

import com.belvivik.enumeration.ResourceType;
import com.belvivik.enumeration.RightsRequestStatus;
import com.belvivik.enumeration.RightsRequestType;
import com.belvivik.security.AccessRights;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.client.common.AuthenticatedServiceClient;
import com.belvivik.ws.criteria.Queriable;
import com.belvivik.ws.criteria.ResourceAccessCriteria;
import com.belvivik.ws.criteria.RightsRequestCriteria;
import com.belvivik.ws.data.RightsRequestInfo;
import com.belvivik.ws.parameter.vault.RightsServiceRequest;
import com.belvivik.ws.parameter.vault.RightsServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RightsClient extends AuthenticatedServiceClient implements Queriable<RightsRequestInfo, RightsRequestCriteria> {
	public RightsClient(ServiceProxyManager proxyManager) {
		super(proxyManager);
	}

	/**
	 * Forces offset and limit to 0 for a total-only request, restores them afterwards and returns
	 * result.total. Returns null for null criteria or no reply.
	 */
	@Override
	public Long getCount(RightsRequestCriteria criteria) {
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

			RightsServiceRequest.RequestQuery request = new RightsServiceRequest.RequestQuery();
			request.setCriteria(criteria);
			
			RightsServiceResult.RequestQuery result = getResult(request, RightsServiceResult.RequestQuery.class);
			
			criteria.setOffset(offset);
			criteria.setLimit(limit);
			if(result != null) {
				count = result.total;
			}
		}
		return count;
	}

	@Override
	public List<RightsRequestInfo> list(RightsRequestCriteria criteria) {
		List<RightsRequestInfo> list = null;
		if(criteria == null) {
			status = 100002;
		}
		else {
			RightsServiceRequest.RequestQuery request = new RightsServiceRequest.RequestQuery();
			request.setCriteria(criteria);
			
			RightsServiceResult.RequestQuery result = getResult(request, RightsServiceResult.RequestQuery.class);
			// A reply with a nonzero status is treated like no reply and yields null.
			if(result != null && result.status == 0) {
				list = result.list;
			}
		}
		return list;
	}
	
	/**
	 * Same as the owner overload, called with a null resource owner.
	 */
	public RightsServiceResult.ReadInbox getInboxItems() {
		return getInboxItems(null);
	}
	
	public RightsServiceResult.ReadInbox getInboxItems(String resourceOwner) {
		RightsServiceRequest.ReadInbox request = new RightsServiceRequest.ReadInbox();
		request.setResourceOwner(resourceOwner);
		
		RightsServiceResult.ReadInbox result = getResult(request, RightsServiceResult.ReadInbox.class);
		// A failed or nonzero-status reply becomes null, so callers need only a null check; merge
		// runs only on a successful reply.
		if(result == null || result.status != 0) {
			result = null;
		}
		else {
			result.merge();
		}
 		return result;
	}
	
	public RightsServiceResult.ReadOutbox getOutboxItems() {
		return getOutboxItems(null);
	}
	
	public RightsServiceResult.ReadOutbox getOutboxItems(String targetId) {
		RightsServiceRequest.ReadOutbox request = new RightsServiceRequest.ReadOutbox();
		request.setTargetId(targetId);
		
		RightsServiceResult.ReadOutbox result = getResult(request, RightsServiceResult.ReadOutbox.class);
		if(result == null || result.status != 0) {
			result = null;
		}
		else {
			result.merge();
		}
		
		return result;
	}
	
	/**
	 * Overloads list with a different criteria type. It returns the whole merged AccessQuery reply
	 * instead of a list, or null on null criteria, no reply or a nonzero status.
	 */
	public RightsServiceResult.AccessQuery list(ResourceAccessCriteria criteria) {
		RightsServiceResult.AccessQuery result = null;
		if(criteria == null) {
			status = 100002;
		}
		else {
			RightsServiceRequest.AccessQuery request = new RightsServiceRequest.AccessQuery();
			request.setCriteria(criteria);
			
			result = getResult(request, RightsServiceResult.AccessQuery.class);
			if(result == null || result.status != 0) {
				result = null;
			}
			else {
				result.merge();
			}
		}
		return result;
	}
	
	public boolean listTargets(ResourceType resourceType, String resourceId,
			Map<String, AccessRights> userAccess, 
			Map<String, AccessRights> circleAccess) {
		return listTargets(StringUtil.getString(resourceType), resourceId, userAccess, circleAccess);
	}
	
	public boolean listTargets(String resourceType, String resourceId,
			Map<String, AccessRights> userAccess, 
			Map<String, AccessRights> circleAccess) {
		boolean result = false;
		// resourceType only has to be non-null here, while resourceId must be non-empty, so an
		// empty type string passes this check.
		if(resourceType == null || StringUtil.isNullOrEmpty(resourceId)) {
			status = 100002;
		}
		else {
			RightsServiceRequest.TargetQuery request = new RightsServiceRequest.TargetQuery();
			request.setResourceType(resourceType);
			request.setResourceId(resourceId);
			
			RightsServiceResult.TargetQuery response = getResult(request, RightsServiceResult.TargetQuery.class);
			// On success, the reply's user and circle maps are copied into whichever caller maps
			// are non-null, overwriting entries with the same key. The return value only reports
			// success.
			if(response != null && response.status == 0) {
				if(userAccess != null) {
					userAccess.putAll(response.userAccess);
				}
				if(circleAccess != null) {
					circleAccess.putAll(response.circleAccess);
				}
				result = true;
			}
		}
		return result;
	}
	
	public RightsRequestInfo requestRights(ResourceType resourceType, String resourceId,
			RightsRequestType targetType, String targetId,
			AccessRights rights, String reason, Date validFrom, Date expiry) {
		return requestRights(StringUtil.getString(resourceType), resourceId, 
				StringUtil.getString(targetType), targetId,
				rights, reason, validFrom, expiry);
	}
	
	public RightsRequestInfo requestRights(String resourceType, String resourceId,
			String targetType, String targetId,
			AccessRights rights, String reason, Date validFrom, Date expiry) {
		RightsRequestInfo info = null;
		if(!StringUtil.isNullOrEmpty(resourceType) && !StringUtil.isNullOrEmpty(resourceId) &&
				!StringUtil.isNullOrEmpty(targetType) && !StringUtil.isNullOrEmpty(targetId) &&
				rights != null) {
			RightsServiceRequest.Create request = new RightsServiceRequest.Create();
			// Types are upper-cased with Locale.ENGLISH so the result does not vary with the
			// default locale; "abc" becomes "ABC".
			request.setResourceType(resourceType.toUpperCase(Locale.ENGLISH));
			request.setResourceId(resourceId);
			request.setTargetType(targetType.toUpperCase(Locale.ENGLISH));
			request.setTargetId(targetId);
			request.setRights(rights);
			// reason, validFrom and expiry are optional and pass through unchecked, possibly null.
			request.setReason(reason);
			request.setValidFrom(validFrom);
			request.setExpiry(expiry);
			
			RightsServiceResult.Create result = getResult(request, RightsServiceResult.Create.class);
			if(result != null) {
				info = result.req;
			}
		}
		else {
			status = 100002;
		}
		return info;
	}
	
	public int updateStatus(List<String> list, RightsRequestStatus status, 
			List<Integer> result) {
		return updateStatus(list, StringUtil.getString(status), result);
	}
	
	/**
	 * The status parameter shadows the inherited field, so this method writes and reads the field
	 * as this.status.
	 */
	public int updateStatus(List<String> list, String status, 
			List<Integer> result) {
		if(list == null || StringUtil.isNullOrEmpty(status) ||
				result == null || list.isEmpty()) {
			this.status = 100002;
		}
		else {
			RightsServiceRequest.Update request = new RightsServiceRequest.Update();
			request.setList(list);
			request.setStatus(status.toUpperCase(Locale.ENGLISH));
			
			RightsServiceResult.Update response = getResult(request, RightsServiceResult.Update.class);
			if(response != null) {
				// The reply's per-item results are appended to the caller's list only when
				// this.status is 0 after the request. The method returns this.status in every
				// case.
				if(this.status == 0) {
					result.addAll(response.result);
				}
			}
		}
		return this.status;
	}
}
