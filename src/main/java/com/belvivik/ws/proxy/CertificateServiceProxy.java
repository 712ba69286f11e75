/*
 * Fetches certificate records through CertificateClient and keeps public certificates in the local
 * cache under CacheKeys.getCertificateKey(id). Lookups try that cache first with getCachedItem and
 * fall back to the client. Any public certificate that was fetched is written back with
 * putSmallStuffInCache. getPublicCerts is the shared parse-and-cache step behind the batch query.
 * Several methods set lastStatus to 100002 and return null or false when a required argument is
 * missing.
 */
package com.belvivik.ws.proxy;

import android.content.Context;
import android.text.TextUtils;

import com.belvivik.enumeration.SecurityCredentialStatus;
import com.belvivik.security.Certificate;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.ListUtil;
import com.belvivik.ws.client.UserCredential;
import com.belvivik.ws.client.common.CertificateClient;
import com.belvivik.ws.client.util.QueryUtil;
import com.belvivik.ws.criteria.CertificateCriteria;
import com.belvivik.ws.data.UserCertificateInfo;
import com.belvivik.ws.parameter.common.CertificateServiceRequest;
import com.belvivik.ws.parameter.common.CertificateServiceResult;
import com.belvivik.ws.proxy.parameter.GetCloakCertificateRequest;
import com.belvivik.ws.proxy.parameter.GetCloakCertificateResult;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CertificateServiceProxy extends ServiceProxy {
  protected static String sCERTIFICATE_PATH = "certificates";
  /**
   * Field initializers run after the super constructor returns, so getManager() is called on an
   * already constructed base, before setLastClient.
   */
  private CertificateClient client = new CertificateClient(getManager());

  public CertificateServiceProxy(ServiceProxyManager manager) {
    super(manager);
    setLastClient(client);
  }

  public CertificateServiceProxy(Context c) {
    super(c);
    setLastClient(client);
  }

  public List<UserCertificateInfo> query(CertificateCriteria criteria) {
    List<UserCertificateInfo> ret;
    if (criteria == null) {
      lastStatus = 100002;
      ret = null;
    } else {
      ret = QueryUtil.listAll(client, criteria);
    }
    return ret;
  }


  /**
   * Parses each record's public-key JSON. Records that do not parse are logged and skipped, so the
   * output can be shorter than the input. Each parsed certificate is cached as its raw JSON under
   * its own id, which later cache-first lookups by id can find.
   */
  public List<Certificate> getPublicCerts(List<UserCertificateInfo> userCertificateInfos) {
    List<Certificate> certs;
    if (userCertificateInfos == null) {
      certs = null;
    } else {
      certs = new ArrayList<>(userCertificateInfos.size());
      for (UserCertificateInfo uci : userCertificateInfos) {
        Certificate pk = JsonUtil.forJsonString(uci.getPublicKey(), Certificate.class);
        if (pk != null) {
          certs.add(pk);
          putSmallStuffInCache(CacheKeys.getCertificateKey(pk.getId()), uci.getPublicKey());
        } else {
          logger.error("User cert {} contains invalid public key.", uci.getId());
        }

      }
    }
    return certs;
  }

  public List<UserCertificateInfo> getByUser(String username, boolean publicKeyOnly) {
    List<UserCertificateInfo> result;
    if (TextUtils.isEmpty(username)) {
      lastStatus = 100002;
      result = null;
    } else {
      CertificateCriteria cc = new CertificateCriteria();
      cc.setUser(username);
      cc.setPublicKeyOnly(publicKeyOnly);
      result = client.list(cc);
    }

    return result;
  }


  public List<UserCertificateInfo> getByEndpoint(String username, String endpoint) {
    List<UserCertificateInfo> result;
    if (TextUtils.isEmpty(username) || TextUtils.isEmpty(endpoint)) {
      lastStatus = 100002;
      result = null;
    } else {
      CertificateCriteria cc = new CertificateCriteria();
      cc.setUser(username);
      cc.setEndpointId(endpoint);
      result = client.list(cc);
    }
    return result;
  }

  /**
   * Asks for the full record (publicKeyOnly false) limited to one match. Unlike the public-key
   * paths, the result is never cached.
   */
  public Certificate getSecretCertById(String certId) {
    Certificate cert;
    if (TextUtils.isEmpty(certId)) {
      cert = null;
      logger.warn("CertID cannot be empty.");
      lastStatus = 100002;
    } else {
      CertificateCriteria cc = new CertificateCriteria();
      cc.setPublicKeyOnly(false);
      cc.setId(certId);
      cc.setLimit(1);
      List<UserCertificateInfo> certificateInfo = client.list(cc);
      UserCertificateInfo c = ListUtil.firstOf(certificateInfo);
      if (c != null)
        cert = c.getCertificate();
      else
        cert = null;
    }
    return cert;
  }

  /**
   * First pass: for each user, fetch only certificate ids and split them into cache hits and
   * misses. Second pass: fetch all misses in one request by a JSON id list. Example: users a and b
   * own ids [1,2] and [3], and only 2 is cached; the result is [c2] followed by the parsed
   * certificates for 1 and 3. Cached hits always come before fetched ones.
   */
  public List<Certificate> queryCertificatesForUsers(List<String> usernames, boolean signedOnly) {

    if (usernames == null || usernames.size() == 0) return null;

    List<Certificate> certs = new LinkedList<>();
    List<String> certIds = new LinkedList<String>();

    // With signedOnly, the status filter is a JSON array holding both NEW and SIGNED.
    SecurityCredentialStatus[] certStatuses = new SecurityCredentialStatus[2];
    certStatuses[0] = SecurityCredentialStatus.NEW;
    certStatuses[1] = SecurityCredentialStatus.SIGNED;

    String certStatusStr = JsonUtil.toJsonString(certStatuses);

    for (String uname : usernames) {

      CertificateCriteria ucri = new CertificateCriteria();
      ucri.setUser(uname);
      ucri.setIdOnly(true);
      if (signedOnly) {
        ucri.setStatus(certStatusStr);
      }
      List<String> ids = client.listId(ucri);
      // One failed per-user listing drops everything collected so far and returns null.
      if (client.getLastStatus() != 0 || ids == null) return null;

      for (String id : ids) {
        String ck = CacheKeys.getCertificateKey(id);
        Certificate c = getCachedItem(ck, Certificate.class, 0L);
        if (c != null) {
          certs.add(c);
        }
        else {
          certIds.add(id);
        }
      }

    }

    if (certIds.size() > 0) {
      String idStr = JsonUtil.toJsonString(certIds);
      CertificateCriteria criteria = new CertificateCriteria();
      criteria.setId(idStr);
      criteria.setPublicKeyOnly(true);
      List<UserCertificateInfo> pubCerts = client.list(criteria);
      // A failed batch fetch also returns null, discarding any cached hits already gathered.
      if (pubCerts == null)
        return null;

      List<Certificate> certificates = getPublicCerts(pubCerts);
      if (certificates != null) {
        certs.addAll(certificates);
      }
      else {
        logger.warn("Failed to obtain public keys.");
      }
    }
    return certs;
  }

  /**
   * The certificate fields are filled only when the response carries a public certificate. That
   * public certificate is cached per user. The status is copied from the last client call in every
   * non-null case.
   */
  public GetCloakCertificateResult getCloakCertificate(GetCloakCertificateRequest req) {
    GetCloakCertificateResult res;
    if (req == null || TextUtils.isEmpty(req.getUser())) {
      logger.warn("Request and username cannot be null/empty.");
      lastStatus = 100002;
      res = null;
    } else {
      res = new GetCloakCertificateResult();
      CertificateServiceRequest.RetrieveCloak p = new CertificateServiceRequest.RetrieveCloak();
      p.setUser(req.getUser());
      p.setPublicKeyOnly(req.getPublicKeyOnly());
      CertificateServiceResult.RetrieveCloak r = client.getResult(p,
        CertificateServiceResult.RetrieveCloak.class);
      if (r != null && r.pubcert != null) {
        putSmallStuffInCache(CacheKeys.getPublicCertCacheKey(req.getUser()), r.pubcert);
        res.setCertificate(r.cert);
        res.setPublicCertificate(r.pubcert);
      }
      res.setStatus(getLastStatus());
    }

    return res;
  }

  public String upload(String id, Certificate cert, Certificate pubcert) {
    return client.upload(id, cert, pubcert);
  }

  public boolean approve(String certId) {
    return client.approve(certId);
  }

  public boolean sign(String cert, String signature, String signingCertId) {
    return client.sign(cert, signature, signingCertId);
  }

  public Certificate getPublicCertificateById(String certId) {
    Certificate result;
    if (TextUtils.isEmpty(certId)) {
      lastStatus = 100002;
      result = null;
    } else if ((result = (Certificate) getCachedItem(CacheKeys.getCertificateKey(certId),
      Certificate.class, 0L)) == null) {
      result = client.getPublicCertById(certId);
      if (result != null) {
        putSmallStuffInCache(CacheKeys.getCertificateKey(certId), result);
      }
    }
    return result;
  }


  /**
   * Missing arguments fall back to the credential's user name or endpoint id, then to the literals
   * "user" and "epid". The result is "cache/certificates/<user>/ep-<endpoint>". getCredential() is
   * called even when both arguments are given.
   */
  public String getUserEndpointCertKey(String user, String endpointId) {


    UserCredential cred = getCredential();
    if (TextUtils.isEmpty(user)) {
      user = TextUtils.isEmpty(cred.getUserName()) ? "user" : cred.getUserName();
    }

    if (TextUtils.isEmpty(endpointId)) {
      endpointId = TextUtils.isEmpty(cred.endpointId) ? "epid" : cred.endpointId;
    }

    return CacheKeys.getKey(sCERTIFICATE_PATH, user, "ep-" + endpointId);

  }

  /**
   * Produces "cache/certificates/<owner>/<certId>". This is a different key from
   * CacheKeys.getCertificateKey, which uses "cache/certificate/<id>".
   */
  public String getCertificateKey(String owner, String certId) {
    return CacheKeys.getKey(sCERTIFICATE_PATH, owner, certId);
  }

}
