/*
 * Result types for the root key service. Create returns the two certificates, and Recover starts
 * with empty lists of certificates and integer statuses. Query returns company certificate records
 * together with separate lists of certificates and issuers. Its merge method joins these lists by
 * id, attaching to each record its certificate and its issuer's user info.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.security.Certificate;
import com.belvivik.util.ListUtil;
import com.belvivik.util.Predicate;
import com.belvivik.ws.data.CompanyCertificateInfo;
import com.belvivik.ws.data.UserInfo;
import com.belvivik.ws.parameter.ServiceResult;

import java.util.LinkedList;
import java.util.List;

public class RootKeyServiceResult extends ServiceResult
{
    public static class Create extends RootKeyServiceResult
    {
        public Certificate cert;
        public Certificate pubcert;
    }
    
    public static class Query extends RootKeyServiceResult
    {
        public Long total;
        public List<CompanyCertificateInfo> info;
        public List<UserInfo> issuers;
        public List<Certificate> certificates;
        
        /**
         * Call this after info, certificates and issuers are filled; when info is null it does
         * nothing. For each record, ListUtil.findFirst picks the first certificate whose id equals
         * the record's id and the first issuer whose id equals its issuer id. For example, a
         * record with id "A" and certificates [B, A] gets certificate A.
         */
        public void merge()
        {
            if (this.info != null)
            {
                for (final CompanyCertificateInfo ccInfo : this.info)
                {
                    final String id = ccInfo.getId();
                    Certificate cert = ListUtil.findFirst(certificates, new Predicate<Certificate>()
                    {
                        @Override
                        public boolean of(Certificate cert)
                        {
                            // The null check skips null entries in the certificate list before
                            // their id is compared.
                            return (cert != null && cert.getId().equals(id));
                        }
                    });
                    ccInfo.setCertificate(cert);
                    
                    final String issuerId = ccInfo.getIssuerId();
                    UserInfo issuer = ListUtil.findFirst(issuers, new Predicate<UserInfo>()
                    {
                        @Override
                        public boolean of(UserInfo info)
                        {
                            // The null check skips null entries in the issuer list before their id
                            // is compared.
                            return (info != null && info.getId().equals(issuerId));
                        }
                    });
                    ccInfo.setIssuerInfo(issuer);
                }
            }
        }
    }
    
    public static class Update extends RootKeyServiceResult {}
    
    public static class Recover extends RootKeyServiceResult
    {
        /**
         * Both lists start empty rather than null, so entries can be added without creating the
         * lists first.
         */
        public List<Certificate> certificates = new LinkedList<Certificate>();
        public List<Integer> statuses = new LinkedList<Integer>();
    }
}
