/*
 * Wraps the remote rights client for sharing and access queries, with a local cache in front of
 * the read paths. The list methods first try the cache, using an entry only if it is under a day
 * old and not stale. Otherwise they query the server, store the reply and merge it into
 * caller-supplied collections. The share methods work in a fixed order: per-recipient document
 * licenses are built on the device and stored first, then a rights request is filed and approved
 * at once, and on success the shared-from cache is dropped. Failures are reported through the
 * inherited lastStatus, which each step overwrites, so callers read it after the call.
 */
package com.belvivik.ws.proxy;

import android.content.Context;
import android.text.TextUtils;

import com.belvivik.data.DataObject;
import com.belvivik.db.tables.CacheItem;
import com.belvivik.enumeration.RightsRequestStatus;
import com.belvivik.security.AccessRights;
import com.belvivik.security.Certificate;
import com.belvivik.security.CryptoEngine;
import com.belvivik.security.License;
import com.belvivik.security.LicenseCommand;
import com.belvivik.security.SecurityAction;
import com.belvivik.util.CollectionUtil;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.ListUtil;
import com.belvivik.util.Selector;
import com.belvivik.util.Tree;
import com.belvivik.util.Utils;
import com.belvivik.ws.client.UserCredential;
import com.belvivik.ws.client.common.UserClient;
import com.belvivik.ws.client.vault.LicenseClient;
import com.belvivik.ws.client.vault.RightsClient;
import com.belvivik.ws.criteria.LicenseCriteria;
import com.belvivik.ws.criteria.ResourceAccessCriteria;
import com.belvivik.ws.data.CircleInfo;
import com.belvivik.ws.data.DocumentInfo;
import com.belvivik.ws.data.DocumentItemInfo;
import com.belvivik.ws.data.EntityInfo;
import com.belvivik.ws.data.FolderInfo;
import com.belvivik.ws.data.LicenseInfo;
import com.belvivik.ws.data.ResourceAccessInfo;
import com.belvivik.ws.data.RightsRequestInfo;
import com.belvivik.ws.data.UserCertificateInfo;
import com.belvivik.ws.data.UserInfo;
import com.belvivik.ws.parameter.vault.RightsServiceResult.AccessQuery;
import com.belvivik.ws.parameter.vault.RightsServiceResult.ReadInbox;
import com.belvivik.ws.parameter.vault.RightsServiceResult.ReadOutbox;
import com.belvivik.ws.proxy.util.DocumentUtil.TargetResourceBundle;
import com.belvivik.ws.proxy.util.LicenseUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class RightsServiceProxy extends ServiceProxy {

    public RightsServiceProxy(Context context) {
        super(context);
    }

    public RightsServiceProxy(ServiceProxyManager manager) {
        super(manager);
    }

    /**
     * Every remote call in this class goes through this typed lookup of the rights client from the
     * base class.
     */
    private RightsClient getClient() {
        return getClient(RightsClient.class);
    }

    /**
     * Returns true only when at least one cache item was removed. The empty-string prefix makes
     * the success log read "UserDocumentAccess cache for ..." and the failure log read "Failed to
     * invalidate UserDocumentAccess cache for ...".
     */
    public boolean invalidateUserDocumentAccessCache(String username, String documentId) {
        int n = invalidateCacheItems(CacheKeys.getUserDocumentAccessKey(username, documentId));
        logger.info((n > 0 ? "" : "Failed to invalidate ") + "UserDocumentAccess cache for username = {}, documentId={}.", username, documentId);
        return n > 0;
    }

    /**
     * Each argument maps to one criteria field and may be null; listSharedFromUser passes only the
     * owner. The reply is returned as the client gives it, so it may be null on failure.
     */
    public AccessQuery listAccess(String resourceType, String resourceId, String targetType, String targetId, String resourceOwner, String circleId) {
        ResourceAccessCriteria c = new ResourceAccessCriteria();
        c.setResourceType(resourceType);
        c.setResourceId(resourceId);
        c.setTargetType(targetType);
        c.setTargetId(targetId);
        c.setResourceOwner(resourceOwner);
        c.setResourceCircle(circleId);
        AccessQuery r = getClient().list(c);
        return r;
    }

    /**
     * The client fills the two caller-owned maps. Empty type or id, or either map being null, sets
     * status 100002 and returns false without calling the server.
     */
    public boolean queryTargets(String resourceType, String resourceId, Map<String, AccessRights> userAccesses, Map<String, AccessRights> circleAccesses) {
        if (TextUtils.isEmpty(resourceType) || TextUtils.isEmpty(resourceId) || userAccesses == null || circleAccesses == null) {
            lastStatus = 100002;
            return false;
        }
        return getClient().listTargets(resourceType, resourceId, userAccesses, circleAccesses);
    }

    /**
     * An empty owner falls back to the signed-in user's name, the same default listSharedFromUser
     * uses when building this key.
     */
    public boolean invalidateSharedFromCache(String owner) {
        if (TextUtils.isEmpty(owner)) {
            owner = getCredential().getUserName();
        }
        int n = invalidateCacheItems(CacheKeys.getSharedFromInfoKey(owner));
        logger.info((n > 0 ? "" : "Failed to invalidate ") + "SharedFromInfo cache for owner = {}", owner);
        return n > 0;
    }

    /**
     * Clears the user's shared-to entry and also the shared-to-circle entry of every child of the
     * circle tree root, plus the root itself. The result is true only if every one of those keys
     * removed at least one item. If no circle tree is returned, only the user key counts.
     */
    public boolean invalidateSharedToCache(String userName) {
        if (TextUtils.isEmpty(userName)) {
            userName = getCredential().getUserName();
        }
        int n = invalidateCacheItems(CacheKeys.getSharedToInfoKey(userName));
        boolean success = (n > 0);
        Tree<CircleInfo> circleInfoTree = getManager().getCircleServiceProxy().getCircles();
        if (circleInfoTree != null) {
            List<String> ids = circleInfoTree.getChildIds(circleInfoTree.getRoot());
            // The root id is added when it is not among its own child ids, so the root circle's
            // cached entry is cleared too.
            if (!ids.contains(circleInfoTree.getRoot().getId())) {
                ids.add(circleInfoTree.getRoot().getId());
            }
            logger.debug("Has node IDs: {}", JsonUtil.toJsonString(ids));
            for (String id : ids) {
                logger.debug("Invalidating share to circle info cache {}", id);
                int res = invalidateCacheItems(CacheKeys.getSharedToCircleInfoKey(id));
                // One failing circle makes the overall result false, but the loop still goes on to
                // clear the remaining circles.
                success &= res > 0;
            }
        }
        if (success)
            logger.info("SharedToInfo cache invalidated for {}", userName);
        else
            logger.warn("Failed to invalidate SharedToInfo cache for {}", userName);
        return success;
    }

    /**
     * A null result leaves the caller's collections untouched. Otherwise the access rows, user map
     * and circle map are each merged into the matching caller collection.
     */
    public static void mergeResult(List<ResourceAccessInfo> al, Map<String, UserInfo> ui, Map<String, CircleInfo> ci, AccessQuery r) {
        if (r != null) {
            CollectionUtil.merge(al, r.access);
            CollectionUtil.merge(ui, r.users);
            CollectionUtil.merge(ci, r.circles);
        }
    }

    /**
     * Cache-first lookup of what the owner has shared. Only the first cached item is examined, and
     * it is used only if it is not more than a day old, not stale and parses as an AccessQuery.
     * Otherwise the server is queried. Returns false only when that query yields null.
     */
    public boolean listSharedFromUser(String owner, List<ResourceAccessInfo> al, Map<String, UserInfo> ui, Map<String, CircleInfo> ci) {
        if (TextUtils.isEmpty(owner)) {
            owner = getCredential().getUserName();
        }
        String cacheKey = CacheKeys.getSharedFromInfoKey(owner);
        List<CacheItem> c = getCacheResult(cacheKey);
        if (c != null && c.size() > 0) {
            CacheItem cc = c.get(0);
            if (!Utils.moreThanADayOld(cc.getTime()) && !cc.isStale()) {
                logger.info("Cache data : {}", cc.getData());
                AccessQuery cr = JsonUtil.forJsonString(cc.getData(), AccessQuery.class);
                if (cr != null) {
                    logger.debug("Found shared to info in cache.");
                    mergeResult(al, ui, ci, cr);
                    return true;
                }
            }
        }
        // Only the owner criterion is set, so the query covers every resource, target and circle
        // belonging to that owner.
        AccessQuery r = listAccess(null, null, null, null, owner, null);
        if (r == null) {
            return false;
        }
        // merge() runs on the fresh reply before it is cached. The cache-hit branch above does not
        // call it again.
        r.merge();
        putSmallStuffInCache(cacheKey, r);
        mergeResult(al, ui, ci, r);
        return true;
    }

    public boolean invalidateInboxCache(String userName) {
        if (TextUtils.isEmpty(userName)) {
            userName = getCredential().getUserName();
        }
        // The null second part matches the key built in listInbox, so this clears exactly that
        // entry.
        int n = invalidateCacheItems(CacheKeys.getInboxItemsKey(userName, null));
        logger.info((n > 0 ? "" : "Failed to invalidate ") + "Inbox cache for owner = {}", userName);
        return n > 0;
    }

    public boolean invalidateOutboxCache(String userName) {
        if (TextUtils.isEmpty(userName)) {
            userName = getCredential().getUserName();
        }
        // Uses the same null second key part as listOutbox.
        int n = invalidateCacheItems(CacheKeys.getOutboxItemsKey(userName, null));
        logger.info((n > 0 ? "" : "Failed to invalidate ") + "Outbox cache for owner = {}", userName);
        return n > 0;
    }

    /**
     * Same cache-first pattern as listSharedFromUser, but a cache hit calls merge() on the parsed
     * inbox before copying it out. The network fetch takes no user argument, so userName only
     * selects the cache key.
     */
    public boolean listInbox(String userName, List<ResourceAccessInfo> al, Map<String, UserInfo> ui, Map<String, CircleInfo> ci) {
        if (TextUtils.isEmpty(userName)) {
            userName = getCredential().getUserName();
        }
        String cacheKey = CacheKeys.getInboxItemsKey(userName, null);
        List<CacheItem> c = getCacheResult(cacheKey);
        if (c != null && c.size() > 0) {
            CacheItem cc = c.get(0);
            if (!Utils.moreThanADayOld(cc.getTime()) && !cc.isStale()) {
                logger.info("Cache data : {}", cc.getData());
                ReadInbox cr = JsonUtil.forJsonString(cc.getData(), ReadInbox.class);
                if (cr != null) {
                    logger.debug("Found inbox info in cache.");
                    cr.merge();
                    mergeResult(al, ui, ci, cr);
                    return true;
                }
            }
        }
        ReadInbox r = getInboxItems();
        if (r == null) {
            return false;
        }

        putSmallStuffInCache(cacheKey, r);
        mergeResult(al, ui, ci, r);

        return true;
    }

    /**
     * Mirrors listInbox for the outbox. On a miss it fetches with a null id, and userName again
     * shapes only the cache key.
     */
    public boolean listOutbox(String userName, List<ResourceAccessInfo> al, Map<String, UserInfo> ui, Map<String, CircleInfo> ci) {
        if (TextUtils.isEmpty(userName)) {
            userName = getCredential().getUserName();
        }
        String cacheKey = CacheKeys.getOutboxItemsKey(userName, null);
        List<CacheItem> c = getCacheResult(cacheKey);
        if (c != null && c.size() > 0) {
            CacheItem cc = c.get(0);
            if (!Utils.moreThanADayOld(cc.getTime()) && !cc.isStale()) {
                logger.info("Cache data : {}", cc.getData());
                ReadOutbox cr = JsonUtil.forJsonString(cc.getData(), ReadOutbox.class);
                if (cr != null) {
                    logger.debug("Found outbox info in cache.");
                    cr.merge();
                    mergeResult(al, ui, ci, cr);
                    return true;
                }
            }
        }
        ReadOutbox r = getOutboxItems(null);
        if (r == null) {
            return false;
        }

        putSmallStuffInCache(cacheKey, r);
        mergeResult(al, ui, ci, r);

        return true;
    }

    /**
     * The user's name is resolved to an id for the USER target query. If the name matches the
     * signed-in user's name or id, ignoring case, the credential's id is used without a lookup.
     * Any other name is looked up through UserClient, and a failed lookup copies that client's
     * status into lastStatus and returns false.
     */
    public boolean listSharedToUser(String userName, List<ResourceAccessInfo> al, Map<String, UserInfo> ui, Map<String, CircleInfo> ci) {
        if (TextUtils.isEmpty(userName)) {
            userName = getCredential().getUserName();
        }
        String cacheKey = CacheKeys.getSharedToInfoKey(userName);
        List<CacheItem> c = getCacheResult(cacheKey);
        if (c != null && c.size() > 0) {
            CacheItem cc = c.get(0);
            if (!Utils.moreThanADayOld(cc.getTime()) && !cc.isStale()) {
                logger.info("Cache data : {}", cc.getData());
                AccessQuery cr = JsonUtil.forJsonString(cc.getData(), AccessQuery.class);
                if (cr != null) {
                    logger.debug("Found shared to info in cache.");
                    cr.merge();
                    mergeResult(al, ui, ci, cr);
                    return true;
                }
            }
        }
        ResourceAccessCriteria c1 = new ResourceAccessCriteria();
        c1.setTargetType("USER");
        if (userName.equalsIgnoreCase(getCredential().getUserName())
                || userName.equalsIgnoreCase(getCredential().getUserId()))
            c1.setTargetId(getCredential().getUserId());
        else {
            UserClient uc = new UserClient(getManager());
            UserInfo userInfo = uc.get(userName);
            if (userInfo == null) {
                lastStatus = uc.getLastStatus();
                logger.warn("Failed to get userInfo for user {}", userName);
                return false;
            } else {
                c1.setTargetId(userInfo.getId());
            }
        }
        AccessQuery r = getClient().list(c1);
        if (r == null) {
            return false;
        }

        putSmallStuffInCache(cacheKey, r);
        mergeResult(al, ui, ci, r);

        return true;
    }

    /**
     * An empty circleId falls back to the credential's circle. 86400000 is 24 hours in
     * milliseconds. A cache hit is merged as is; otherwise the CIRCLE target is queried and
     * cached.
     */
    public boolean listSharedToCircle(String circleId, List<ResourceAccessInfo> al, Map<String, UserInfo> ui, Map<String, CircleInfo> ci) {
        if (TextUtils.isEmpty(circleId))
            circleId = getCredential().getCircleId();
        String cacheKey = CacheKeys.getSharedToCircleInfoKey(circleId);
        AccessQuery cr = getCachedItem(cacheKey, AccessQuery.class, 86400000L);
        if (cr != null) {
            logger.debug("Found shared to info in cache.");
            mergeResult(al, ui, ci, cr);
        } else {
            ResourceAccessCriteria c1 = new ResourceAccessCriteria();
            c1.setTargetType("CIRCLE");
            c1.setTargetId(circleId);
            AccessQuery r = getClient().list(c1);
            if (r == null) {
                return false;
            }

            putSmallStuffInCache(cacheKey, r);
            mergeResult(al, ui, ci, r);
        }

        return true;
    }

    /**
     * Groups access rows by the other party: the owner id for an inbox, the target id otherwise.
     * Rows whose other party is the current user are skipped. Each resource id is kept once across
     * all groups, and the first row wins. Example for an outbox with rows (R1→A), (R1→B), (R2→A):
     * group A gets R1 and R2, while B's row is dropped and no group for B is created.
     */
    public static List<TargetResourceBundle> consolidate(Context context,
                                                         List<ResourceAccessInfo> rai, Map<String, UserInfo> ui, Map<String, CircleInfo> ci, boolean inbox) {
        Map<String, TargetResourceBundle> topLevel = new HashMap<>();
        ServiceProxyManager pm = ServiceProxyManager.getInstance(context);
        UserCredential current = pm.getCredential();
        Set<String> addedResources = new HashSet<>();
        for (ResourceAccessInfo r : rai) {
            String id = inbox ? r.getOwnerId() : r.getTargetId();
            if (id.equalsIgnoreCase(current.userId)) continue;
            String resId = r.getResourceId();
            if (addedResources.contains(resId)) continue;
            TargetResourceBundle tbd = topLevel.get(id);
            if (tbd == null) {
                tbd = new TargetResourceBundle();
                tbd.inbox = inbox;
                tbd.ui = ui.get(id);
                tbd.ci = ci.get(id);
                // Each group's user flag, and its ui/ci lookups, come from the first row that
                // created the group.
                tbd.user = r.getTargetType().equalsIgnoreCase("USER");
                tbd.rai = new ArrayList<>();
                topLevel.put(id, tbd);
            }
            tbd.rai.add(r);
            addedResources.add(resId);
        }
        List<TargetResourceBundle> list = new ArrayList<>(topLevel.values());
        Collections.sort(list, new Comparator<TargetResourceBundle>() {
            @Override
            public int compare(TargetResourceBundle lhs, TargetResourceBundle rhs) {
                // The sort key is the circle id followed by the username, with a missing part
                // contributing "". So a circle "c1" sorts by "c1" and a user "bob" by "bob", and
                // circles and users interleave alphabetically.
                String lid = (lhs.ci != null ? lhs.ci.getId() : "") + (lhs.ui != null ? lhs.ui.getUsername() : "");
                String rid = (rhs.ci != null ? rhs.ci.getId() : "") + (rhs.ui != null ? rhs.ui.getUsername() : "");
                return lid.compareTo(rid);
            }
        });
        return list;
    }

    /**
     * Stops at the first circle that fails and returns false. Rows already merged from earlier
     * circles stay in the caller's collections. A null list returns true.
     */
    public boolean listSharedToCircles(List<String> circleIds, List<ResourceAccessInfo> al, Map<String, UserInfo> ui, Map<String, CircleInfo> ci) {
        if (circleIds != null) {
            for (String c : circleIds) {
                if (!listSharedToCircle(c, al, ui, ci))
                    return false;
            }
        }
        return true;
    }

    public RightsRequestInfo requestRights(String resourceType, String resourceId, String targetType,
                                           String targetId, AccessRights rights, String comments, Date validFrom, Date validUntil) {
        // comments and both dates are not checked and may be passed on as null. Only the type, id,
        // target and rights are required.
        if (TextUtils.isEmpty(resourceId) || TextUtils.isEmpty(resourceType) ||
                TextUtils.isEmpty(targetType) || TextUtils.isEmpty(targetId) || rights == null) {
            lastStatus = 100002;
            return null;
        }

        return getClient().requestRights(resourceType, resourceId, targetType, targetId, rights, comments, validFrom, validUntil);
    }

    /**
     * The client fills result per request id. An empty id list or a null result list sets 100002.
     * Success means the client returned 0.
     */
    public boolean updateStatus(List<String> requestIds, RightsRequestStatus status,
                                List<Integer> result) {
        if (requestIds == null || result == null || requestIds.size() == 0) {
            lastStatus = 100002;
            return false;
        }

        int r = getClient().updateStatus(requestIds, status, result);
        return (r == 0);
    }

    public ReadInbox getInboxItems() {
        return getClient().getInboxItems();
    }

    public ReadInbox getInboxItems(String resourceOwner) {
        return getClient().getInboxItems(resourceOwner);
    }

    public ReadOutbox getOutboxItems() {
        return getClient().getOutboxItems();
    }

    public ReadOutbox getOutboxItems(String id) {
        return getClient().getOutboxItems(id);
    }

    /**
     * Shares one document with every member of a circle except the caller. Members come from
     * getUsersInCircle with the flag true and are matched to the caller by exact username.
     * Licenses for all members are built and stored before the rights request is filed. A license
     * failure therefore returns before any request exists on the server.
     */
    public void shareDocumentToCircle(DocumentInfo di, String targetId, AccessRights ar, String comments, Date validFrom, Date validUntil) {
        if (di == null || TextUtils.isEmpty(targetId) || ar == null) {
            setLastStatus(100002);
        } else {
            // Get users in target circle.
            ServiceProxyManager pm = getManager();
            UserServiceProxy userProxy = pm.getUserServiceProxy();
            List<UserInfo> l = userProxy.getUsersInCircle(targetId, true);
            if (l == null) {
                setLastStatus(userProxy.getLastStatus());
                logger.warn("Failed to get users in circle {} with status {}", targetId, userProxy.getLastStatusMessage());
                return;
            }

            String us = pm.getCredential().userName;
            // Create new user list excluding self.
            List<String> ul = new ArrayList<>();
            for (UserInfo u : l)
                if (!u.getUsername().equals(us))
                    ul.add(u.getUsername());
            // A circle whose only member is the caller sets status 3011 and shares nothing.
            if (ul.size() == 0) {
                logger.warn("No user to share with.");
                setLastStatus(3011);
                return;
            }

            // Share with all users.
            List<DocumentInfo> dl = new ArrayList<>();
            dl.add(di);
            if (!createDocumentLicenses(dl, ul, ar, validFrom, validUntil)) {
                logger.warn("Unable to create document licenses");
                return;
            }

            RightsRequestInfo rri = getClient().requestRights(
                    "DOCUMENT", di.getId(), "CIRCLE", targetId, ar, comments, validFrom, validUntil);
            // Any nonzero lastStatus at this point, including one left by license creation, stops
            // before approval.
            if (rri == null || getLastStatus() != 0)
                return;

            // Approve the request right away.
            List<String> ids = new ArrayList<>();
            ids.add(rri.getId());
            List<Integer> result = new ArrayList<>();
            getClient().updateStatus(ids, RightsRequestStatus.APPROVED, result);
            // Only the first entry is read because a single id was sent. Result 1010 is reported
            // as 4034, 4015 becomes 0 and is then handled as success, and other values pass
            // through. An empty result leaves lastStatus unchanged.
            if (result != null && result.size() > 0) {
                int n = result.get(0);
                if (n == 1010)
                    n = 4034;
                else if (n == 4015)
                    n = 0;
                setLastStatus(n);
            }

            // The shared-from cache of the current user is deleted only on a zero status, so the
            // next listSharedFromUser refetches.
            if (getLastStatus() == 0) {
                deleteCacheItem(CacheKeys.getSharedFromInfoKey(getCurrentUser()));
            }
        }
    }

    /**
     * Shares one document with a single user. A target equal to the document owner, compared
     * exactly, is rejected with 100002. The license is built first, then the USER request is filed
     * and approved, with the same result-code mapping and cache deletion as the circle variant.
     */
    public void shareDocumentToUser(DocumentInfo di, String targetId, AccessRights ar, String comments, Date validFrom, Date validUntil) {
        if (di == null || TextUtils.isEmpty(targetId) || ar == null) {
            setLastStatus(100002);
        } else if (di.getOwner().equals(targetId)) {
            logger.info("Target user is the owner, no need to share.");
            setLastStatus(100002);
        } else if (!createDocumentLicense(di, targetId, ar, validFrom, validUntil)) {
            logger.warn("Unable to create document licenses");
        } else {
            RightsRequestInfo rri = getClient().requestRights("DOCUMENT", di.getId(), "USER", targetId, ar, comments, validFrom, validUntil);
            if (rri != null) {
                List<String> ids = new ArrayList<>();
                ids.add(rri.getId());
                List<Integer> result = new ArrayList<>();
                getClient().updateStatus(ids, RightsRequestStatus.APPROVED, result);
                if (result != null && result.size() > 0) {
                    int n = result.get(0);
                    if (n == 1010)
                        n = 4034;
                    else if (n == 4015)
                        n = 0;
                    setLastStatus(n);
                }

                if (getLastStatus() == 0) {
                    deleteCacheItem(CacheKeys.getSharedFromInfoKey(getCurrentUser()));
                }
            }
        }
    }

    /**
     * Walks every document against every user, in that order. Each createDocumentLicense call
     * stores its own licenses before returning, so licenses written for earlier pairs remain when
     * a later pair fails.
     */
    protected boolean createDocumentLicenses(List<DocumentInfo> dl, List<String> ul, AccessRights ar, Date validFrom, Date validUntil) {
        // Create licenses to the documents for each of the users to be shared with.
        if (dl == null || dl.size() == 0 || ul == null || ul.size() == 0) {
            logger.warn("Document/ user lists cannot be empty for sharing requests.");
            setLastStatus(100002);
            return false;
        }

        for (DocumentInfo di : dl) {
            // Create the license for each user; stop at the first failure.
            for (String u : ul) {
                if (!createDocumentLicense(di, u, ar, validFrom, validUntil)) {
                    logger.warn("Failed to create license fr {}{} for user {}.", di.getOwner(), di.getPath(), u);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Re-issues the caller's access to a document for another user. The caller's licenses for the
     * document's items are listed and unlocked to recover the document certificate. A new license
     * is then created for each active certificate of the target. Zero rights returns true without
     * doing anything. Nothing is stored until every license has been built.
     */
    protected boolean createDocumentLicense(DocumentInfo di, String u, AccessRights ar, Date validFrom, Date validUntil) {
        if (di == null || TextUtils.isEmpty(u) || ar == null) {
            setLastStatus(100002);
            return false;
        }
        if (ar.getRights() == 0) // no rights given.
            return true;
        ServiceProxyManager pm = getManager();
        UserCredential uc = pm.getCredential();

        CertificateServiceProxy cp = pm.getCertificateServiceProxy();
        LicenseClient lp = new LicenseClient(getManager());
        DocumentItemServiceProxy dic = new DocumentItemServiceProxy(getContext());

        // Get the target user's certificates.
        List<UserCertificateInfo> certs = cp.getByUser(u, true);
        // Every step copies its proxy's status into lastStatus, so on a false return lastStatus
        // names the step that failed.
        setLastStatus(cp.getLastStatus());
        if (certs == null) {
            logger.warn("Unable to get public certificates for {}", u);
            return false;
        }

        // Get the document's items.
        List<DocumentItemInfo> di1 = dic.get(di.getId(), di.getOwner(), di.getPath());

        // All item ids go to the server in one criterion, as a JSON array string.
        List<String> idms = new ArrayList<>(di1.size());
        for (DocumentItemInfo info : di1) {
            idms.add(info.getId());
        }
        LicenseCriteria lc = new LicenseCriteria();
        lc.setItemId(JsonUtil.toJsonString(idms));
        // Filtering by the caller's certificate id returns only licenses issued to the caller,
        // which the caller's certificate and passphrase are then used to unlock.
        lc.setCertId(uc.certId);
        List<LicenseInfo> infos = lp.list(lc);
        setLastStatus(lp.getLastStatus());
        if (infos == null || lp.getLastStatus() != 0) {
            return false;
        }

        // An empty license list means the caller holds no license for this document, and it is
        // treated as a failure with status 100012.
        if (infos.size() == 0) {
            logger.error("Unable to get license to the document");
            setLastStatus(100012);
            return false;
        }

        List<License> el = ListUtil.select(infos, new Selector<LicenseInfo, License>() {
            @Override
            public License select(LicenseInfo t) {
                return t == null ? null : t.getLicense();
            }
        });
        List<License> ll = new ArrayList<>(el.size());
        try {
            for (License l : el) {
                // Unlock the current user's license to get the document certificate.
                LicenseCommand command = new LicenseCommand(SecurityAction.UNLOCK);
                // The license creator's public certificate is fetched for each license and handed
                // to the unlock command with the caller's certificate and passphrase.
                Certificate owner = cp.getPublicCertificateById(l.getCreator());
                setLastStatus(cp.getLastStatus());
                if (cp.getLastStatus() != 0)
                    return false;

                command.prepareToUnlock(l, uc.getUserCertificate(), owner, uc.passphrase);
                DataObject obj = CryptoEngine.getInstance().doCrypto(command);
                if (obj == null) {
                    logger.warn("Unable to unlock license.");
                    setLastStatus(100002);
                    return false;
                }
                // The unlocked payload is JSON for the document certificate that each new license
                // is built from.
                Certificate docCert = JsonUtil.forJsonString(obj.getData(), Certificate.class);
                if (docCert == null) {
                    logger.warn("Unable to decode document cert.");
                    setLastStatus(100002);
                    return false;
                }
                logger.debug("Got doc cert for doc item {}", l.getResourceId());

                for (UserCertificateInfo cert : certs) {
                    // Certificates marked REVOKED, SUSPENDED or PENDING are skipped without
                    // failing. Any other status is used. Example: two items and three target
                    // certificates, one REVOKED, give four licenses. If every certificate is
                    // skipped, no licenses are made and the method still returns true.
                    if (cert.getStatus().equals("REVOKED") || cert.getStatus().equals("SUSPENDED") || cert.getStatus().equals("PENDING")) {
                        logger.warn("Cert {} for user {} is inactive.", cert.getId(), cert.getUserId());
                        continue;
                    }
                    // Each new license carries the item's resource id and the requested validity
                    // window, and is created with the caller's certificate and passphrase.
                    Certificate tgtCert = JsonUtil.forJsonString(cert.getPublicKey(), Certificate.class);
                    License tgtLicense = LicenseUtils.create(docCert, l.getResourceId(),
                            tgtCert, uc.getUserCertificate(), uc.passphrase, validFrom, validUntil);
                    if (tgtLicense == null) {
                        logger.warn("Unable to create license.");
                        setLastStatus(100002);
                        return false;
                    }
                    ll.add(tgtLicense);
                }
            }
        } catch (Exception ex) {
            logger.warn("Failed to create document license.", ex);
            setLastStatus(100007);
            return false;
        }

        logger.debug("{} licenses generated for {}", ll.size(), di.getName());

        // Licenses are stored under the caller's user name and keyed by item resource id.
        for (License tgt : ll) {
            LicenseUtils.store(getContext(), uc.userName, tgt.getResourceId(), tgt);
        }
        return true;
    }

    /**
     * Collects every document under the folder breadth-first, using a fresh DocumentServiceProxy
     * for each folder. Any listing failure ends the whole share with that proxy's status. Entries
     * that are not documents are cast to FolderInfo and queued. A folder tree with no documents
     * skips license creation but still files and approves the FOLDER request.
     */
    public void shareFolderToUser(FolderInfo fi, String userName, AccessRights ar, String comments, Date validFrom, Date validUntil) {
        if (fi == null || TextUtils.isEmpty(userName)) {
            setLastStatus(100002);
            return;
        }

        List<DocumentInfo> dl = new LinkedList<>();

        Queue<FolderInfo> q = new LinkedList<>();
        q.offer(fi);
        while (!q.isEmpty()) {
            FolderInfo f = q.poll();
            DocumentServiceProxy dc = new DocumentServiceProxy(getContext());
            List<EntityInfo> all = dc.list(f.getId(), f.getOwner(), f.getPath());
            setLastStatus(dc.getLastStatus());
            if (all == null || dc.getLastStatus() != 0)
                return;
            for (EntityInfo e : all) {
                if (e instanceof DocumentInfo)
                    dl.add((DocumentInfo) e);
                else
                    q.offer((FolderInfo) e);
            }
        }

        if (dl != null && dl.size() > 0) {
            // The single recipient is wrapped in a one-element list so the shared multi-user
            // license routine can be reused.
            List<String> users = Arrays.asList(new String[]{userName});
            if (!createDocumentLicenses(dl, users, ar, validFrom, validUntil)) {
                logger.warn("Failed to create license for doc owner={}, path={}, target={}rights={}",
                        fi.getOwner(), fi.getPath(), userName, ar.toString());
                return;
            }
        }

        // The user name is sent as the USER target id, unlike shareDocumentToUser, which receives
        // an id argument.
        RightsRequestInfo rri = getClient().requestRights(
                "FOLDER", fi.getId(), "USER", userName, ar, comments, validFrom, validUntil);
        if (rri != null) {
            // Approve the request right away.
            List<String> ids = new ArrayList<>();
            ids.add(rri.getId());
            List<Integer> result = new ArrayList<>();
            // Approval and the code mapping follow shareDocumentToCircle: 1010 becomes 4034 and
            // 4015 becomes 0.
            getClient().updateStatus(ids, RightsRequestStatus.APPROVED, result);
            if (result != null && result.size() > 0) {
                int n = result.get(0);
                if (n == 1010)
                    n = 4034;
                else if (n == 4015)
                    n = 0;
                setLastStatus(n);
            }

            if (getLastStatus() == 0) {
                deleteCacheItem(CacheKeys.getSharedFromInfoKey(getCurrentUser()));
            }
        }
    }

    /**
     * Combines the breadth-first document walk of shareFolderToUser with the member lookup of
     * shareDocumentToCircle. Documents are gathered before members are fetched, so a listing
     * failure returns before any circle lookup.
     */
    public void shareFolderToCircle(FolderInfo fi, String targetId, AccessRights ar, String comments, Date validFrom, Date validUntil) {
        if (fi == null || TextUtils.isEmpty(targetId)) {
            logger.warn("Invalid parameters to ShareFolderToCircle.");
            setLastStatus(100002);
            return;
        }
        ServiceProxyManager pm = getManager();

        List<DocumentInfo> dl = new LinkedList<>();

        Queue<FolderInfo> q = new LinkedList<>();
        q.offer(fi);
        while (!q.isEmpty()) {
            FolderInfo f = q.poll();
            DocumentServiceProxy dc = new DocumentServiceProxy(getContext());
            List<EntityInfo> all = dc.list(f.getId(), f.getOwner(), f.getPath());
            setLastStatus(dc.getLastStatus());
            if (all == null || dc.getLastStatus() != 0)
                return;
            for (EntityInfo e : all) {
                if (e instanceof DocumentInfo)
                    dl.add((DocumentInfo) e);
                else
                    q.offer((FolderInfo) e);
            }
        }

        // Get users in target circle.
        UserServiceProxy userProxy = pm.getUserServiceProxy();
        List<UserInfo> l = userProxy.getUsersInCircle(targetId, true);
        if (l == null) {
            logger.warn("Failed to list users in circle id={}, status={}", targetId, userProxy.getLastStatusMessage());
            setLastStatus(userProxy.getLastStatus());
            return;
        }

        String us = pm.getCredential().userName;
        // Create new user list excluding self.
        List<String> ul = new ArrayList<>();
        for (UserInfo u : l)
            if (!u.getUsername().equals(us))
                ul.add(u.getUsername());
        // A circle with no other members sets 3011 even when the folder holds no documents.
        if (ul.size() == 0) {
            logger.warn("No user to share with.");
            setLastStatus(3011);
            return;
        }

        // License creation runs only when documents were found. The FOLDER request to the circle
        // is filed either way.
        if (dl != null && dl.size() > 0) {
            // Share with all users.
            if (!createDocumentLicenses(dl, ul, ar, validFrom, validUntil)) {
                logger.warn("Unable to create document licenses");
                return;
            }
        }

        RightsRequestInfo rri = getClient().requestRights("FOLDER", fi.getId(), "CIRCLE", targetId, ar, comments, validFrom, validUntil);
        if (rri != null) {
            // Approve the request right away.
            List<String> ids = new ArrayList<>();
            ids.add(rri.getId());
            List<Integer> result = new ArrayList<>();
            getClient().updateStatus(ids, RightsRequestStatus.APPROVED, result);
            if (result != null && result.size() > 0) {
                int n = result.get(0);
                if (n == 1010)
                    n = 4034;
                else if (n == 4015)
                    n = 0;
                setLastStatus(n);
            }

            // As in the other share methods, the shared-from cache is dropped only when the
            // approval left status 0.
            if (getLastStatus() == 0) {
                deleteCacheItem(CacheKeys.getSharedFromInfoKey(getCurrentUser()));
            }
        }
    }
}
