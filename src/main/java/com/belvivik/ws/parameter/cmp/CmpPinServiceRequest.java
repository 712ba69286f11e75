/*
 * Holds the parameters for the CMP PIN service. Auth signs in with a user id, system id and nonce
 * without prior authentication; Update sets a PIN and Query reads PIN records, both requiring
 * authentication. Query keeps its criteria both as an object and as a JSON string, and each setter
 * fills the other form.
 */
package com.belvivik.ws.parameter.cmp;

import com.belvivik.util.JsonUtil;
import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.SubServiceId;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.criteria.CmpPinCriteria;
import com.belvivik.ws.parameter.ServiceRequest;

@Version( 0.8 )
@ServicePath( "/cmp/pin" )
@ServiceName( "CmpPinService" )
public class CmpPinServiceRequest
	extends ServiceRequest
{
	/**
	 * Authentication is not required. The listed params, including signature, timestamp and
	 * version, are named for the signature check, and buildAuthString fixes the order of the
	 * signed values.
	 */
	@SubServiceId("AUTH")
	@ServicePath("/auth")
	@RequestType(RequestType.ServiceRequestType.UPDATE)
	@Authentication(params = { "userId", "systemId", "n", "sig", "ts", "ver" }, required=false)
	public static class Auth
		extends CmpPinServiceRequest
	{
		private String userId;
		private String systemId;
		private String nonce;
		
		@ServiceParam(required = ServiceParam.Required.ALWAYS, allowEmpty = false, validationError = 1402)
		public String getSystemId()
		{ return systemId; }
		public void setSystemId(String systemId)
			{ this.systemId = systemId; }
		
		@ServiceParam(required = ServiceParam.Required.ALWAYS, allowEmpty = false, validationError = 2014)
		public String getUserId()
			{ return userId; }
		public void setUserId(String userId)
			{ this.userId = userId; }
		
		// Exposed under the short name "n"; missing or empty values fail with error 1003.
		@ServiceParam(name = "n", validationError = 1003, required = ServiceParam.Required.ALWAYS, allowEmpty = false)
		public String getNonce()
			{ return nonce; }
		public void setNonce( String n )
			{ this.nonce = n; }
		
		// Extends the base auth string by appending, in this fixed order, the web service id,
		// requestor username, userId, systemId, nonce, timestamp and version. Any change to the
		// order or the set of values changes the string that is built, so the other side must
		// build it the same way.
		@Override
		protected void buildAuthString(StringBuilder s)
		{
			super.buildAuthString(s);
			addToAuthString(s, getWebServiceId());
			addToAuthString(s, getRequestorUsername());
			addToAuthString(s, getUserId());
			addToAuthString(s, getSystemId());
			addToAuthString(s, getNonce());
			addToAuthString(s, getTimestamp());
			addToAuthString(s, getVersion());
		}
	}

	@RequestType(RequestType.ServiceRequestType.UPDATE)
	@Authentication(params = "pin", required=true)
	public static class Update
		extends CmpPinServiceRequest
	{
		private String pin;

		@ServiceParam(required = ServiceParam.Required.ALWAYS, allowEmpty = false, validationError = 1412)
		public String getPin()
		{ return pin; }
		public void setPin( String pin )
		{ this.pin = pin; }
	}
	
	@RequestType(RequestType.ServiceRequestType.READ)
	@Authentication(params = "criteria", required=true)
	public static class Query
		extends CmpPinServiceRequest
	{
		private CmpPinCriteria criteria;
		private String criteriaString;

		@ServiceParam(required = ServiceParam.Required.ALWAYS, allowEmpty = false, name = "criteria")
		public String getCriteriaString()
		{ return criteriaString; }
		/**
		 * Parses the criteria string. Any non-null string that yields no CmpPinCriteria, an empty
		 * string included, is logged, and criteriaString is cleared to null.
		 */
		public void setCriteria(String criteria)
		{
			criteriaString = criteria;
			this.criteria = JsonUtil.forJsonString(criteria, CmpPinCriteria.class);
			if (criteriaString != null && this.criteria == null)
			{
				logger.warn("Invalid criteria: {}", criteria);
				criteriaString = null;
			}
		}
		
		public CmpPinCriteria getCriteria()
			{ return criteria; }
		/**
		 * If the object cannot be serialized, the object is cleared too, so neither form keeps a
		 * value that the other cannot match. A null criteria simply leaves both null.
		 */
		public void setCriteria(CmpPinCriteria criteria)
		{
			this.criteria = criteria;
			criteriaString = JsonUtil.toJsonString(criteria);
			if (criteriaString == null && criteria != null)
			{
				logger.warn("Unable to convert criteria to string.");
				this.criteria = null;
			}
		}
	}
}
