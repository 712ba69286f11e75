/*
 * Request parameter holders for the endpoint service, all requiring authentication. Create gathers
 * the endpoint fields and checks expiry in validate. Update extends Create with a path id and a
 * status, so it inherits those fields and checks. Delete and Query receive JSON strings that their
 * setters parse into a list or an EndpointCriteria, keeping both forms.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.util.JsonUtil;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServiceParams;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.criteria.EndpointCriteria;
import com.belvivik.ws.parameter.ServiceRequest;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Date;
import java.util.List;

@ServiceName("EndpointService")
@ServicePath("/ep")
@Version(0.3)
@Authentication(required=true)
public class EndpointServiceRequest extends ServiceRequest {

	@Authentication(params = { "circle", "assetTag", "key", "type", "validFrom", "expiry", "description" })
	@RequestType(RequestType.ServiceRequestType.CREATE)
	public static class Create extends EndpointServiceRequest {

		protected String circle;
		protected String type;
		protected String key;
		protected String assetTag;
		protected Long validFrom;
		protected Long expiry;
		protected String description;

		@Override
		public int validate() {
			int stat = super.validate();
			if(stat==0) {
				if (this.expiry != null && this.expiry > 0) {
					Date exp = new Date(this.expiry);
					if (exp.before(new Date())) {
						logger.warn("Expire in the past? not allowed.");
						stat = 1020;
					}else if (this.validFrom != null && this.validFrom >= this.expiry) {
						logger.warn("Expire before effective date? not allowed.");
						stat = 1020;
					} else
						stat = 0;
				} else {
					stat = 0;
				}
			}
			return stat;
		}

		@ServiceParam
		public String getCircle() {
			return circle;
		}

		public void setCircle(String circle) {
			this.circle = circle;
		}

		@ServiceParam(required = ServiceParam.Required.ALWAYS, validationError = 7002)
		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		@ServiceParam(required = ServiceParam.Required.ALWAYS)
		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		@ServiceParam(required = ServiceParam.Required.ALWAYS)
		public String getAssetTag() {
			return assetTag;
		}

		public void setAssetTag(String assetTag) {
			this.assetTag = assetTag;
		}

		@ServiceParam
		public Long getValidFrom() {
			return validFrom;
		}

		public void setValidFrom(Long validFrom) {
			this.validFrom = validFrom;
		}

		@ServiceParam
		public Long getExpiry() {
			return expiry;
		}

		public void setExpiry(Long expiry) {
			this.expiry = expiry;
		}

		@ServiceParam
		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

	}

	

	@Authentication(params = { "list" })
	@RequestType(RequestType.ServiceRequestType.DELETE)
	public static class Delete extends EndpointServiceRequest {

		protected String listString;

		protected List<String> list;

		@ServiceParam(allowEmpty = false, name = "list", required = ServiceParam.Required.ALWAYS)
		public String getListString() {
			return listString;
		}

		public List<String> getList() {
			return list;
		}

		// Serializes the list so that the annotated listString stays in step with it.
		public void setList(List<String> list) {
			this.list = list;
			this.listString = JsonUtil.toJsonString(list);
		}

		// Null or empty text leaves both fields untouched. Otherwise the text is parsed as a JSON
		// string array. On an exception or a null result, both list and listString end up null, so
		// text that does not parse reads as absent rather than as the raw string.
		public void setList(String listString) {
			if (!StringUtil.isNullOrEmpty(listString)) {
				try {
					this.list = JsonUtil.forJsonString(listString, new TypeReference<List<String>>() {
					});
				} catch (Exception e) {
					logger.warn("Failed to de-serialize string.", e);
					list = null;
				}
				this.listString = (list == null) ? null : listString;
			}
		}
	}

	@ServicePath("/{id}")
	@Authentication(params = { "id", "status" })
	@RequestType(RequestType.ServiceRequestType.UPDATE)
	@ServiceParams({ @ServiceParam(name = "circle"), @ServiceParam(name = "assetTag"), @ServiceParam(name = "key"),
			@ServiceParam(name = "type") })
	public static class Update extends Create {

		protected String id;

		protected String status;

		@ServiceParam(type = ServiceParam.Type.PATH, validationError = 7001)
		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		@ServiceParam(includes = { "ENABLED", "DISABLED" }, validationError = 4002)
		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

	}

	@Authentication(params={"criteria"})
	@RequestType(RequestType.ServiceRequestType.READ)
	@Version(supported = 0.5, value = 0.5)
	public static class Query extends EndpointServiceRequest {
		private EndpointCriteria criteria;

		private String criteriaString = null;

		public EndpointCriteria getCriteria() {
			
			return criteria;
		}

		public void setCriteria(EndpointCriteria criteria) {
			this.criteria = criteria;
			this.criteriaString = JsonUtil.toJsonString(criteria);
		}

		@ServiceParam(allowEmpty = false, name = "criteria", required = ServiceParam.Required.ALWAYS, validationError = 1005)
		public String getCriteriaString() {
			return criteriaString;
		}

		// Stores the raw text alongside its parsed criteria; getCriteria returns null when
		// JsonUtil yields no object.
		public void setCriteria(String criteria) {
			this.criteriaString = criteria;
			this.criteria = JsonUtil.forJsonString(criteria, EndpointCriteria.class);
		}
	}
	
	

}
