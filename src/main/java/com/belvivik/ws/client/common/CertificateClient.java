/*
 * Wraps the certificate service in typed calls: each method checks its arguments, builds a
 * CertificateServiceRequest variant, sends it through the inherited getResult and maps the
 * matching CertificateServiceResult to a plain value. Failure comes back as null or false, with
 * the code left in the inherited status field; bad arguments set it to 100002 without any request.
 * The query methods share the criteria object with the caller, and getCount and listId change it
 * in place. getPublicCertById builds on list, and approve, revoke and suspend delegate to update
 * with a fixed credential status.
 */
package com.belvivik.ws.client.common;

import com.belvivik.enumeration.SecurityCredentialStatus;
import com.belvivik.security.Certificate;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.criteria.CertificateCriteria;
import com.belvivik.ws.criteria.Queriable;
import com.belvivik.ws.data.UserCertificateInfo;
import com.belvivik.ws.parameter.common.CertificateServiceRequest;
import com.belvivik.ws.parameter.common.CertificateServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

import java.util.List;

public class CertificateClient extends AuthenticatedServiceClient
    implements Queriable<UserCertificateInfo, CertificateCriteria> {

  public CertificateClient(ServiceProxyManager serviceProxyManager) {
    super(serviceProxyManager);
  }

  /**
   * Counts matches by sending the caller's criteria with offset and limit both forced to 0 and
   * reading only result.total. The original paging values are restored after the call so the same
   * criteria can still drive list. Returns null for null criteria or a null result.
   */
  @Override
  public Long getCount(CertificateCriteria criteria) {
    Long count = null;

    if (criteria == null) {
      status = 100002;
    } else {
      Integer offset = criteria.getOffset();
      Integer limit = criteria.getLimit();
      criteria.setOffset(0);
      criteria.setLimit(0);

      CertificateServiceRequest.Query request = new CertificateServiceRequest.Query();
      request.setCriteria(criteria);

      CertificateServiceResult.Query result = this.getResult(request, CertificateServiceResult.Query.class);

      criteria.setOffset(offset);
      criteria.setLimit(limit);

      if (result != null) {
        count = result.total;
      }
    }

    return count;
  }
  
  @Override
  public List<UserCertificateInfo> list(CertificateCriteria criteria) {
    List<UserCertificateInfo> list = null; 
    
    if(criteria == null) {
      status = 100002;
    } else {
      CertificateServiceRequest.Query request = new CertificateServiceRequest.Query();
      request.setCriteria(criteria);
      
      CertificateServiceResult.Query result = this.getResult(request, CertificateServiceResult.Query.class);
      
      if(result != null) {
        // merge() runs on the result before its list is handed back; the list itself is not
        // null-checked, so a result without a list yields null.
        result.merge();
        list = result.list;
      }
    }
    
    return list;
  }
  
  public List<String> listId(CertificateCriteria criteria) {
    List<String> list = null; 
    
    if(criteria == null) {
      status = 100002;
    } else {
      // Asks the service for identifiers only; the flag stays set on the caller's criteria after
      // the call returns.
      criteria.setIdOnly(true);
      
      CertificateServiceRequest.Query request = new CertificateServiceRequest.Query();
      request.setCriteria(criteria);
      
      CertificateServiceResult.Query result = this.getResult(request, CertificateServiceResult.Query.class);
      
      if(result != null) {
        list = result.ids;
      }
    }
    
    return list;
  }

  /**
   * Looks up one certificate through list with an ID and public-key-only criteria, then parses the
   * JSON public key of the first returned entry into a Certificate. Further entries are ignored,
   * and a null or empty list gives null.
   */
  public Certificate getPublicCertById(String certId) {
    Certificate certificate = null;

    if (StringUtil.isNullOrEmpty(certId)) {
      logger.warn("Cert ID cannot be null/empty");
      status = 100002;
    } else {
      CertificateCriteria c = new CertificateCriteria();
      c.setId(certId);
      c.setPublicKeyOnly(true);

      List<UserCertificateInfo> info = this.list(c);

      if (info != null && !info.isEmpty()) {
        certificate = JsonUtil.forJsonString(info.get(0).getPublicKey(), Certificate.class);
      }
    }

    return certificate;
  }

  public CertificateServiceResult.Create create(String epid) {
    return create(epid, null);
  }

  /**
   * A null backup is passed to the request as is; when the returned status is 10000, the request's
   * validator errors are copied to the inherited validatorErrors field.
   */
  public CertificateServiceResult.Create create(String epid, Boolean backup) {
    CertificateServiceRequest.Create request = new CertificateServiceRequest.Create();
    request.setEndpointId(epid);
    request.setBackup(backup);

    CertificateServiceResult.Create result = this.getResult(request, CertificateServiceResult.Create.class);

    if (result == null) {
      result = null;
    } else {
      if (result.status == 10000) {
        validatorErrors = request.getValidatorErrors();
      }
    }

    return result;
  }

  public String upload(String epid, Certificate cert, Certificate pubcert) {
    String certStatus = null;

    if (StringUtil.isNullOrEmpty(epid)) {
      logger.warn("Endpoint ID cannot be null/empty.");
      status = 100002;
    } else if (pubcert == null) {
      logger.warn("Certificates must be provided for client side cert.");
      status = 100002;
    } else {
      logger.info("Creating client cert: epid={}", epid);
      CertificateServiceRequest.Create request = new CertificateServiceRequest.Create();
      request.setEndpointId(epid);
      // The backup flag is true exactly when a full certificate is supplied alongside the required
      // public one.
      request.setBackup(cert != null);
      request.setCertificate(cert);
      request.setPublicCertificate(pubcert);

      CertificateServiceResult.Create result = this.getResult(request,
          CertificateServiceResult.Create.class);

      if ((result != null) && result.status == 0) {
        // On status 0 the server-assigned ID from result.pubcert is written back onto both
        // supplied certificate objects, so callers see the new ID without another lookup. The
        // service's certificate status string is returned.
        pubcert.setId(result.pubcert.getId());

        if (cert != null) {
          cert.setId(result.pubcert.getId());
        }

        certStatus = result.certStatus;
      }
    }

    return certStatus;
  }

  /**
   * Returns true only when the service answers with status 0; an empty certId or a null status
   * sets 100002 and sends nothing. The parameter shadows the inherited field, hence this.status.
   */
  public boolean update(String certId, SecurityCredentialStatus status) {
    boolean success = false;

    if (StringUtil.isNullOrEmpty(certId) || status == null) {
      this.status = 100002;
    } else {
      CertificateServiceRequest.UpdateCert request = new CertificateServiceRequest.UpdateCert();
      request.setCertId(certId);
      request.setStatus(status);

      CertificateServiceResult.UpdateCert result = this.getResult(request,
          CertificateServiceResult.UpdateCert.class);

      if ((result != null) && (result.status == 0)) {
        success = true;
      }
    } 

    return success;
  }

  /**
   * Approval is expressed as moving the certificate to NEW.
   */
  public boolean approve(String certId) {
    return update(certId, SecurityCredentialStatus.NEW);
  }

  public boolean revoke(String certId) {
    return update(certId, SecurityCredentialStatus.REVOKED);
  }

  public boolean suspend(String certId) {
    return update(certId, SecurityCredentialStatus.SUSPENDED);
  }

  public boolean sign(String certId, String certSignature, String signingCertId) {
    boolean success = false;

    // Only null is rejected here; empty strings are still sent to the service.
    if ((certId == null) || (certSignature == null) || (signingCertId == null)) {
      status = 100002;
    } else {
      CertificateServiceRequest.Sign request = new CertificateServiceRequest.Sign();
      request.setCertSignature(certSignature);
      request.setCertId(certId);
      request.setSigningCertId(signingCertId);

      CertificateServiceResult.Sign result = this.getResult(request,
          CertificateServiceResult.Sign.class);

      if ((result != null) && (result.status == 0)) {
        success = true;
      }
    }

    return success;
  }

  public Certificate getCloakKey(String user, Boolean publicKeyOnly) {
    CertificateServiceRequest.RetrieveCloak request = new CertificateServiceRequest.RetrieveCloak();
    request.setUser(user);
    request.setPublicKeyOnly(publicKeyOnly);

    CertificateServiceResult.RetrieveCloak result = this.getResult(request,
        CertificateServiceResult.RetrieveCloak.class);

    // Returns the full certificate when the service supplied one, otherwise the public
    // certificate, or null when there was no result.
    return result == null ? null : (result.cert != null ? result.cert : result.pubcert);
  }

}
