/*
 * Request parameter holders for the circle service. Read exposes each field of a CircleCriteria as
 * a parameter, and Delete takes only a path id. Create and Update carry a CircleInfo both as an
 * object and as the JSON string that is the annotated parameter. Create adds ordered validation
 * after the inherited checks, and Update can take its path id from the info when none is given.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.enumeration.CircleStatus;
import com.belvivik.enumeration.CircleType;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.criteria.CircleCriteria;
import com.belvivik.ws.data.CircleInfo;
import com.belvivik.ws.parameter.ServiceRequest;

@ServiceName("CircleService")
@ServicePath("/circle")
@Version(supported = 0.2, value = 0.4)
public class CircleServiceRequest extends ServiceRequest{
	
	

	@Authentication(params={"id", "name", "user", "role", "companyId", "parentCircleId", "circleStatus", "circleType",
			"registered", "orderBy", "ascending", "offset", "limit"})
	@RequestType(RequestType.ServiceRequestType.READ)
	public static class Read extends CircleServiceRequest {
		// Starts non-null, and setCriteria ignores null, so every delegating getter below can use
		// criteria without a check.
		protected CircleCriteria criteria = new CircleCriteria();

		public CircleCriteria getCriteria() {
			return criteria;
		}

		public void setCriteria(CircleCriteria criteria) {
			if (criteria != null)
				this.criteria = criteria;
		}
		@ServiceParam
		public String getId() {
			return criteria.getId();
		}

		@ServiceParam
		public String getName() {
			return criteria.getName();
		}

		@ServiceParam
		public String getUser() {
			return criteria.getUser();
		}

		@ServiceParam
		public String getRole() {
			return criteria.getRole();
		}

		@ServiceParam
		public String getCompanyId() {
			return criteria.getCompanyId();
		}

		@ServiceParam
		public String getParentCircleId() {
			return criteria.getParentCircleId();
		}

		@ServiceParam
		public String getCircleStatus() {
			return criteria.getCircleStatus();
		}

		@ServiceParam
		public String getCircleType() {
			return criteria.getCircleType();
		}

		@ServiceParam
		public String getRegistered() {
			return criteria.getRegistered();
		}
		
		@ServiceParam
		public String getOrderBy() {
			return criteria.getOrderBy();
		}
		
		@ServiceParam
		public Boolean getAscending() {
			return criteria.getAscending();
		}
		
		@ServiceParam
		public Integer getOffset() {
			return criteria.getOffset();
		}
		
		@ServiceParam
		public Integer getLimit() {
			return criteria.getLimit();
		}
	}
	
	@Authentication(params={"info"})
	@RequestType(RequestType.ServiceRequestType.CREATE)
	public static class Create extends CircleServiceRequest {
		protected CircleInfo info;

		protected String info_str;

		@Override
		public int validate() {
			int stat = super.validate();
			if (stat == 0) {
				if (this.info == null) {
					stat = 1005;
				} else if (info.getType().equals(CircleType.COMPANY_ROOT.name())
						|| info.getType().equals(CircleType.SYSTEM_ROOT.name())) {
					logger.warn("Cannot create root circles from circle service.");
					stat = 3008;
				} else if (StringUtil.isNullOrEmpty(info.getParentCircleId())
						&& StringUtil.isNullOrEmpty(info.getCompanyId())) {
					logger.warn("Parent circle and company ID cannot be both empty.");
					stat = 2010;
				} else if (StringUtil.isNullOrEmpty(info.getName())) {
					logger.warn("Circle name cannot be empty.");
					stat = 2011;
				} else if (info.getStatus().equals(CircleStatus.TERMINATED)) {
					logger.warn("Cannot create a terminated circle.");
					stat = 4002;
				} else {
					stat = 0;
				}
			}
			return stat;
		}

		@ServiceParam(allowEmpty = false, name = "info", required = ServiceParam.Required.ALWAYS)
		public String getInfoString() {
			return info_str;
		}

		public CircleInfo getInfo() {
			return info;
		}

		// Serializes the object so the annotated string parameter matches it.
		public void setInfo(CircleInfo info) {
			this.info = info;
			info_str = JsonUtil.toJsonString(info);
		}

		// Keeps the raw text and its parsed CircleInfo, which is null when JsonUtil yields no
		// object.
		public void setInfo(String info) {
			this.info_str = info;
			this.info = JsonUtil.forJsonString(info, CircleInfo.class);
		}
	}

	@Authentication(params={"circleId","info"})
	@RequestType(RequestType.ServiceRequestType.UPDATE)
	@ServicePath("/{circleId}")
	public static class Update extends CircleServiceRequest {

		protected String circleId;

		protected CircleInfo info;

		protected String info_str;

		@ServiceParam(type = ServiceParam.Type.PATH, validationError = 2008)
		public String getCircleId() {
			if (StringUtil.isNullOrEmpty(circleId) && info != null) {
				circleId = info.getId();
			}
			return circleId;
		}

		public void setCircleId(String circleId) {
			this.circleId = circleId;
		}

		@ServiceParam(name = "info", required = ServiceParam.Required.ALWAYS)
		public String getInfoString() {
			return info_str;
		}

		public CircleInfo getInfo() {
			return info;
		}

		public void setInfo(CircleInfo info) {
			this.info = info;
			this.info_str = JsonUtil.toJsonString(info);
		}

		// Keeps info_str only when parsing gives an object, so on text that does not parse the
		// string and the object are both null.
		public void setInfo(String info) {
			this.info = JsonUtil.forJsonString(info, CircleInfo.class);
			if (this.info != null) {
				info_str = info;
			} else {
				info_str = null;
			}
		}
	}
	@Authentication(params={"circleId"})
	@RequestType(RequestType.ServiceRequestType.DELETE)
	@ServicePath("/{circleId}")
	public static class Delete extends CircleServiceRequest {
		protected String circleId;
		@ServiceParam(type=ServiceParam.Type.PATH, validationError=2008)
		public String getCircleId() {
			return circleId;
		}

		public void setCircleId(String circleId) {
			this.circleId = circleId;
		}
	}
}
