/*
 * Holds the parameters for the authenticated cloak license service: Query reads licenses by
 * criteria, Upload creates them from a JSON list, and Update changes them by criteria. Each JSON
 * parameter is kept both as an object and as its string, and each setter fills the other form.
 * Only the string getters are marked as service parameters. Update extends Query, so it reuses the
 * criteria field and setters and adds two optional numeric values.
 */
package com.belvivik.ws.parameter.cloak;

import com.belvivik.security.License;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.criteria.CloakLicenseCriteria;
import com.belvivik.ws.parameter.ServiceRequest;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

@Version( 0.8 )
@ServicePath( "/clklic" )
@ServiceName( "CloakLicenseService" )
@Authentication(required = true)
public class CloakLicenseServiceRequest
	extends ServiceRequest
{
	@RequestType(RequestType.ServiceRequestType.READ)
	@Authentication(params = "criteria")
	public static class Query
		extends CloakLicenseServiceRequest
	{
		private CloakLicenseCriteria criteria;
		private String criteriaString;
		
		public CloakLicenseCriteria getCriteria()
			{ return criteria; }
		
		public void setCriteria( CloakLicenseCriteria criteria )
		{
			this.criteria = criteria;
			this.criteriaString = JsonUtil.toJsonString(criteria);
		}
		
		@ServiceParam(name = "criteria", required = ServiceParam.Required.ALWAYS, validationError = 1005, allowEmpty = false)
		public String getCriteriaString()
			{ return criteriaString; }
		/**
		 * Parses the criteria string. A non-empty string that yields no object is logged, and
		 * criteriaString becomes null, so the required "criteria" parameter reads as absent. Null
		 * or empty input is stored without a warning.
		 */
		public void setCriteria(String criteriaString)
		{
			this.criteriaString = criteriaString;
			this.criteria = JsonUtil.forJsonString(criteriaString, CloakLicenseCriteria.class);
			if (this.criteria == null && ! StringUtil.isNullOrEmpty(criteriaString))
			{
				logger.warn("Invalid criteria string: {}", criteriaString);
				this.criteriaString = null;
			}
		}
	}
	/**
	 * Request that contains a JSON string of license data
	 */
	@RequestType(RequestType.ServiceRequestType.CREATE)
	@Authentication(params = "license")
	public static class Upload
		extends CloakLicenseServiceRequest
	{
		private List<License> licenses;
		private String licenseString;
		
		public List<License> getLicenses()
			{ return licenses; }
		
		public void setLicenses( List<License> licenses )
		{
			this.licenses = licenses;
			this.licenseString = JsonUtil.toJsonString(licenses);
		}
		
		/**
		 * Uses validation error 4038 instead of the 1005 used for the criteria parameter, so a
		 * missing or empty license list is reported with its own code.
		 */
		@ServiceParam(name ="license", required = ServiceParam.Required.ALWAYS, validationError = 4038, allowEmpty = false)
		public String getLicenseString()
			{ return licenseString; }
		/**
		 * Parses the JSON into a List<License>. As with criteria, a non-empty string that does not
		 * parse is logged and clears licenseString, while getLicenses keeps whatever the parse
		 * returned.
		 */
		public void setLicenses(String licenses)
		{
			this.licenseString = licenses;
			this.licenses = JsonUtil.forJsonString(licenses, new TypeReference<List<License>>(){});
			if (this.licenses == null && ! StringUtil.isNullOrEmpty(licenses))
			{
				logger.warn("Invalid license string: {}", licenses);
				this.licenseString = null;
			}
		}
	}
	
	/**
	 * Inherits the required "criteria" parameter from Query and adds validFrom and expiry. All
	 * three are listed as authentication parameters.
	 */
	@RequestType(RequestType.ServiceRequestType.UPDATE)
	@Authentication(params = {"criteria", "validFrom", "expiry"})
	public static class Update
		extends Query
	{
		private Long validFrom;
		private Long expiry;

		// Optional parameter; no required flag is set, unlike criteria.
		@ServiceParam
		public Long getValidFrom()
			{ return validFrom; }
		public void setValidFrom( Long validFrom )
			{ this.validFrom = validFrom; }

		@ServiceParam
		public Long getExpiry()
			{ return expiry; }
		public void setExpiry( Long expiry )
			{ this.expiry = expiry; }
	}
}
