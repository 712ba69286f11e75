/*
 * Lists, counts, creates, updates and removes system configurations through the CMP service's
 * request and result pairs. Each method checks its arguments first; when one is null or empty, it
 * sets status 100002 and returns null or false without sending anything. Otherwise it builds the
 * matching request, sends it through getResult and maps the result. The query methods return the
 * total or the info list, and the change methods return true only when a result came back with
 * status 0.
 */
package com.belvivik.ws.client.cmp;

import com.belvivik.config.CmpSystemConfig;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.client.common.AuthenticatedServiceClient;
import com.belvivik.ws.criteria.CmpSystemCriteria;
import com.belvivik.ws.criteria.Queriable;
import com.belvivik.ws.data.CmpConfigInfo;
import com.belvivik.ws.parameter.cmp.CmpServiceRequest;
import com.belvivik.ws.parameter.cmp.CmpServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

import java.util.List;

/**
 * Client library for CMP system configuration service.
 */
public class CmpSystemConfigClient extends AuthenticatedServiceClient implements Queriable<CmpConfigInfo, CmpSystemCriteria> {
    
    public CmpSystemConfigClient(ServiceProxyManager manager) {
        super(manager);
    }

    @Override
    public Long getCount(CmpSystemCriteria c) {
        if (c == null) {
            logger.warn("Criteria cannot be null.");
            status = 100002;
            return null;
        }
        
        // Cache offset/limit
        Integer offset = c.getOffset();
        Integer limit = c.getLimit();

        // Set offset/limit to 0 for count
        c.setOffset(0);
        c.setLimit(0);

        CmpServiceRequest.QuerySysConfig p = new CmpServiceRequest.QuerySysConfig();
        p.setCriteria(c);
        CmpServiceResult.QuerySysConfig r = getResult(p, CmpServiceResult.QuerySysConfig.class);
        c.setOffset(offset);
        c.setLimit(limit);
        return r == null ? null : r.total;
    }

    @Override
    public List<CmpConfigInfo> list(CmpSystemCriteria c) {
        if (c == null) {
            logger.warn("Criteria cannot be null.");
            status = 100002;
            return null;
        }
        
        CmpServiceRequest.QuerySysConfig p = new CmpServiceRequest.QuerySysConfig();
        p.setCriteria(c);
        CmpServiceResult.QuerySysConfig r = getResult(p, CmpServiceResult.QuerySysConfig.class);
        // Unlike getCount, this sends the criteria's own offset and limit unchanged.
        return r == null ? null : r.info;
    }
    
    /**
     * Create system configuration.
     * 
     * @param conf System configuration to be added.
     * @return True if success, otherwise false.
     */
    public boolean create(CmpSystemConfig conf) {
        if (conf == null) {
            logger.warn("System configuration cannot be null.");
            status = 100002;
            return false;
        }
        
        CmpServiceRequest.CreateSysConfig p = new CmpServiceRequest.CreateSysConfig();
        p.setSysConfig(conf);
        CmpServiceResult.CreateSysConfig r = getResult(p, CmpServiceResult.CreateSysConfig.class);
        // A null result and any non-zero status both give false.
        return r != null && r.status == 0;
    }

    /**
     * Update system configuration.
     * 
     * @param systemId System ID to be updated.
     * @param conf Configuration to update.
     * @return True if success, otherwise false.
     */
    public boolean update(String systemId, CmpSystemConfig conf) {
        // The ID must be non-empty and the config present; if either check fails, nothing is sent.
        if (StringUtil.isNullOrEmpty(systemId) || conf == null) {
            logger.warn("System ID and config cannot be null/empty.");
            status = 100002;
            return false;
        }
        
        CmpServiceRequest.UpdateSysConfig p = new CmpServiceRequest.UpdateSysConfig();
        p.setSystemId(systemId);
        p.setSysConfig(conf);
        CmpServiceResult.UpdateSysConfig r = getResult(p, CmpServiceResult.UpdateSysConfig.class);
        return r != null && r.status == 0;
    }
    
    /**
     * Remove system configuration.
     * 
     * @param systemId System ID to be removed.
     * @return True if success, otherwise false.
     */
    public boolean remove(String systemId) {
        if (StringUtil.isNullOrEmpty(systemId)) {
            logger.warn("System ID cannot be null/empty.");
            status = 100002;
            return false;
        }
        
        // Removal sends only the system ID, with no configuration attached.
        CmpServiceRequest.RemoveSysConfig p = new CmpServiceRequest.RemoveSysConfig();
        p.setSystemId(systemId);
        CmpServiceResult.RemoveSysConfig r = getResult(p, CmpServiceResult.RemoveSysConfig.class);
        return r != null && r.status == 0;
    }
    
}
