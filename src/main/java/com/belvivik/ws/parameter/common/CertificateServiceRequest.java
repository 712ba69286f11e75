/*
 * Request parameter holders for the certificate service, where each nested class pairs a request
 * type, a path and an authentication params list with annotated getters. Update is an empty base
 * that carries the UPDATE type for UpdateCert and Sign. Create and Query keep each JSON-backed
 * value in two forms, a parsed object and its string, which paired setters keep in step; the
 * string getter is the one annotated as the parameter. Create also tightens validate after the
 * inherited checks and shortens the certificate when parameters are logged.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.enumeration.SecurityCredentialStatus;
import com.belvivik.security.Certificate;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.SubServiceId;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.criteria.CertificateCriteria;
import com.belvivik.ws.parameter.ServiceRequest;

import java.util.Map;

@ServiceName("CertificateService")
@ServicePath("/cert")
@Version(supported = 0.3, value = 0.6)
@Authentication(required = true)
public class CertificateServiceRequest extends ServiceRequest {

	/**
	 * Carries only the UPDATE request type; its subclasses supply the paths and parameters.
	 */
	@RequestType(RequestType.ServiceRequestType.UPDATE)
	public static class Update extends CertificateServiceRequest {

	}

	@ServicePath("/{certId}")
	@Authentication(params = { "certId", "status" })
	@Version(supported = 0.5, value = 0.5)
	public static class UpdateCert extends Update {

		private String certId;

		private SecurityCredentialStatus status;

		@ServiceParam(type = ServiceParam.Type.PATH, validationError = 4004)
		public String getCertId() {
			return certId;
		}

		public void setCertId(String certId) {
			this.certId = certId;
		}

		@ServiceParam(allowEmpty = false, excludes = { "PENDING", "SIGNED" }, required = ServiceParam.Required.ALWAYS, validationError = 4002)
		public SecurityCredentialStatus getStatus() {
			return status;
		}

		public void setStatus(SecurityCredentialStatus status) {
			this.status = status;
		}

		// Overload for text input that converts the value to the enum through StringUtil.getEnum,
		// so both setters fill the same field.
		public void setStatus(String status) {
			this.status = StringUtil.getEnum(SecurityCredentialStatus.class,status);
		}

	}

	@ServicePath("/sign/{certId}/{certSig}/{sigCertId}")
	@Authentication(params = { "certId", "certSig", "sigCertId" })
	@SubServiceId("SIGN")
	public static class Sign extends Update {

		protected String certId;

		protected String certSig;

		protected String sigCertId;

		@ServiceParam(type = ServiceParam.Type.PATH, validationError = 4004)
		public String getCertId() {
			return certId;
		}

		public void setCertId(String cid) {
			this.certId = cid;
		}

		// The getter names differ from the path variables, so the annotation names certSig
		// explicitly to match the path template; getSigningCertId does the same for sigCertId.
		@ServiceParam(type = ServiceParam.Type.PATH, name = "certSig", validationError = 4005)
		public String getCertSignature() {
			return certSig;
		}

		public void setCertSignature(String sig) {
			this.certSig = sig;
		}

		@ServiceParam(type = ServiceParam.Type.PATH, name = "sigCertId", validationError = 4006)
		public String getSigningCertId() {
			return sigCertId;
		}

		public void setSigningCertId(String id) {
			this.sigCertId = id;
		}

	}

	@Authentication(params = { "epid", "backup", "cert", "pubcert" })
	@RequestType(RequestType.ServiceRequestType.CREATE)
	@Version(0.6)
	public static class Create extends CertificateServiceRequest {

		private String epid = null;

		private Boolean backup = null;

		private Certificate cert = null;

		private String certString = null;

		private Certificate pubcert = null;

		private String pubcertString = null;

		@Override
		public int validate() {
			int stat = super.validate();
			if (stat == 0) {
				if (this.cert != null) {
					if (this.pubcert == null) {
						logger.warn("Cert and pubcert must be both present for client generated cert.");
						stat = 4031;
					} else if (StringUtil.isNullOrEmpty(cert.getPassphrase())) {
						logger.warn("Passphrase not supplied with cert.");
						stat = 4029;
					} else {
						stat = 0;
					}
				} else {
					stat = 0;
				}
			}
			return stat;
		}

		@Override
		protected void logParameters(Map<String, Object> paramValues) {
			if (paramValues != null) {
				// Log only a shortened certificate, then restore the original value
				Object obj = paramValues.get("cert");
				if (obj != null)
					paramValues.put("cert", ((String) obj).substring(0, 20) + " ... stripped");
				super.logParameters(paramValues);
				if (obj != null)
					paramValues.put("cert", obj);
			}
		}

		@ServiceParam(name = "epid")
		public String getEndpointId() {
			return epid;
		}

		public void setEndpointId(String epid) {
			this.epid = epid;
		}

		@ServiceParam
		public Boolean getBackup() {
			return backup;
		}

		public void setBackup(Boolean backup) {
			this.backup = backup;
		}

		// Parsed form only; the annotated string getter below is what is exposed as the cert
		// parameter.
		public Certificate getCertificate() {
			return cert;
		}

		// Serializes the object to JSON so that certString stays in step with cert.
		public void setCertificate(Certificate cert) {
			this.cert = cert;
			this.certString = JsonUtil.toJsonString(cert);
		}

		@ServiceParam(allowEmpty = false, name = "cert", validationError = 4031)
		public String getCertificateString() {
			return certString;
		}

		// Parses the JSON into cert. When parsing yields null for non-empty text, the string is
		// cleared too, so both forms read as absent. Null or empty text is stored as given.
		public void setCertificate(String cert) {
			this.certString = cert;
			this.cert = JsonUtil.forJsonString(cert, Certificate.class);
			if (this.cert == null) {
				if (!StringUtil.isNullOrEmpty(cert)) {
					logger.warn("Invalid certificate supplied.");
					this.certString = null;
				}
			}
		}

		public Certificate getPublicCertificate() {
			return pubcert;
		}

		public void setPublicCertificate(Certificate pubcert) {
			this.pubcert = pubcert;
			this.pubcertString = JsonUtil.toJsonString(pubcert);
		}

		@ServiceParam(allowEmpty = false, name = "pubcert", validationError = 4031)
		public String getPublicCertificateString() {
			return pubcertString;
		}

		// Applies the same parsing rule as setCertificate(String) to the public certificate; the
		// rejected text is included in the warning.
		public void setPublicCertificate(String cert) {
			this.pubcertString = cert;
			this.pubcert = JsonUtil.forJsonString(cert, Certificate.class);
			if (this.pubcert == null) {
				if (!StringUtil.isNullOrEmpty(cert)) {
					logger.warn("Invalid public certificate: {}", cert);
					this.pubcertString = null;
				}
			}
		}

	}

	@Authentication(params = { "criteria" })
	@RequestType(RequestType.ServiceRequestType.READ)
	@Version(supported = 0.5, value = 0.5)
	public static class Query extends CertificateServiceRequest {

		private CertificateCriteria criteria;

		private String criteriaString = null;

		public CertificateCriteria getCriteria() {
			return criteria;
		}

		public void setCriteria(CertificateCriteria criteria) {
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
			this.criteria = JsonUtil.forJsonString(criteria, CertificateCriteria.class);
		}
	}

	@Authentication(params = { "user", "publicKeyOnly" })
	@RequestType(RequestType.ServiceRequestType.READ)
	@ServicePath("/cloak")
	@SubServiceId("CLOAK")
	public static class RetrieveCloak extends CertificateServiceRequest {

		private String user;

		private Boolean publicKeyOnly;

		@ServiceParam
		public String getUser() {
			return user;
		}

		public void setUser(String user) {
			this.user = user;
		}

		@ServiceParam
		public Boolean getPublicKeyOnly() {
			return publicKeyOnly;
		}

		public void setPublicKeyOnly(Boolean publicKeyOnly) {
			this.publicKeyOnly = publicKeyOnly;
		}

	}

}
