/*
 * Wraps the user web service: querying, counting and fetching users, and creating, updating and
 * deleting them. Queries go through list, which get reuses with a username-only criteria to fetch
 * one user. create and update first run the local Validator on both the user info and the profile,
 * and send the request only when neither check reports errors. Failures are reported through the
 * inherited status field, which the int-returning methods also return when no answer arrives.
 */
package com.belvivik.ws.client.common;

import com.belvivik.util.JsonUtil;
import com.belvivik.util.ListUtil;
import com.belvivik.util.StringUtil;
import com.belvivik.validator.Validator;
import com.belvivik.ws.criteria.Queriable;
import com.belvivik.ws.criteria.UserCriteria;
import com.belvivik.ws.data.UserInfo;
import com.belvivik.ws.data.UserProfileInfo;
import com.belvivik.ws.parameter.common.UserServiceRequest;
import com.belvivik.ws.parameter.common.UserServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

import java.util.List;

/**
 * Client for user operations
 *
 */
public class UserClient extends AuthenticatedServiceClient 
        implements Queriable<UserInfo, UserCriteria> {
    

    public UserClient(ServiceProxyManager s) {
        super(s);
    }

    /**
     * Offset and limit are zeroed so only the total comes back, then restored on the caller's
     * criteria. On failure the count is null, and a debug line records the last status message
     * and, when an answer exists, its request ID.
     */
    @Override
    public Long getCount(UserCriteria c) {
        Long count = null;
        if(c==null)
            status = 100002;
        else {
            logger.debug("Get count for criteria: {}", JsonUtil.toJsonString(c));
            // query the total only, then restore the caller's paging
            Integer offset = c.getOffset();
            Integer limit = c.getLimit();
            c.setOffset(0);
            c.setLimit(0);            
            UserServiceRequest.Query req =
                    new UserServiceRequest.Query();
            req.setCriteria(c);
            UserServiceResult.Query res =
                    getResult(req, UserServiceResult.Query.class);
            c.setOffset(offset);
            c.setLimit(limit);
            if(res!=null && res.status==0)
                count = res.total;
            else
                logger.debug("Get count failed for criteria: {}, status={}, requestId={}",
                        JsonUtil.toJsonString(c), getLastStatusMessage(),
                        res==null ? null : res.getRequestId());
        }
        return count;
    }

    /**
     * Returns null on null criteria, a failed call or a missing list. Otherwise res.merge() is
     * called on the result before its list is handed back.
     */
    @Override
    public List<UserInfo> list(UserCriteria c) {
        List<UserInfo> list = null;
        if(c==null) 
            status = 100002;
        else {
            UserServiceRequest.Query req =
                  new UserServiceRequest.Query();
            req.setCriteria(c);
            UserServiceResult.Query res =
                  getResult(req, UserServiceResult.Query.class);
            if(res!=null && res.status==0 && res.list!=null) {
                res.merge();
                list = res.list;
            }
        }
        return list;
    }
    
    /**
     * Returns the first user from a query on the username alone, or null if none matched or the
     * query failed.
     */
    public UserInfo get(String username) {
        UserInfo user = null;
        if(username==null||username.isEmpty()) {
            logger.warn("Null/empty username.");
            status = 100002;
        }
        else {
            UserCriteria uc = new UserCriteria();
            uc.setUsername(username);
            List<UserInfo> list = list(uc);
            user = ListUtil.firstOf(list);
        }
        return user;
    }
    
    /**
     * Errors from both checks are appended to validatorErrors when that list is given, and status
     * becomes 10000 if either check fails. Status is reset to 0 first so a value left by an
     * earlier call cannot block the request. When the request is sent, the new user ID is written
     * into info and the service's own status is returned. With no answer, the current status field
     * is returned.
     */
    public int create(UserInfo info, UserProfileInfo profile,
            List<Integer> validatorErrors) {
        if(info==null||profile==null) {
            logger.warn("User info and profile cannot be null.");
            status = 100002;
        }
        else {
            status = 0;
            Validator v = new Validator();
            List<Integer> ec = v.check(info);
            if(ec!=null&&!ec.isEmpty()) {
                if(validatorErrors!=null)
                    validatorErrors.addAll(ec);
                status = 10000;
            }
            ec = v.check(profile);
            if(ec!=null&&!ec.isEmpty()) {
                if(validatorErrors!=null)
                    validatorErrors.addAll(ec);
                status = 10000;
            }
            if(status!=0)
                logger.warn("Validation failed for new user {}",
                        JsonUtil.toJsonString(ec));
            else {
                UserServiceRequest.Create req =
                        new UserServiceRequest.Create();
                req.setInfo(info);
                req.setProfile(profile);
                UserServiceResult.Create res =
                        getResult(req, UserServiceResult.Create.class);
                if(res==null)
                    return status;
                info.setId(res.userId);
                return res.status;
            }
        }
        return status;
    }
    
    /**
     * Returns the service's status, or the status field when the username is empty or no answer
     * arrives.
     */
    public int delete(String username) {
        if(username==null||username.isEmpty()) {
            logger.warn("Null/empty username.");
            status = 100002;
        }
        else {
            UserServiceRequest.Delete req =
                    new UserServiceRequest.Delete();
            req.setUser(username);
            UserServiceResult.Delete res =
                    getResult(req, UserServiceResult.Delete.class);
            return res==null?status:res.status;
        }
        return status;
    }
    
    /**
     * At least one of info and profile is required. The missing one is replaced with an empty
     * object so that both can be validated and sent.
     */
    public int update(String user, UserInfo info, UserProfileInfo profile,
            List<Integer> validatorErrors) {
        if(info==null&&profile==null) {
            logger.warn("User info and profile cannot be both null for update.");
            status = 100002;
        }
        else {
            if(info==null)
                info = new UserInfo();
            if(profile==null)
                profile = new UserProfileInfo();
            // With no user given, the target falls back to info's ID, then to its username. If
            // neither is set, the call stops with 100002 before validation.
            if(StringUtil.isNullOrEmpty(user)) {
                if(!StringUtil.isNullOrEmpty(info.getId()))
                    user = info.getId();
                else if(!StringUtil.isNullOrEmpty(info.getUsername()))
                    user = info.getUsername();
                else if(StringUtil.isNullOrEmpty(info.getId())) {
                    logger.warn("User not specified.");
                    status = 100002;
                    return status;
                }
            }
            // Validation follows create: errors from both checks are collected, and either failure
            // sets 10000 and skips the request.
            status = 0;
            Validator v = new Validator();
            List<Integer> ec = v.check(info);
            if(ec!=null&&!ec.isEmpty()) {
                if(validatorErrors!=null)
                    validatorErrors.addAll(ec);
                status = 10000;
            }
            ec = v.check(profile);
            if(ec!=null&&!ec.isEmpty()) {
                if(validatorErrors!=null)
                    validatorErrors.addAll(ec);
                status = 10000;
            }
            if(status!=0)
                logger.warn("Validation failed for user update {}",
                        JsonUtil.toJsonString(ec));
            else {
                UserServiceRequest.Update req =
                        new UserServiceRequest.Update();
                req.setInfo(info);
                req.setProfile(profile);
                req.setUser(user);
                UserServiceResult.Update res =
                        getResult(req, UserServiceResult.Update.class);
                return res==null?status:res.status;
            }
        }
        return status;
    }
}
