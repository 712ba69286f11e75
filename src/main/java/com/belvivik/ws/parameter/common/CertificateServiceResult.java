/*
 * Result holders for the certificate service. Query carries certificates, user certificate infos,
 * ids and a total, and its merge attaches to each info the certificate with a matching id.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.security.Certificate;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.data.UserCertificateInfo;
import com.belvivik.ws.parameter.ServiceResult;

import java.util.List;

public class CertificateServiceResult extends ServiceResult {

	public static class Query extends CertificateServiceResult {
		
		public List<Certificate> cert;
		
		public List<UserCertificateInfo> list;
		
		public List<String> ids;
		
		public Long total;
		
		/**
		 * Runs only when both list and cert are set. For each info it scans cert and stops at the
		 * first id match, so later certificates with the same id are ignored. An info with no
		 * match keeps whatever certificate it already had; if that is null, the full cert list is
		 * logged at debug level.
		 */
		public void merge() {
			if (this.list != null && this.cert != null) {
				for (UserCertificateInfo info : list) {
					for (Certificate c : cert) {
						if (StringUtil.equal(c.getId(), info.getId(), true)) {
							info.setCertificate(c);
							logger.debug("Found matching certificate for {}", info.getId());
							break;
						}
					}
					if (info.getCertificate() == null) {
						logger.debug("No matching certificate found for {}", info.getId());
						logger.debug(JsonUtil.toJsonString(cert));
					}
				}
			}
		}

	}
	
	public static class UpdateCert extends CertificateServiceResult {

	}
	
	public static class Sign extends CertificateServiceResult {

	}
	
	public static class Create extends CertificateServiceResult {
		public Certificate cert;
		public Certificate pubcert;
		public String certStatus;
	}
	
	public static class RetrieveCloak extends CertificateServiceResult {
		
		public Certificate cert;
		
		public Certificate pubcert;
	}

}
