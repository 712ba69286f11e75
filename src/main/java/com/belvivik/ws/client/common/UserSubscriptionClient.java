/*
 * User-customer counterpart of the company subscription client. It builds the same Query, Create
 * and Update requests, but stamps each with customer type USER and takes the customer ID from the
 * subscription's user ID. list enriches each returned subscription with its service, approver and
 * creator from lookups in the same result, with no company lookup. Invalid input or a failed call
 * leaves a code in the inherited status field and yields null or false.
 */
package com.belvivik.ws.client.common;

import com.belvivik.config.ServiceLicense;
import com.belvivik.util.ListUtil;
import com.belvivik.util.Processor;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.criteria.Queriable;
import com.belvivik.ws.criteria.SubscriptionCriteria;
import com.belvivik.ws.data.UserSubscriptionInfo;
import com.belvivik.ws.parameter.common.SubscriptionServiceRequest;
import com.belvivik.ws.parameter.common.SubscriptionServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

import java.util.Date;
import java.util.List;

/**
 * Client for user subscription operations
 *
 */
public class UserSubscriptionClient extends AuthenticatedServiceClient 
        implements Queriable<UserSubscriptionInfo, SubscriptionCriteria> {

    public UserSubscriptionClient(ServiceProxyManager s) {
        super(s);
    }

    /**
     * Zeroes the caller's offset and limit so only the total is requested, then restores them, so
     * an offset of 20 and a limit of 10 come back unchanged. The customer type USER stays set on
     * the criteria afterwards.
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
            c.setCustomerType("USER");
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
     * Sends the caller's criteria with its paging unchanged and fills each non-null subscription
     * in place, looking up its service and users by the IDs it holds. Null means the call failed
     * or returned no user subscriptions.
     */
    @Override
    public List<UserSubscriptionInfo> list(SubscriptionCriteria c) {
        SubscriptionServiceRequest.Query req =
                new SubscriptionServiceRequest.Query();
        c.setCustomerType("USER");
        req.setCriteria(c);
        SubscriptionServiceResult.Query res =
                getResult(req, SubscriptionServiceResult.Query.class);
        if(res!=null && res.userSubscriptions!=null) {
            ListUtil.process(res.userSubscriptions, 
                    new Processor<UserSubscriptionInfo>() {
                        @Override
                        public void process(UserSubscriptionInfo info) {
                            if(info!=null) {
                                info.setServiceInfo(res.services.get(
                                        info.getServiceId()));
                                info.setApprover(res.users.get(
                                        info.getApproverId()));
                                info.setCreator(res.users.get(
                                        info.getCreatorId()));
                            }
                        }
                    });
            return res.userSubscriptions;
        }
    
        return null;
    }
    
    /**
     * Null dates are left out, and the others go as epoch milliseconds. Any non-null answer writes
     * the new ID and status onto sub and returns the ID, whatever the answer's status field says.
     */
    public String subscribe(UserSubscriptionInfo sub) {
        String id = null;
        if(sub==null)
            status = 100002;
        else {
            String userId = sub.getUserId();
            String serviceId = sub.getServiceId();
            Date validFrom = sub.getValidFrom();
            Date expiry = sub.getExpiry();
            ServiceLicense license = sub.getServiceLicense();
            SubscriptionServiceRequest.Create req =
                    new SubscriptionServiceRequest.Create();
            req.setCustomerType("USER");
            req.setCustomerId(userId);
            req.setSubscriptionServiceId(serviceId);
            if(validFrom!=null)
                req.setValidFrom(validFrom.getTime());
            if(expiry!=null)
                req.setExpiry(expiry.getTime());
            req.setServiceLicense(license);
            SubscriptionServiceResult.Create res =
                    getResult(req, SubscriptionServiceResult.Create.class);
            if(res!=null) {
                sub.setId(res.id);
                sub.setStatus(res.subscriptionStatus);
                id = res.id;
            }
        }
        
        return id;
    }
    
    /**
     * Forwards sub's ID, status, dates and license to the field-level update.
     */
    public boolean update(UserSubscriptionInfo sub) {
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
    public boolean update(String subId, String status, Date validFrom, Date expiry,
            ServiceLicense license) {
        boolean ok = false;
        if(StringUtil.isNullOrEmpty(subId) || status==null)
            this.status = 100002;
        else {
            SubscriptionServiceRequest.Update req =
                    new SubscriptionServiceRequest.Update();
            req.setCustomerType("USER");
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
                // validatorErrors field. Only 0 returns true.
                if(res.status==10000)
                    validatorErrors = req.getValidatorErrors();
                if(res.status==0)
                    ok = true;
            }
        }
        
        return ok;
    }
}
