/*
 * Declares the rights service's request types, one nested class per operation. Create grants a
 * rights code from a resource to a target, with an optional validity window, and adds its own date
 * checks to base validation. Update applies a status to a list posted as a JSON string. The reads
 * share Read, and each has its own path and sub-service id. AccessQuery and RequestQuery expose
 * their parameters by reading from a criteria object rather than from fields of their own.
 */
package com.belvivik.ws.parameter.vault;

import com.belvivik.security.AccessRights;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.SubServiceId;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.criteria.ResourceAccessCriteria;
import com.belvivik.ws.criteria.RightsRequestCriteria;
import com.belvivik.ws.parameter.ServiceRequest;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Date;
import java.util.List;

@Authentication(required=true)
@ServiceName("RightsService")
@ServicePath("/rights")
@Version(value=0.5, supported=0.2)
public class RightsServiceRequest extends ServiceRequest {

	public static enum SubReadType {
		REQUEST_QUERY,
		ACCESS_QUERY,
		TARGET_QUERY,
		INBOX,
		OUTBOX
	}

	@Authentication(params={"list","status"})
	@RequestType(RequestType.ServiceRequestType.UPDATE)
	public static class Update extends RightsServiceRequest { 
		protected String status;
		protected List<String> list;
		// JSON text of list. This, not the parsed list, is the value checked as the required,
		// non-empty list parameter.
		protected String list_str;

		public List<String> getList() {
			return list;
		}
		@ServiceParam(name="list",required=ServiceParam.Required.ALWAYS,allowEmpty=false)
		public String getListString() {
			return list_str; 
		}
		// A null list leaves an empty string, which the allowEmpty=false rule rejects just as it
		// rejects the null left by the string setter.
		public void setList(List<String> list) {
			this.list = list;
			if(list!=null) {
				this.list_str = JsonUtil.toJsonString(list);
			} else {
				this.list_str = "";
			}
		}
		public void setList(String list) {
			// Null or empty text skips parsing. In both branches the raw text is dropped when no
			// list results, so the list parameter then fails validation.
			if(StringUtil.isNullOrEmpty(list)) {
				this.list  = null;
			} else {
				this.list = JsonUtil.forJsonString(list, new TypeReference<List<String>>() {});
			}
			this.list_str = (this.list==null) ? null : list;
		}
		// Status must be supplied, but allowEmpty is not set, so an empty status is not rejected
		// by this rule.
		@ServiceParam(required=ServiceParam.Required.ALWAYS,validationError=4002)			// invalid status parameter
		public String getStatus() {
			return status;
		}
		public void setStatus(String status) {
			this.status = status;
		}
	}

	/**
	 * Grants rights from one resource to one target. Resource and target types are required, their
	 * ids must also be non-empty, and reason, validFrom and expiry are optional.
	 */
	@Authentication(params={"resourceType","resourceId","targetType","targetId","rights","reason","validFrom","expiry"})
	@RequestType(RequestType.ServiceRequestType.CREATE)
	public static class Create extends RightsServiceRequest { 
		protected String resourceType;
		protected String resourceId;
		protected String targetType;
		protected String targetId;
		protected String reason;
		// Starts as AccessRights.none() so that getRightsCode can be read before any rights are
		// set.
		protected AccessRights rights = AccessRights.none();
		protected Date validFrom;
		protected Date expiry;

		@ServiceParam(required=ServiceParam.Required.ALWAYS,validationError=4009)
		public String getResourceType() {
			return resourceType;
		}
		public void setResourceType(String resourceType) {
			this.resourceType = resourceType;
		}
		@ServiceParam(required=ServiceParam.Required.ALWAYS,allowEmpty=false,validationError=4010)
		public String getResourceId() {
			return resourceId;
		}
		public void setResourceId(String resourceId) {
			this.resourceId = resourceId;
		}
		@ServiceParam(required=ServiceParam.Required.ALWAYS,validationError=4011)
		public String getTargetType() {
			return targetType;
		}
		public void setTargetType(String targetType) {
			this.targetType = targetType;
		}
		@ServiceParam(required=ServiceParam.Required.ALWAYS,allowEmpty=false,validationError=4012)
		public String getTargetId() {
			return targetId;
		}
		public void setTargetId(String targetId) {
			this.targetId = targetId;
		}
		@ServiceParam
		public String getReason() {
			return reason;
		}
		public void setReason(String reason) {
			this.reason = reason;
		}
		// Reports the rights as their int code under the name rights. It dereferences rights,
		// which is why validate checks for null before calling the base validation.
		@ServiceParam(name="rights",required=ServiceParam.Required.ALWAYS,validationError=4001)
		public int getRightsCode() {
			return rights.getRights();
		}
		public AccessRights getRights() {
			return rights;
		}
		public void setRights(AccessRights rights) {
			this.rights = rights;
		}
		// An Integer such as 5 becomes new AccessRights(5). Null sets rights to null, which
		// validate then reports as 4001.
		public void setRights(Integer rightsCode) {
			if(rightsCode!=null) {
				this.rights = new AccessRights(rightsCode.intValue());
			} else {
				this.rights = null;
			}
		}
		@ServiceParam
		public Date getValidFrom() {
			return validFrom;
		}
		public void setValidFrom(Date date) {
			this.validFrom = date;
		}
		// The value is read as milliseconds since the epoch. Zero, negative or null leaves no
		// start date, so 0 means unset rather than the epoch itself.
		public void setValidFrom(Long epoch) {
			if(epoch!=null && epoch>0) {
				validFrom = new Date(epoch);
			} else {
				validFrom = null;
			}
		}
		@ServiceParam
		public Date getExpiry() {
			return expiry;
		}
		public void setExpiry(Date date) {
			this.expiry = date;
		}
		// Same rule as setValidFrom: a non-positive or missing value means no expiry, which skips
		// every date check in validate.
		public void setExpiry(Long epoch) {
			if(epoch!=null && epoch>0) {
				expiry = new Date(epoch);
			} else {
				expiry = null;
			}
		}
		@Override
		public int validate() {
			if(rights==null) {
				return 4001;			// invalid rights parameter
			}
			int stat = super.validate();
			if(stat==0) {
				if(expiry!=null) {
					// For example, an expiry an hour ago returns 1020. An expiry tomorrow with
					// validFrom the day after also returns 1020.
					Date now = new Date();
					if(expiry.before(now)) {
						return 1020;			// expiry in the past
					} else if(validFrom!=null && validFrom.after(expiry)) {
						return 1020;			// effective date after expiry
					}
				}
			}
			return stat;
		}
	}


	/**
	 * Base class for any read from the service.
	 */
	@RequestType(RequestType.ServiceRequestType.READ)
	public static class Read extends RightsServiceRequest {
	}

	/** 
	 * Query for access to a resource by type and identifier. 
	 */
	@Authentication(params={"resourceType","resourceId"})
	@ServicePath("/target/{resourceType}/{resourceId}")
	@SubServiceId("TARGET_QUERY")
	public static class TargetQuery extends RightsServiceRequest.Read {
		// Both are filled from the {resourceType} and {resourceId} path segments and report 4009
		// or 4010 when invalid.
		protected String resourceType;
		protected String resourceId;

		@ServiceParam(type=ServiceParam.Type.PATH,validationError=4009)
		public String getResourceType() {
			return resourceType;
		}
		public void setResourceType(String resourceType) {
			this.resourceType = resourceType;
		}
		@ServiceParam(type=ServiceParam.Type.PATH,validationError=4010)
		public String getResourceId() {
			return resourceId;
		}
		public void setResourceId(String resourceId) {
			this.resourceId = resourceId;
		}
	}

	/**
	 * Query for access rights to resources, filtered by resource, target, resource owner and/or resource circle.
	 */
	@Authentication(params={"resourceType","resourceId","targetType","targetId","resourceOwner","resourceCircle"})
	@ServicePath("/access")
	@SubServiceId("ACCESS_QUERY")
	public static class AccessQuery extends RightsServiceRequest.Read {
		// Starts as an empty criteria object so the getters below never dereference null.
		// setCriteria ignores null and keeps the current object.
		protected ResourceAccessCriteria c = new ResourceAccessCriteria();

		@SuppressWarnings("javadoc")
		public ResourceAccessCriteria getCriteria() {
			return c;
		}
		@SuppressWarnings("javadoc")
		public void setCriteria(ResourceAccessCriteria numCriteria) {
			if(numCriteria!=null) {
				c = numCriteria;
			}
		}
		@ServiceParam
		public String getResourceType() {
			return c.getResourceType();
		}

		// resourceId is declared as depending on resourceType, and targetId below likewise on
		// targetType.
		@ServiceParam(depends="resourceType")
		public String getResourceId() {
			return c.getResourceId();
		}

		@ServiceParam
		public String getTargetType() {
			return c.getTargetType();
		}

		@ServiceParam(depends="targetType")
		public String getTargetId() {
			return c.getTargetId();
		}

		@ServiceParam
		public String getResourceOwner() {
			return c.getResourceOwner();
		}
		@ServiceParam
		public String getResourceCircle() {
			return c.getResourceCircle();
		}
	}

	/** 
	 * Outbox query, optionally filtered by target identifier.
	 */
	@Authentication(params={"targetId","includeAllItems"})
	@ServicePath("/outbox")
	@SubServiceId("OUTBOX")
	public static class ReadOutbox extends RightsServiceRequest.Read {
		// Both filters are optional, and either may stay null.
		protected String targetId;
		protected Boolean includeAllItems;

		@ServiceParam
		public String getTargetId() {
			return targetId;
		}
		public void setTargetId(String target) {
			this.targetId = target;
		}
		@ServiceParam
		public Boolean getIncludeAllItems() {
			return includeAllItems;
		}
		public void setIncludeAllItems(Boolean rollup) {
			this.includeAllItems = rollup;
		}
	}

	/** 
	 * Inbox query, optionally filtered by resource owner.
	 */
	@Authentication(params={"resourceOwner","includeAllItems"})
	@ServicePath("/inbox")
	@SubServiceId("INBOX")
	public static class ReadInbox extends RightsServiceRequest.Read {
		// Same shape as ReadOutbox, except that it filters by resource owner instead of target.
		protected String resourceOwner;
		protected Boolean includeAllItems;

		@ServiceParam
		public String getResourceOwner() {
			return resourceOwner;
		}
		public void setResourceOwner(String owner) {
			this.resourceOwner = owner;
		}
		@ServiceParam
		public Boolean getIncludeAllItems() {
			return includeAllItems;
		}
		public void setIncludeAllItems(Boolean rollup) {
			this.includeAllItems = rollup;
		}
	}

	/**
	 * Every filter, sort and paging value is read from the criteria object, so setting a new
	 * criteria changes all of them at once.
	 */
	@Authentication(params={"id","requestor","approver","targetUser","targetCircle","company","status","owner","type",
			"resourceType","resourceId","reason","requested","approved","orderBy","ascending","offset","limit"})
	@ServicePath("/requests")
	@SubServiceId("REQUEST_QUERY")
	public static class RequestQuery extends RightsServiceRequest.Read {
		// Same guard as in AccessQuery: the default object keeps the getters safe from null, and
		// setCriteria(null) leaves it unchanged.
		protected RightsRequestCriteria c = new RightsRequestCriteria();

		@SuppressWarnings("javadoc")
		public RightsRequestCriteria getCriteria() {
			return c;
		}
		@SuppressWarnings("javadoc")
		public void setCriteria(RightsRequestCriteria numCriteria) {
			if(numCriteria!=null) {
				c = numCriteria;
			}
		}
		@ServiceParam
		public String getId() {
			return c.getId();
		}
		@ServiceParam
		public String getRequestor() {
			return c.getRequestor();
		}
		@ServiceParam
		public String getApprover() {
			return c.getApprover();
		}
		@ServiceParam
		public String getTargetUser() {
			return c.getTargetUser();
		}
		@ServiceParam
		public String getTargetCircle() {
			return c.getTargetCircle();
		}
		@ServiceParam
		public String getCompany() {
			return c.getCompany();
		}
		@ServiceParam
		public String getStatus() {
			return c.getStatus();
		}
		@ServiceParam
		public String getOwner() {
			return c.getOwner();
		}
		@ServiceParam
		public String getType() {
			return c.getType();
		}
		@ServiceParam
		public String getResourceType() {
			return c.getResourceType();
		}
		@ServiceParam
		public String getResourceId() {
			return c.getResourceId();
		}
		@ServiceParam
		public String getReason() {
			return c.getReason();
		}
		@ServiceParam
		public String getRequested() {
			return c.getRequested();
		}
		@ServiceParam
		public String getApproved() {
			return c.getApproved();
		}
		@ServiceParam
		public String getOrderBy() {
			return c.getOrderBy();
		}
		// ascending, offset and limit are boxed types, so they may be null when the criteria leave
		// them unset.
		@ServiceParam
		public Boolean getAscending() {
			return c.getAscending();
		}
		@ServiceParam
		public Integer getOffset() {
			return c.getOffset();
		}
		@ServiceParam
		public Integer getLimit() {
			return c.getLimit();
		}
	}

}
