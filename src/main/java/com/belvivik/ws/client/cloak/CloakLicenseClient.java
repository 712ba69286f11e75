package com.belvivik.ws.client.cloak;

import com.belvivik.security.License;
import com.belvivik.util.ListUtil;
import com.belvivik.ws.client.common.AuthenticatedServiceClient;
import com.belvivik.ws.criteria.CloakLicenseCriteria;
import com.belvivik.ws.criteria.Queriable;
import com.belvivik.ws.data.CloakLicenseInfo;
import com.belvivik.ws.parameter.cloak.CloakLicenseServiceRequest;
import com.belvivik.ws.parameter.cloak.CloakLicenseServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Client library for Cloak license services.
 */
public class CloakLicenseClient extends AuthenticatedServiceClient implements Queriable<CloakLicenseInfo, CloakLicenseCriteria> {

    /** Constructor. */
    public CloakLicenseClient(ServiceProxyManager manager) {
        super(manager);
    }

    /**
     * Upload licenses into the cloak service.
     * 
     * @param licenses Licenses to be uploaded.
     * 
     * @return List of statuses corresponding to the license list, or null if there was failure in the service.
     * 
     */
    public List<Integer> upload(License... licenses) {
        return upload(ListUtil.from(licenses));
    }

    /**
     * Upload licenses into the cloak service.
     * 
     * @param licenses Licenses to be uploaded.
     * 
     * @return List of statuses corresponding to the license list, or null if there was failure in the service.
     * 
     */
    public List<Integer> upload(List<License> licenses) {
        // Null input returns null, as a service failure does; only status 100002 tells the two
        // apart. Empty input returns an empty list with no request.
        if (licenses == null) {
            logger.warn("License cannot be null.");
            status = 100002;
            return null;
        } else if (licenses.isEmpty()) {
            logger.info("License list is empty. Nothing to do.");
            return new LinkedList<>();
        }

        CloakLicenseServiceRequest.Upload p = new CloakLicenseServiceRequest.Upload();
        p.setLicenses(licenses);
        CloakLicenseServiceResult.Upload r = getResult(p, CloakLicenseServiceResult.Upload.class);
        // A failed call returns null rather than an empty list, so callers must check for null
        // before reading statuses.
        return r == null ? null : r.statuses;
    }
    
    @Override
    public Long getCount(CloakLicenseCriteria criteria) {
        if (criteria == null) {
            logger.warn("Criteria cannot be null.");
            status = 100002;
            return null;
        }

        // Cache offset/limit
        Integer offset = criteria.getOffset();
        Integer limit = criteria.getLimit();

        // Set offset/limit to 0 for count
        criteria.setOffset(0);
        // Zero offset and limit keep paging out of the count. The caller's criteria is restored
        // afterwards, even without a result.
        criteria.setLimit(0);

        CloakLicenseServiceRequest.Query p = new CloakLicenseServiceRequest.Query();
        p.setCriteria(criteria);
        CloakLicenseServiceResult.Query r = getResult(p, CloakLicenseServiceResult.Query.class);
        
        criteria.setOffset(offset);
        criteria.setLimit(limit);
        return r == null ? null : r.total;
    }

    /**
     * Lock license (set expiry to one day before the current time).
     * 
     * @param criteria Search criteria to identify license to lock.
     * @return True if successfully locked, otherwise false.
     */
    public boolean lock(CloakLicenseCriteria criteria) {
        // 86400000 ms = 24 × 60 × 60 × 1000, one day. The expiry lands in the past at call time,
        // and a null valid-from is sent.
        long exp = new Date().getTime() - 86400000L;    // Expire one day ago
        return update(criteria, null, new Date(exp));
    }

    /**
     * Unlock a license (set expiry to null).
     * @param criteria Search criteria to identify license to unlock.
     * @return True if successfully unlocked, otherwise false.
     */
    public boolean unlock(CloakLicenseCriteria criteria) {
        // Both dates are sent as null. This differs from lock only in the expiry.
        return update(criteria, null, null);
    }
    
    /**
     * Update valid-from date and expiry.
     * 
     * @param criteria Search criteria to identify license to update.
     * @param validFrom New valid-from date (may be null).
     * @param expiry New expiry date (may be null).
     * @return True if updated successfully, otherwise false.
     */
    public boolean update(CloakLicenseCriteria criteria, Date validFrom, Date expiry) {
        if (criteria == null) {
            logger.warn("Criteria cannot be null.");
            status = 100002;
            return false;
        }
        
        CloakLicenseServiceRequest.Update p = new CloakLicenseServiceRequest.Update();
        p.setCriteria(criteria);
        // Dates go over the wire as epoch milliseconds. A null date stays null instead of being
        // converted.
        p.setValidFrom(validFrom == null ? null : validFrom.getTime());
        p.setExpiry(expiry == null ? null : expiry.getTime());
        CloakLicenseServiceResult.Update r = getResult(p, CloakLicenseServiceResult.Update.class);
        // Success requires a result with status 0.
        return r != null && r.status == 0;
    }
    
    @Override
    public List<CloakLicenseInfo> list(CloakLicenseCriteria criteria) {
        if (criteria == null) {
            logger.warn("Criteria cannot be null.");
            status = 100002;
            return null;
        }

        CloakLicenseServiceRequest.Query p = new CloakLicenseServiceRequest.Query();
        p.setCriteria(criteria);
        CloakLicenseServiceResult.Query r = getResult(p, CloakLicenseServiceResult.Query.class);
        return r == null ? null : r.list;
    }

}
