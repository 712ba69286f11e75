/*
 * Manages company root certificates through the root key service. It counts and lists them,
 * fetches those of the logged-in user's company, creates a new one, changes its state, and
 * recovers user certificates. Listing calls merge on the reply before reading its info.
 * getRootCertificates builds its criteria from the credential's company ID and delegates to list.
 * activate, suspend and revoke are fixed-action forms of update. recover reports through
 * caller-supplied lists and an int code instead of a boolean.
 */
package com.belvivik.ws.client.common;

import com.belvivik.security.Certificate;
import com.belvivik.security.CryptoKeyType;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.criteria.Queriable;
import com.belvivik.ws.criteria.RootKeyCriteria;
import com.belvivik.ws.data.CompanyCertificateInfo;
import com.belvivik.ws.parameter.common.RootKeyServiceRequest;
import com.belvivik.ws.parameter.common.RootKeyServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

import java.util.Date;
import java.util.List;

/**
 * Provides client support for root key service.
 */
public class RootKeyClient extends AuthenticatedServiceClient 
    implements Queriable<CompanyCertificateInfo,RootKeyCriteria>
{
    public RootKeyClient(ServiceProxyManager manager)
    {
        super(manager);
    }
    
    @Override
    public Long getCount(RootKeyCriteria criteria)
    {
        // Stays null for a null criteria or when no reply comes back.
        Long count = null;
        if ( criteria == null )
        {
            status = 100002;
        }
        else
        {
            // The caller's offset and limit are saved, set to 0 for the count query, and restored
            // once the reply arrives.
            Integer offset = criteria.getOffset();
            Integer limit = criteria.getLimit();
            criteria.setOffset(0);
            criteria.setLimit(0);
            RootKeyServiceRequest.Query request = new RootKeyServiceRequest.Query();
            request.setCriteria(criteria);
            RootKeyServiceResult.Query response = getResult(request, RootKeyServiceResult.Query.class);
            criteria.setOffset(offset);
            criteria.setLimit(limit);
            if ( response != null )
            {
                // Any non-null reply supplies its total, whatever its status value.
                count = response.total;
            }
        }
        return count;
    }

    @Override
    public List<CompanyCertificateInfo> list(RootKeyCriteria criteria)
    {
        RootKeyServiceRequest.Query request = new RootKeyServiceRequest.Query();
        // The criteria are sent as given, with the caller's own paging.
        request.setCriteria(criteria);
        RootKeyServiceResult.Query response = getResult(request, RootKeyServiceResult.Query.class);
        List<CompanyCertificateInfo> info;
        if ( response != null && response.status == 0 )
        {
            // merge runs on the reply before info is read, and only a reply with status 0 reaches
            // it.
            response.merge();
            info = response.info;
        }
        else
        {
            info = null;
        }
        return info;
    }
    
    public List<CompanyCertificateInfo> getRootCertificates()
    {
        return getRootCertificates(false);
    }
    
    public List<CompanyCertificateInfo> getRootCertificates(boolean validOnly)
    {
        List<CompanyCertificateInfo> list;
        // Needs a credential with a company ID; without one the status is 100006 and the result is
        // null.
        if ( getUserCredential() == null || 
            StringUtil.isNullOrEmpty(getUserCredential().getCompanyId()) )
        {
            logger.warn("Company information is not available.");
            status = 100006;
            list = null;
        }
        else
        {
            RootKeyCriteria c = new RootKeyCriteria();
            c.setCompanyId(getUserCredential().getCompanyId());
            // validOnly adds three filters: status NEW or SIGNED as a JSON array string, plus
            // interval strings on expiry and validFrom. With now = 1000, expiry becomes "(1000,)"
            // and validFrom "(,1000)".
            if ( validOnly )
            {
                c.setStatus("[\"NEW\",\"SIGNED\"]");
                long now = new Date().getTime();
                c.setExpiry("(" + now + ",)");
                c.setValidFrom("(," + now + ")");
            }
            // Goes through list, so the result is null unless the reply status is 0.
            list = list(c);
        }
        return list;
    }
    
    public Certificate create(String companyId, Certificate cert)
    {
        Certificate certificate = null;
        if ( StringUtil.isNullOrEmpty(companyId) )
        {
            logger.warn("Company ID cannot be null/empty");
            status = 100002;
        }
        else
        {
            RootKeyServiceRequest.Create request = new RootKeyServiceRequest.Create();
            request.setCompanyId(companyId);
            // A null cert sends neither certificate field, only the company ID.
            if ( cert != null )
            {
                // A SECRET certificate is sent in full together with its public part; any other
                // type is sent only as the public certificate.
                if ( cert.getCertType() == CryptoKeyType.SECRET )
                {
                    request.setCertificate(cert);
                    request.setPublicCertificate(cert.getPublicCert());
                }
                else
                {
                    request.setPublicCertificate(cert);
                }
            }
            RootKeyServiceResult.Create response = getResult(request, RootKeyServiceResult.Create.class);
            if ( response != null && response.status == 0 )
            {
                // The ID is always read from pubcert and copied back into the caller's cert, so
                // the caller's object carries the new ID.
                String id = response.pubcert.getId();
                if ( cert != null )
                {
                    cert.setId(id);
                }
                // Returns the full certificate when the reply has one, otherwise the public one.
                certificate = (response.cert != null)
                    ? response.cert : response.pubcert;
            }
        }
        return certificate;
    }
    
    public boolean update(String certId, RootKeyServiceRequest.KeyAction action)
    {
        boolean result = false;
        if ( StringUtil.isNullOrEmpty(certId) || action == null )
        {
            status = 100002;
        }
        else
        {
            RootKeyServiceRequest.Update request = new RootKeyServiceRequest.Update();
            request.setCertId(certId);
            request.setAction(action);
            RootKeyServiceResult.Update response = getResult(request, 
                RootKeyServiceResult.Update.class);
            if ( response != null && response.status == 0 )
            {
                result = true;
            }
        }
        return result;
    }
    
    public boolean activate(String certId)
    {
        return update(certId, RootKeyServiceRequest.KeyAction.ACTIVATE);
    }
    
    public boolean suspend(String certId)
    {
        return update(certId, RootKeyServiceRequest.KeyAction.SUSPEND);
    }
    
    public boolean revoke(String certId)
    {
        return update(certId, RootKeyServiceRequest.KeyAction.REVOKE);
    }
    
    public int recover(String rootCertId, String passphrase,
        List<String> userCertIds, List<Integer> statuses, 
            List<Certificate> certificates)
    {
        int result;
        // rootCertId and a non-empty userCertIds are required, and statuses and certificates must
        // be non-null (they may be empty). Bad input returns 100002 without setting the status
        // field.
        if ( StringUtil.isNullOrEmpty(rootCertId) || userCertIds == null || 
                userCertIds.isEmpty() || statuses == null || 
                certificates == null )
        {
            result = 100002;
        }
        else
        {
            RootKeyServiceRequest.Recover request = 
                new RootKeyServiceRequest.Recover();
            request.setRootCertId(rootCertId);
            // The user certificate IDs are sent as one JSON string.
            request.setUserCertId(JsonUtil.toJsonString(userCertIds));
            RootKeyServiceResult.Recover response = 
                getResult(request, RootKeyServiceResult.Recover.class);
            if ( response != null && response.status == 0 )
            {
                // The output lists are cleared and refilled only on success; on failure they keep
                // whatever the caller passed in.
                statuses.clear();
                statuses.addAll(response.statuses);
                certificates.clear();
                certificates.addAll(response.certificates);
                result = 0;
            }
            else
            {
                // On failure the current value of the inherited status field is returned as the
                // result code.
                result = status;
            }
        }
        return result;
    }
}
