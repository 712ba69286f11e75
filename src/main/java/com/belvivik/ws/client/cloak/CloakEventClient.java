package com.belvivik.ws.client.cloak;

import com.belvivik.enumeration.CloakEventType;
import com.belvivik.security.License;
import com.belvivik.util.ListUtil;
import com.belvivik.ws.client.common.AuthenticatedServiceClient;
import com.belvivik.ws.criteria.CloakEventCriteria;
import com.belvivik.ws.criteria.Queriable;
import com.belvivik.ws.data.CloakEventInfo;
import com.belvivik.ws.parameter.cloak.CloakEventServiceRequest;
import com.belvivik.ws.parameter.cloak.CloakEventServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Client for posting and querying cloak events. Every post overload ends in post(List), so the
 * null and empty rules and the single service request live in one place.
 */
public class CloakEventClient extends AuthenticatedServiceClient implements Queriable<CloakEventInfo, CloakEventCriteria> {

    public CloakEventClient(ServiceProxyManager manager) {
        super(manager);
    }

    /**
     * Post events.
     * 
     * @param event Events to be posted.
     * 
     * @return True if the events were posted successfully or there was nothing to post, otherwise false.
     * 
     */
    public boolean post(CloakEventInfo... event) {
        // A null array fails with status 100002. A call with no arguments gets an empty array
        // instead, and succeeds without any request.
        if (event == null) {
            logger.warn("Event cannot be null.");
            status = 100002;
            return false;
        } else if (event.length == 0) {
            logger.debug("Event list is empty.");
            return true;
        }
        
        return post(ListUtil.from(event));
    }

    /**
     * Post events.
     * 
     * @param events Events to be posted.
     * 
     * @return True if the events were posted successfully or there was nothing to post, otherwise false.
     * 
     */    
    public boolean post(List<CloakEventInfo> events) {
        if (events == null) {
            logger.warn("Events cannot be null.");
            status = 100002;
            return false;
        } else if (events.isEmpty()) {
            logger.debug("Event list is empty.");
            return true;
        }

        CloakEventServiceRequest.Post p = new CloakEventServiceRequest.Post();
        p.setEvents(events);
        CloakEventServiceResult.Post r = getResult(p, CloakEventServiceResult.Post.class);
        // Both a missing result and a nonzero result status count as failure.
        return r != null && r.status == 0;
    }
    
    /**
     * Create and post events.
     * 
     * @param type Types of events.
     * @param licenses Referred licenses.
     * 
     * @return True if the events were posted successfully, otherwise false.
     */
    public boolean post(CloakEventType type, License... licenses) {
        return post(type, ListUtil.from(licenses));
    }

    /**
     * Create and post events.
     * 
     * @param type Types of events.
     * @param licenses Referred licenses.
     * 
     * @return True if the events were posted successfully, otherwise false.
     */
    public boolean post(CloakEventType type, List<License> licenses) {
        // An empty license list builds no events and so reaches the empty-list success path in
        // post(List).
        if (type == null || licenses == null) {
            logger.warn("Type/licenses cannot be null.");
            status = 100002;
            return false;
        }
        
        List<CloakEventInfo> events = new LinkedList<>();
        for (License lic : licenses) {
            CloakEventInfo event = new CloakEventInfo();
            event.setType(type);
            // Each event takes its own timestamp as it is built, so events in one batch can differ
            // by a few milliseconds.
            event.setDate(new Date());
            event.setOwnerUsername(lic.getCreatorUsername());
            event.setRecipientUsername(lic.getRecipientUsername());
            event.setResourceId(lic.getResourceId());
            event.setResourceName(lic.getResourceName());
            events.add(event);
        }
        return post(events);
    }

    @Override
    public Long getCount(CloakEventCriteria criteria) {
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
        criteria.setLimit(0);

        CloakEventServiceRequest.Query p = new CloakEventServiceRequest.Query();
        p.setCriteria(criteria);
        CloakEventServiceResult.Query r = getResult(p, CloakEventServiceResult.Query.class);
        criteria.setOffset(offset);
        criteria.setLimit(limit);
        return r == null ? null : r.total;
    }

    @Override
    public List<CloakEventInfo> list(CloakEventCriteria criteria) {
        if (criteria == null) {
            logger.warn("Criteria cannot be null.");
            status = 100002;
            return null;
        }
        
        CloakEventServiceRequest.Query p = new CloakEventServiceRequest.Query();
        p.setCriteria(criteria);
        CloakEventServiceResult.Query r = getResult(p, CloakEventServiceResult.Query.class);
        if (r != null && r.list != null) {
            // merge is applied before the list goes back. A failed call or a result without a list
            // both return null.
            r.merge();
            return r.list;
        }
        return null;
    }

}
