/*
 * Holds the parameters for the CMP service under /cmp. Each nested type picks a sub-service
 * through @SubServiceId and @ServicePath. TokenRequest, CmpAuth and GetConfig do not require
 * authentication; the transaction and system-config types do. The four SYSTEM types share the
 * /system path and differ only by request type: CREATE, READ, UPDATE and DELETE. CmpTransBase
 * keeps the CMP request as both an object and a JSON string; CmpTrans and CmpAuth reuse it, and
 * CmpAuth re-parses the string into CmpAuthRequest. The system-config and criteria types use the
 * same two-form pattern, and they clear one form when the other cannot be converted.
 */
package com.belvivik.ws.parameter.cmp;

import com.belvivik.config.CmpSystemConfig;
import com.belvivik.util.JsonUtil;
import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.SubServiceId;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.cmp.params.CmpAuthRequest;
import com.belvivik.ws.cmp.params.CmpRequest;
import com.belvivik.ws.criteria.CmpSystemCriteria;
import com.belvivik.ws.parameter.ServiceRequest;

@Version( 0.8 )
@ServicePath( "/cmp" )
@ServiceName( "CmpService" )
public class CmpServiceRequest
	extends ServiceRequest
{
	/**
	 * Takes a user id, system id and password; none are named as authentication params because
	 * authentication is not required.
	 */
	@Authentication(required = false)
	@RequestType(RequestType.ServiceRequestType.UPDATE)
	@SubServiceId("TOKEN")
	@ServicePath( "/token" )
	public static class TokenRequest
		extends CmpServiceRequest
	{
		private String userId;
		private String systemId;
		private String password;
		private Boolean refresh;
		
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
		
		@ServiceParam(required = ServiceParam.Required.ALWAYS, allowEmpty = false, validationError = 1005)
		public String getPassword()
			{ return password; }
		public void setPassword(String password)
			{ this.password = password; }
		
		/**
		 * Optional flag; no required setting is given, so the request is valid without it.
		 */
		@ServiceParam
		public Boolean getRefresh()
			{ return refresh; }
		public void setRefresh(Boolean refresh)
			{ this.refresh = refresh; }
	}
	
	public static class CmpTransBase
		extends CmpServiceRequest
	{
		private CmpRequest cmpRequest;
		private String cmpRequestString;

		public CmpRequest getCmpRequest()
			{ return cmpRequest; }
		
		/**
		 * Parses the stored string again on each call, this time into the requested subtype. The
		 * result therefore holds fields of T that the generic cmpRequest object does not. It is a
		 * fresh object, separate from cmpRequest.
		 */
		@SuppressWarnings("unchecked")
		public <T extends CmpRequest> T getCmpRequest(Class<T> cls)
			{ return (T)JsonUtil.forJsonString(getCmpRequestString(), cls); }
		
		public void setCmpRequest(CmpRequest cmpRequest)
		{
			this.cmpRequest = cmpRequest;
			this.cmpRequestString = JsonUtil.toJsonString(cmpRequest);
		}
	
		@ServiceParam(name = "cmpRequest", required = ServiceParam.Required.ALWAYS, allowEmpty = false, validationError = 1005)
		public String getCmpRequestString()
			{ return cmpRequestString; }
		/**
		 * Stores the raw string and its parse into CmpRequest. Unlike the other string setters in
		 * this document, it does no null check and does not clear the string.
		 */
		public void setCmpRequest(String cmpRequestString)
		{
			this.cmpRequestString = cmpRequestString;
			this.cmpRequest = JsonUtil.forJsonString(cmpRequestString, CmpRequest.class);
		}
	}
	
	/**
	 * Adds only routing and authentication annotations to CmpTransBase; the single signed
	 * parameter is cmpRequest.
	 */
	@SubServiceId("TRANS")
	@ServicePath("/trans")
	@RequestType(RequestType.ServiceRequestType.UPDATE)
	@Authentication(params = "cmpRequest", required=true)
	public static class CmpTrans
		extends CmpTransBase
	{
		
	}
	/**
	 * Authentication is not required. The listed params, including the endpoint id, are named for
	 * signing.
	 */
	@SubServiceId("AUTH")
	@ServicePath("/auth")
	@RequestType(RequestType.ServiceRequestType.UPDATE)
	@Authentication(params = { "cmpRequest", "epid", "ts", "ver" }, required=false)
	public static class CmpAuth
		extends CmpTransBase
	{
		public CmpAuthRequest getCmpAuthRequest()
			{ return getCmpRequest(CmpAuthRequest.class); }

		// The endpoint id is not set from a parameter; it is read from the inherited cred object.
		// A missing value fails with error 1003.
		@ServiceParam(name = "epid", required = ServiceParam.Required.ALWAYS, validationError = 1003)
		public String getEpid()
			{ return cred.getEndpointId(); }
	}	
	
	/**
	 * Reads the CMP configuration without authentication. The optional gateway parameter may be
	 * left unset.
	 */
	@SubServiceId("CONFIG")
	@ServicePath("/config")
	@RequestType(RequestType.ServiceRequestType.READ)
	@Authentication(required = false)
	public static class GetConfig
	extends CmpServiceRequest
	{
		private String gateway;

		@ServiceParam
		public String getGateway()
			{ return gateway;}
		public void setGateway(String gateway)
			{ this.gateway = gateway; }
	}

	/**
	 * Deletes one system configuration, chosen by the required systemId (error 1402 when missing
	 * or empty).
	 */
	@SubServiceId("SYSTEM")
	@ServicePath("/system")
	@RequestType(RequestType.ServiceRequestType.DELETE)
	@Authentication(params = "systemId", required=true)
	public static class RemoveSysConfig
		extends CmpServiceRequest
	{
		private String systemId;

		@ServiceParam(required = ServiceParam.Required.ALWAYS, allowEmpty = false, validationError = 1402)
		public String getSystemId()
			{ return systemId; }
		public void setSystemId(String systemId)
			{ this.systemId = systemId; }
	}

	@SubServiceId("SYSTEM")
	@ServicePath("/system")
	@RequestType(RequestType.ServiceRequestType.CREATE)
	@Authentication(params = "sysConfig", required=true)
	public static class CreateSysConfig
		extends CmpServiceRequest
	{
		private CmpSystemConfig sysConfig;
		private String sysConfigString;

		@ServiceParam(required = ServiceParam.Required.ALWAYS, allowEmpty = false, name = "sysConfig")
		public String getSysConfigString()
			{ return sysConfigString; }
		/**
		 * Parses the JSON into CmpSystemConfig. Any non-null string that fails to parse, an empty
		 * string included, is logged and clears sysConfigString, so the required "sysConfig"
		 * parameter reads as absent.
		 */
		public void setSysConfig(String sysConfig)
		{
			sysConfigString = sysConfig;
			this.sysConfig = JsonUtil.forJsonString(sysConfig, CmpSystemConfig.class);
			if (sysConfigString != null && this.sysConfig == null)
			{
				logger.warn("Invalid system config string: {}", sysConfig);
				sysConfigString = null;
			}
		}
		
		public CmpSystemConfig getSysConfig()
			{ return sysConfig; }
		/**
		 * Serializes the object. If that fails for a non-null config, the object is cleared as
		 * well, leaving both forms null.
		 */
		public void setSysConfig(CmpSystemConfig sysConfig)
		{
			this.sysConfig = sysConfig;
			sysConfigString = JsonUtil.toJsonString(sysConfig);
			if (sysConfigString == null && this.sysConfig != null)
			{
				logger.warn("Unable to convert system config to string");
				this.sysConfig = null;
			}
		}
	}

	/**
	 * Needs both the target systemId and the new configuration JSON. Both are signed, and systemId
	 * is listed first.
	 */
	@SubServiceId("SYSTEM")
	@ServicePath("/system")
	@RequestType(RequestType.ServiceRequestType.UPDATE)
	@Authentication(params = { "systemId", "sysConfig" }, required=true)
	public static class UpdateSysConfig
		extends CmpServiceRequest
	{
		private String systemId;
		private CmpSystemConfig sysConfig;
		private String sysConfigString;

		@ServiceParam(required = ServiceParam.Required.ALWAYS, allowEmpty = false, validationError = 1402)
		public String getSystemId()
			{ return systemId; }
		public void setSystemId(String systemId)
			{ this.systemId = systemId; }
		
		@ServiceParam(required = ServiceParam.Required.ALWAYS, allowEmpty = false, name = "sysConfig")
		public String getSysConfigString()
			{ return sysConfigString; }
		// Same rule as in CreateSysConfig: a non-null string that does not parse is logged and
		// clears sysConfigString.
		public void setSysConfig(String sysConfig)
		{
			sysConfigString = sysConfig;
			this.sysConfig = JsonUtil.forJsonString(sysConfig, CmpSystemConfig.class);
			if (sysConfigString != null && this.sysConfig == null)
			{
				logger.warn("Invalid system config string: {}", sysConfig);
				sysConfigString = null;
			}
		}
		
		public CmpSystemConfig getSysConfig()
			{ return sysConfig; }
		public void setSysConfig(CmpSystemConfig sysConfig)
		{
			this.sysConfig = sysConfig;
			sysConfigString = JsonUtil.toJsonString(sysConfig);
			if (sysConfigString == null && this.sysConfig != null)
			{
				logger.warn("Unable to convert system config to string");
				this.sysConfig = null;
			}
		}
	}

	@SubServiceId("SYSTEM")
	@ServicePath("/system")
	@RequestType(RequestType.ServiceRequestType.READ)
	@Authentication(params = "criteria", required = true)
	public static class QuerySysConfig
		extends CmpServiceRequest
	{
		private CmpSystemCriteria criteria;
		private String criteriaString;

		@ServiceParam(required = ServiceParam.Required.ALWAYS, allowEmpty = false, name = "criteria")
		public String getCriteriaString()
			{ return criteriaString; }
		/**
		 * A non-null criteria string that yields no CmpSystemCriteria is logged, and the string is
		 * cleared to null.
		 */
		public void setCriteria(String criteria)
		{
			criteriaString = criteria;
			this.criteria = JsonUtil.forJsonString(criteria, CmpSystemCriteria.class);
			if (criteriaString != null && this.criteria == null)
			{
				logger.warn("Invalid criteria: {}", criteria);
				criteriaString = null;
			}
		}
		
		public CmpSystemCriteria getCriteria()
			{ return criteria; }
		/**
		 * If serialization fails for a non-null criteria, the object is cleared too, so the two
		 * forms never disagree.
		 */
		public void setCriteria(CmpSystemCriteria criteria)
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
