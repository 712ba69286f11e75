/*
 * Wraps the subscription web service for company customers: each method builds a
 * SubscriptionServiceRequest, stamps it with customer type COMPANY, sends it through the inherited
 * getResult and maps the answer back. getCount and list share the Query request. getCount zeroes
 * the caller's paging to get only the total, while list joins the returned subscriptions with the
 * service, company and user lookups carried in the same result. Invalid input or a failed call
 * leaves a code in the inherited status field and yields null or false.
 */
package com.belvivik.ws.client.common;

import com.belvivik.config.ServiceLicense;
import com.belvivik.util.ListUtil;
import com.belvivik.util.Processor;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.criteria.Queriable;
import com.belvivik.ws.criteria.SubscriptionCriteria;
import com.belvivik.ws.data.CompanySubscriptionInfo;
import com.belvivik.ws.data.ServiceInfo;
import com.belvivik.ws.parameter.common.SubscriptionServiceRequest;
import com.belvivik.ws.parameter.common.SubscriptionServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Client for company subscription operations
 *
 */
public class SubscriptionClient extends AuthenticatedServiceClient 
    implements Queriable<CompanySubscriptionInfo, SubscriptionCriteria> {

    public SubscriptionClient(ServiceProxyManager s) {
        super(s);
    }
    
    /**
     * Null means the call failed or answered with a non-zero status. A successful answer without
     * services gives an empty list, so failure and an empty catalogue stay distinct.
     */
    public List<ServiceInfo> getServices() {
        SubscriptionServiceRequest.ListServices req =
                new SubscriptionServiceRequest.ListServices();
        SubscriptionServiceResult.ListServices res =
                getResult(req, SubscriptionServiceResult.ListServices.class);
        return res==null || res.status!=0 ? null : 
                res.services==null ? new LinkedList<>() : res.services;
    }

    /**
     * Offset and limit are saved, set to 0 for the call and then restored, so a caller paging at
     * offset 40, limit 20 keeps those values. The customer type COMPANY stays set on the caller's
     * criteria. Null criteria or a failed call gives null.
     */
    @Override
    public Long getCount(SubscriptionCriteria c) {
        Long count = null;
        if(c==null) {
            logger.warn("Criteria cannot be null");
            status = 100002;
        }
        else {
            // query the total only, then restore the caller's paging
            Integer offset = c.getOffset();
            Integer limit = c.getLimit();
            c.setOffset(0);
            c.setLimit(0);
            SubscriptionServiceRequest.Query req =
                    new SubscriptionServiceRequest.Query();
            c.setCustomerType("COMPANY");
            req.setCriteria(c);
            SubscriptionServiceResult.Query res =
                    getResult(req, SubscriptionServiceResult.Query.class);
            c.setOffset(offset);
            c.setLimit(limit);
            if(res!=null && res.status==0) 
                count = res.total;
        }
        return count;
    }

    /**
     * Sends the caller's paging unchanged and, unlike getCount, does not check the criteria for
     * null. Each non-null subscription is filled in place with its service, company, approver and
     * creator, looked up by its own IDs in the same result. Null means the call failed or no
     * company subscriptions came back.
     */
    @Override
    public List<CompanySubscriptionInfo> list(SubscriptionCriteria c) {
        SubscriptionServiceRequest.Query req =
                new SubscriptionServiceRequest.Query();
        c.setCustomerType("COMPANY");
        req.setCriteria(c);
        SubscriptionServiceResult.Query res =
                getResult(req, SubscriptionServiceResult.Query.class);
        if(res!=null && res.companySubscriptions!=null) {
            ListUtil.process(res.companySubscriptions, 
                    new Processor<CompanySubscriptionInfo>() {
                        @Override
                        public void process(CompanySubscriptionInfo info) {
                            if(info!=null) {
                                info.setServiceInfo(res.services.get(
                                        info.getServiceId()));
                                info.setCompany(res.companies.get(
                                        info.getCompanyId()));
                                info.setApprover(res.users.get(
                                        info.getApproverId()));
                                info.setCreator(res.users.get(
                                        info.getCreatorId()));
                            }
                        }
                    });
            return res.companySubscriptions;
        }
    
        return null;
    }
    
    /**
     * Dates go as epoch milliseconds and are left out when null. Any non-null answer writes the
     * new ID and subscription status onto sub and returns the ID, whatever the answer's status
     * field says.
     */
    public String subscribe(CompanySubscriptionInfo sub) {
        String id = null;
        if(sub==null)
            status = 100002;
        else {
            String companyId = sub.getCompanyId();
            String serviceId = sub.getServiceId();
            Date validFrom = sub.getValidFrom();
            Date expiry = sub.getExpiry();
            ServiceLicense license = sub.getServiceLicense();
            SubscriptionServiceRequest.Create req =
                    new SubscriptionServiceRequest.Create();
            req.setCustomerType("COMPANY");
            req.setCustomerId(companyId);
            req.setSubscriptionServiceId(serviceId);
            if(validFrom!=null)
                req.setValidFrom(validFrom.getTime());
            if(expiry!=null)
                req.setExpiry(expiry.getTime());
            req.setServiceLicense(license);
            SubscriptionServiceResult.Create res =
                    getResult(req, SubscriptionServiceResult.Create.class);
            if(res!=null) {
                sub.setStatus(res.subscriptionStatus);
                sub.setId(res.id);
                id = res.id;
            }
        }
        
        return id;
    }
    
    /**
     * Forwards sub's own ID, status, dates and license to the field-level update.
     */
    public boolean update(CompanySubscriptionInfo sub) {
        boolean ok = false;
        if(sub==null)
            status = 100002;
        else
            ok = update(sub.getId(), sub.getStatus(),
                    sub.getValidFrom(), sub.getExpiry(), sub.getServiceLicense());
        return ok;
    }
    
    /**
     * Needs a non-empty ID and a non-null status, else records 100002. The status parameter
     * shadows the field, hence this.status.
     */
    public boolean update(String subId, String status, Date validFrom,
            Date expiry, ServiceLicense license) {
        boolean ok = false;
        if(StringUtil.isNullOrEmpty(subId) || status==null)
            this.status = 100002;
        else {
            SubscriptionServiceRequest.Update req =
                    new SubscriptionServiceRequest.Update();
            req.setCustomerType("COMPANY");
            req.setStatus(status);
            req.setSubscriptionId(subId);
            req.setServiceLicense(license);
            if(validFrom!=null)
                req.setValidFrom(validFrom.getTime());
            if(expiry!=null)
                req.setExpiry(expiry.getTime());
            SubscriptionServiceResult.Update res =
                    getResult(req, SubscriptionServiceResult.Update.class);
            if(res!=null) {
                // On 10000 the request's validator errors are kept in the inherited
                // validatorErrors field. Only 0 counts as success.
                if(res.status==10000)
                    validatorErrors = req.getValidatorErrors();
                if(res.status==0)
                    ok = true;
            }
        }
        return ok;
    }
}
