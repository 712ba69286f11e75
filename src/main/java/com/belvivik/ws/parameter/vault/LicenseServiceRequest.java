/*
 * Declares the license service's request types, one nested class per operation. Each class's
 * annotations give its path template, request type, sub-service id and the properties used for
 * authentication, and its @ServiceParam getters name the values to check and the error code for a
 * bad value. The lookups build on Read, which adds the infoOnly flag. Each Revoke class subclasses
 * one lookup, keeping its parameters but marking the call as an update. Query, BatchCreate and
 * Create hold their payload both as posted JSON text and as parsed objects, and each setter
 * updates both.
 */
package com.belvivik.ws.parameter.vault;

import com.belvivik.security.License;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.SubServiceId;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.criteria.LicenseCriteria;
import com.belvivik.ws.parameter.ServiceRequest;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Date;
import java.util.List;

/**
 * Class-level defaults: every license request needs authentication, is named LicenseService and
 * sits under the /license base path.
 */
@Authentication(required=true)
@ServiceName("LicenseService")
@ServicePath("/license")
@Version(value=0.6, supported=0.2)
public class LicenseServiceRequest extends ServiceRequest {

	/**
	 * Signs one license: the license id comes from the path, and the signature and signing
	 * certificate id must both be present and non-empty.
	 */
	@Authentication(params={"licenseId","licenseSignature","signingCertId"})
	@ServicePath("/sign/{licenseId}")
	@RequestType(RequestType.ServiceRequestType.UPDATE)
	@SubServiceId("SIGN")
	@Version(0.3)
	public static class Update extends LicenseServiceRequest {
		// Filled from the {licenseId} path segment through getLicenseId/setLicenseId.
		protected String lic_id;
		protected String lic_sig;
		protected String sig_cert_id;

		@ServiceParam(type=ServiceParam.Type.PATH,validationError=4007)			// invalid license id 
		public String getLicenseId() {
			return lic_id;
		}
		@SuppressWarnings("javadoc")
		public void setLicenseId(String id) {
			lic_id = id;
		}
		@ServiceParam(allowEmpty=false, required=ServiceParam.Required.ALWAYS, validationError=4027)		// invalid license signature value
		public String getLicenseSignature() {
			return lic_sig;
		}
		@SuppressWarnings("javadoc")
		public void setLicenseSignature(String sig) {
			lic_sig = sig;
		}
		@ServiceParam(allowEmpty=false, required=ServiceParam.Required.ALWAYS, validationError=4006)		// invalid signing certificate id
		public String getSigningCertId() {
			return sig_cert_id;
		}
		@SuppressWarnings("javadoc")
		public void setSigningCertId(String id) {
			sig_cert_id = id;
		}
	}

	/**
	 * Each Revoke class inherits the getters and setters of the lookup it extends, so a revoke
	 * takes the same parameters as that read; only the request type changes to UPDATE.
	 */
	@RequestType(RequestType.ServiceRequestType.UPDATE)
	public static class RevokeByUser extends ReadByUser {
	}

	@RequestType(RequestType.ServiceRequestType.UPDATE)
	public static class RevokeByUserEndpoint extends ReadByUserEndpoint {
	}

	@RequestType(RequestType.ServiceRequestType.UPDATE)
	public static class RevokeByDocCert extends ReadByDocCert {
	}

	@RequestType(RequestType.ServiceRequestType.UPDATE)
	public static class RevokeById extends ReadById {
	}

	/**
	 * Extends ReadByUser, so a request here carries username and infoOnly as well as endpointId.
	 */
	@Authentication(params={"endpointId"})
	@ServicePath("/{endpointId}")
	@SubServiceId("BY_USER_EP")
	public static class ReadByUserEndpoint extends ReadByUser {
		protected String endpointId;

		@ServiceParam(type=ServiceParam.Type.PATH, validationError=7001)		// invalid endpoint identifier parameter
		public String getEndpointId() {
			return endpointId;
		}
		@SuppressWarnings("javadoc")
		public void setEndpointId(String id) {
			endpointId = id;
		}
	}

	@Authentication(params={"username"})
	@ServicePath("/u/{username}")
	@SubServiceId("BY_USER")
	public static class ReadByUser extends Read {
		protected String user;

		@ServiceParam(type=ServiceParam.Type.PATH, validationError=2006)			// invalid username parameter
		public String getUsername() {
			return user;
		}
		@SuppressWarnings("javadoc")
		public void setUsername(String username) {
			this.user = username; 
		}
	}

	/**
	 * The name attributes tie getDocumentItemId and getCertificateId to the {itemId} and {certId}
	 * placeholders, since the property names differ from them.
	 */
	@Authentication(params={"itemId","certId"})
	@ServicePath("/doc/{itemId}/{certId}")
	@SubServiceId("BY_DOC_CERT")
	public static class ReadByDocCert extends Read {
		protected String itemId;
		protected String certId;
		
		@ServiceParam(name="itemId",type=ServiceParam.Type.PATH,validationError=3007)	// invalid documentItemId parameter
		public String getDocumentItemId() {
			return itemId;
		}
		@SuppressWarnings("javadoc")
		public void setDocumentItemId(String id) {
			itemId = id;
		}
		@ServiceParam(name="certId",type=ServiceParam.Type.PATH,validationError=4004)	// invalid certificateId parameter
		public String getCertificateId() {
			return certId;
		}
		@SuppressWarnings("javadoc")
		public void setCertificateId(String id) {
			certId = id;
		}
	}

	/**
	 * Read request based on the license identifier.
	 */
	@Authentication(params={"licenseId"})
	@ServicePath("/id/{licenseId}")
	@SubServiceId("BY_ID")
	public static class ReadById extends Read {
		protected String licId;

		@ServiceParam(type=ServiceParam.Type.PATH, validationError=4007)			// invalid licenseId parameter
		public String getLicenseId() {
			return licId;
		}
		@SuppressWarnings("javadoc")
		public void setLicenseId(String id) {
			licId = id;
		}
	}

	/**
	 * Base class for any read from the service.
	 */
	@Authentication(params={"infoOnly"})
	@RequestType(RequestType.ServiceRequestType.READ)
	public static class Read extends LicenseServiceRequest {
		// Defaults to false when the parameter is absent, but the setter accepts null, so callers
		// of isInfoOnly may still see null.
		protected Boolean infoOnly = false;

		@ServiceParam(name="infoOnly")
		public Boolean isInfoOnly() {
			return infoOnly;
		}
		@SuppressWarnings("javadoc")
		public void setInfoOnly(Boolean b) {
			this.infoOnly = b;
		}
	}

	/**
	 * The criteria travel as a single JSON string parameter that must be present and non-empty;
	 * the parsed object is kept beside it.
	 */
	@Authentication(params={"criteria"})
	@RequestType(RequestType.ServiceRequestType.READ)
	public static class Query extends LicenseServiceRequest { 
		private LicenseCriteria criteria;
		
		private String criteriaString;

		/** Return the criteria */
		public LicenseCriteria getCriteria() {
			return criteria;
		}
		/** Set the criteria */
		public void setCriteria(LicenseCriteria c) {
			this.criteria = c;
			// Serialising here keeps criteriaString, the value that is validated, in step with an
			// object set directly.
			this.criteriaString = JsonUtil.toJsonString(c);
		}
		@ServiceParam(name="criteria",required=ServiceParam.Required.ALWAYS,allowEmpty=false,validationError=1005)	// invalid criteria parameter
		public String getCriteriaString() {
			return criteriaString;
		}
		/** Set the criteria */
		public void setCriteria(String c) {
			this.criteriaString = c; 
			// The raw string is kept exactly as given, and the object is parsed from it for the
			// service to use.
			this.criteria = JsonUtil.forJsonString(c, LicenseCriteria.class);
		}

	}

	/**
	 * Creates several licenses at once from a JSON array posted as the license parameter.
	 */
	@Authentication(params={"license"})
	@RequestType(RequestType.ServiceRequestType.CREATE)
	@SubServiceId("BATCH")
	public static class BatchCreate extends LicenseServiceRequest {
		private List<License> license;
		private String licenseString;
		
		public List<License> getLicense() {
			return license;
		}
		public void setLicense(List<License> license) {
			this.license = license;
			this.licenseString = JsonUtil.toJsonString(license);
		}
		@ServiceParam(name="license",required=ServiceParam.Required.ALWAYS,allowEmpty=false)
		public String getLicenseString() {
			return licenseString;
		}
		public void setLicense(String licenseString) {
			this.licenseString = licenseString;
			this.license = JsonUtil.forJsonString(licenseString, new TypeReference<List<License>>() {});
			// When non-empty text parses to no list, the string is cleared. The required,
			// non-empty license parameter then fails validation rather than passing with no
			// licenses behind it.
			if (this.license==null && !StringUtil.isNullOrEmpty(licenseString)) {
				logger.warn("Invalid license string: {}",licenseString);
				this.licenseString = null;
			} 
		}
	}

	/**
	 * Creates one license for the document item and certificate named in the path, from a JSON
	 * license body.
	 */
	@Authentication(params={"itemId","certId","license"})
	@ServicePath("/{itemId}/{certId}")
	@RequestType(RequestType.ServiceRequestType.CREATE)
	public static class Create extends LicenseServiceRequest {
		protected String itemId;
		protected String certId;
		protected String licenseString = null;		// original string as it was POST'd
		protected License license = null;			// license object created from string

		// Runs base validation first and checks dates only when it returns 0. By then license is
		// present, because setLicense(String) clears licenseString whenever no object results, and
		// the license parameter is required and non-empty.
		@Override
		public int validate() {
			int stat = super.validate();
			if (stat==0) {
				if (license.getExpiry()!=null) {
					// For example, an expiry of yesterday returns 1020. So does an expiry next
					// week with validFrom in two weeks. With no expiry, no date check runs, and a
					// null validFrom skips only the second test.
					if (license.getExpiry().before(new Date())) {
						logger.warn("License expires in the past? Not allowed.");
						return 1020;			// license already expired
					} else if (license.getValidFrom()!=null && license.getValidFrom().after(license.getExpiry())) {
						logger.warn("Expiration date is before effective date? Not allowed.");
						return 1020;			// effective date after expiration
					}
				}
			}
			return stat;
		}

		@ServiceParam(name="itemId",type=ServiceParam.Type.PATH,validationError=3007)	// invalid documentItemId parameter
		public String getDocumentItemId() {
			return itemId;
		}
		@SuppressWarnings("javadoc")
		public void setDocumentItemId(String id) {
			this.itemId = id;
		}
		@ServiceParam(name="certId",type=ServiceParam.Type.PATH,validationError=4004)	// invalid certificateId parameter
		public String getCertificateId() {
			return certId;
		}
		@SuppressWarnings("javadoc")
		public void setCertificateId(String id) {
			this.certId = id;
		}
		@ServiceParam(name="license",required=ServiceParam.Required.ALWAYS,allowEmpty=false,validationError=4038) // invalid license parameter
		public String getLicenseString() {
			return licenseString;
		}
		@SuppressWarnings("javadoc")
		public License getLicense() {
			return license;
		}
		@SuppressWarnings("javadoc")
		public void setLicense(License lic) {
			this.license = lic;
			this.licenseString = JsonUtil.toJsonString(lic);
		}
		@SuppressWarnings("javadoc")
		public void setLicense(String licStr) {
			try {
				this.license = JsonUtil.forJsonString(licStr, License.class);
			} catch (Exception e) {
				logger.warn("Failed to convert raw license data to license object.");
				this.license = null;
			}
			// The raw string is kept only when it produced a license, so a parse failure leaves
			// the required parameter empty and validation rejects it.
			this.licenseString = (license==null) ? null : licStr;
		}
	}

}
