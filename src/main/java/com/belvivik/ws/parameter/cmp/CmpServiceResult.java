/*
 * Response bodies for the CMP service, one nested type per request. CmpTransResult carries the raw
 * CMP reply as bytes and parses it on demand into a chosen type. CmpAuth adds the session, user,
 * company and subscription fields of an authentication. The SYSTEM create, update and remove
 * results add nothing to ServiceResult.
 */
package com.belvivik.ws.parameter.cmp;

import com.belvivik.config.CmpServiceConfig;
import com.belvivik.util.JsonUtil;
import com.belvivik.ws.cmp.params.CmpAuthResult;
import com.belvivik.ws.data.CmpConfigInfo;
import com.belvivik.ws.data.CompanyCertificateInfo;
import com.belvivik.ws.data.CompanySubscriptionInfo;
import com.belvivik.ws.data.UserProfileInfo;
import com.belvivik.ws.data.UserSubscriptionInfo;
import com.belvivik.ws.parameter.ServiceResult;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CmpServiceResult extends ServiceResult
{
	public static class TokenRequest
		extends CmpServiceResult
	{
		/**
		 * Token outcome: an error code with its message, or a token with its expiry.
		 */
		public int errorCode;
		public String errorMessage;
		public String token;
		public Date expiry;
	}
	
	public static class CmpTransResult
		extends CmpServiceResult
	{
		/**
		 * Raw CMP reply bytes; getTransResult parses them as JSON into the type the caller asks
		 * for.
		 */
		public byte[] cmpResult;
		
		@JsonIgnore
		public <T> T getTransResult(Class<T> cls)
			{ return JsonUtil.forJsonString(cmpResult, cls); }
	}

	public static class CmpAuth
		extends CmpTransResult
	{
		public String certId;
		public String companyId;
		public String circleId;
		public String userId;
		public String role;
		public String skey;
		public String sid;
		public String sessionToken;
		public String sessionTokenId;
		public List<CompanyCertificateInfo> companyCertificateInfo;
		public List<CompanySubscriptionInfo> companySubscriptions = null;
		public List<UserSubscriptionInfo> userSubscriptions = null;
		public Map<String, Object> details;
		public UserProfileInfo profile;
		public String username;
		public String pass;
		public Set<String> services;
		public String firstName;
		public String lastName;
		public String userStatus;
		public Boolean mfaPending;
		public String gatewayId;
		
		/**
		 * Parses cmpResult into CmpAuthResult on each call. The fields declared above are not read
		 * or filled here.
		 */
		@JsonIgnore
		public CmpAuthResult getCmpAuthResult()
			{ return getTransResult(CmpAuthResult.class); }
	}
	
	public static class GetConfig
		extends CmpServiceResult
	{
		public CmpServiceConfig cmpConfig;
	}
	
	public static class QuerySysConfig
		extends CmpServiceResult
	{
		public List<CmpConfigInfo> info;
		public Long total;
	}
	
	/**
	 * The three SYSTEM write results carry no fields of their own; only the ServiceResult fields
	 * are returned.
	 */
	public static class CreateSysConfig	extends CmpServiceResult {}
	public static class UpdateSysConfig	extends CmpServiceResult {}
	public static class RemoveSysConfig	extends CmpServiceResult {}
}
