/*
 * Grants another of the user's endpoints access to the user's documents. It looks up that
 * endpoint's public certificates, then walks the user's own folder tree and the shared inbox to
 * collect each document with its items. It then writes a new license per item for every target
 * certificate. The request carries data between steps, since the public certificates are stored on
 * it after lookup. The response's last status is shared state: a failing step overwrites it while
 * later steps still run. Licenses are re-issued from the local cache when present, otherwise from
 * the license service in batches, and each stored license increments the response's license count.
 */
package com.belvivik.ws.proxy.worker;

import android.content.Context;
import android.text.TextUtils;

import com.belvivik.logging.Log;
import com.belvivik.logging.ServiceLogger;
import com.belvivik.security.Certificate;
import com.belvivik.security.License;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.StatusCode;
import com.belvivik.util.TransactionCache;
import com.belvivik.ws.client.UserCredential;
import com.belvivik.ws.client.vault.LicenseClient;
import com.belvivik.ws.criteria.LicenseCriteria;
import com.belvivik.ws.data.CircleInfo;
import com.belvivik.ws.data.DocumentInfo;
import com.belvivik.ws.data.DocumentItemInfo;
import com.belvivik.ws.data.EntityInfo;
import com.belvivik.ws.data.FolderInfo;
import com.belvivik.ws.data.LicenseInfo;
import com.belvivik.ws.data.ResourceAccessInfo;
import com.belvivik.ws.data.UserCertificateInfo;
import com.belvivik.ws.data.UserInfo;
import com.belvivik.ws.proxy.CacheKeys;
import com.belvivik.ws.proxy.CertificateServiceProxy;
import com.belvivik.ws.proxy.DocumentItemServiceProxy;
import com.belvivik.ws.proxy.DocumentServiceProxy;
import com.belvivik.ws.proxy.FolderServiceProxy;
import com.belvivik.ws.proxy.RightsServiceProxy;
import com.belvivik.ws.proxy.transaction.ServiceWorker;
import com.belvivik.ws.proxy.util.DocumentUtil;
import com.belvivik.ws.proxy.util.LicenseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EndpointSyncWorker extends ServiceWorker {

    private ServiceLogger logger = Log.getLogger(EndpointSyncWorker.class);

    /**
     * The superclass may leave a missing or different response type in place, so it is replaced
     * under the response lock. generateLicenses casts the response to EndpointSyncWorkerResponse
     * and relies on this.
     */
    public EndpointSyncWorker(Context context, EndpointSyncWorkerRequest req, EndpointSyncWorkerResponse resp) {
        super(context, req, resp);

        synchronized (responseLock) {
            if (response == null || ! (response instanceof EndpointSyncWorkerResponse)) {
                response = new EndpointSyncWorkerResponse();
            }
        }
    }

    @Override
    public void work() {
        // An unknown type throws before super.work() runs.
        switch (request.type) {
            case SYNC_SINGLE_ENDPOINT:
                syncSingleEndpoint();
                break;
            case SYNC_ALL_ENDPOINTS:
                break;
            default:
                logger.error("Invalid request type : {} for EndpointSyncWorker", request.type.name());
                throw new IllegalArgumentException("Invalid type of operation requested.");
        }
        super.work();
    }

    protected void syncSingleEndpoint() {
        EndpointSyncWorkerRequest req;
        req=(EndpointSyncWorkerRequest) request;

        // The guards run in order: missing credential or username, then missing endpoint ID, then
        // the target being the local endpoint. Each guard sets a status and returns before any
        // remote call.
        if (proxyManager.getCredential() == null || TextUtils.isEmpty(proxyManager.getCredential().userName)) {
            logger.warn("Username is not set.");
            response.setLastStatus(100002);
            return;
        }

        if (req.getEndpointInfo() == null ||
                TextUtils.isEmpty(req.getEndpointInfo().getId())) {
            logger.warn("Endpoint info/ID is not set.");
            response.setLastStatus(100002);
            return;
        }

        if (req.getEndpointInfo().getId().equals(proxyManager.getCredential().endpointId)) {
            logger.info("Ep ID is the same as the local endpoint ID. Nothing to be done.");
            response.setLastStatus(0);
            return;
        }

        logger.debug("Syncing single endpoint. Username={}, epid={}", proxyManager.getCredential().userName, req.getEndpointInfo().getId());
        //first, get the certificate for the specified request
        CertificateServiceProxy certProxy=proxyManager.getCertificateServiceProxy();
        // Certificates are looked up by username plus target endpoint ID. With no usable public
        // cert, no license can be created, so the proxy's status is passed on and the sync stops.
        List<UserCertificateInfo> certInfo = certProxy.getByEndpoint(proxyManager.getCredential().userName, req.getEndpointInfo().getId());

        List<com.belvivik.security.Certificate> pubCerts = certProxy.getPublicCerts(certInfo);
        if (pubCerts == null || pubCerts.size() == 0) {
            logger.warn("No certificate found for user={}, epid={}", proxyManager.getCredential().userName, req.getEndpointInfo().getId());
            response.setLastStatus(certProxy.getLastStatus());
            return;
        }

        //Add all public certs to the list. The document metadata/item sync functions
        //can use them when creating a license to the target endpoint.
        req.setPublicCerts(pubCerts);
        logger.debug("Has {} public certs", req.getPublicCerts().size());

        //First, get the list of files and folders belonging to the user.
        //Since username is the owner, folder ID is set to null.
        Map<DocumentInfo, List<DocumentItemInfo>> items = syncDirectory(null, proxyManager.getCredential().userName, "/");
        // The response status is only written on failures during the walk. A failure deep in the
        // recursion therefore still shows here, even though the partial map is kept.
        if (response.getLastStatus() != 0)
            logger.warn("Failed to sync endpoints for owned docs. Status={}", StatusCode.toString(response.getLastStatus()));

        // A failed root lookup returns null, so an empty map is used to let inbox items still be
        // processed.
        if (items == null) items = new HashMap<DocumentInfo, List<DocumentItemInfo>>();

        //Second, get the list of shared files and folders.
        Map<DocumentInfo, List<DocumentItemInfo>> inboxItems = syncInbox();
        if (response.getLastStatus() != 0)
            logger.warn("Failed to sync endpoints for inbox docs. Status={}", StatusCode.toString(response.getLastStatus()));


        // Inbox entries are merged into the owned ones. A key equal to an existing DocumentInfo
        // replaces that entry's item list.
        if (inboxItems != null)
            items.putAll(inboxItems);

        //Third, for each metadata, get the item and create the license.
        response.setLastStatus(generateLicenses(items));
    }

    protected Map<DocumentInfo, List<DocumentItemInfo>> syncInbox() {
        List<ResourceAccessInfo> access = new ArrayList<ResourceAccessInfo>();
        Map<String, UserInfo> users = new HashMap<String, UserInfo>();
        Map<String, CircleInfo> circles = new HashMap<String, CircleInfo>();

        RightsServiceProxy rp = proxyManager.getRightsServiceProxy();

        // listInbox fills the three passed-in collections. Only the access list is read
        // afterwards.
        boolean ok = rp.listInbox(proxyManager.getCredential().userName, access, users, circles);

        if (!ok) {
            logger.warn("Failed to get inbox items. Status={}", StatusCode.toString(rp.getLastStatus()));
            response.setLastStatus(rp.getLastStatus());
            return null;
        }

        logger.debug("Got access with {} entries.", access.size());

        Map<DocumentInfo, List<DocumentItemInfo>> items = new HashMap<DocumentInfo, List<DocumentItemInfo>>();

        for (ResourceAccessInfo ra : access) {
            // Each access entry is either a single document or a whole folder. Other resource
            // types, or entries with a null payload, are ignored.
            if (ra.getResourceType().equals("DOCUMENT") &&
                ra.getDocument() != null) {
                //If the accessed document is owned by me, skip it.
                if (ra.getDocument().getOwner().equals(proxyManager.getCredential().userName))
                    continue;
                List<DocumentItemInfo> docItems = syncDocument(ra.getDocument());
                if (docItems != null)
                    items.put(ra.getDocument(), docItems);
            }
            else if (ra.getResourceType().equals("FOLDER") &&
                     ra.getFolder() != null) {
                FolderInfo fi = ra.getFolder();
                if (fi.getOwnerInfo().getUsername().equals(proxyManager.getCredential().userName))
                    continue;
                String path = fi.getPath();
                // Shared folders are walked as their owner's tree, using the folder's own ID and
                // path, so nested content under them is collected too.
                Map<DocumentInfo, List<DocumentItemInfo>> fitems = syncDirectory(fi.getId(), fi.getOwnerInfo().getUsername(), path);
                if (fitems != null)
                    items.putAll(fitems);
            }
        }

        return items;
    }

    /**
     * Recursively collects every document in a folder and its subfolders, depth-first, mapped to
     * its fetched items. A failing document or subfolder is logged and left out, while its
     * siblings are still processed. Returns null only when this folder itself cannot be resolved
     * or listed.
     */
    protected Map<DocumentInfo, List<DocumentItemInfo>> syncDirectory(String id, String owner, String dir) {
        logger.info("Syncing directory id:{}, owner:{}, dir:{}", id, owner, dir);

        // An empty owner falls back to the current user, as for the root call.
        if (TextUtils.isEmpty(owner)) {
            owner = proxyManager.getCredential().userName;
        }

        // With no folder ID, the folder is looked up by owner and path. For the root call this is
        // the current user's "/".
        if (TextUtils.isEmpty(id)) {
            //id is not set. get folder info using the directory and owner's username
            FolderServiceProxy fc = proxyManager.getFolderProxy();

            FolderInfo fi = fc.getFolderInfo(owner, dir);
            if (fi == null) {
                response.setLastStatus(fc.getLastStatus());
                logger.warn("Failed to get folder info. status={}", fc.getLastStatusMessage());
                return null;
            }

            id = fi.getId();
        }

        DocumentServiceProxy dc = proxyManager.getDocumentProxy();
        List<EntityInfo> list = dc.list(id, owner, dir);

        // A non-null list with a nonzero proxy status is still treated as a failure.
        if (list == null || dc.getLastStatus() != 0) {
            response.setLastStatus(dc.getLastStatus());
            logger.warn("Failed to list dir. status={}", dc.getLastStatusMessage());
            return null;
        }

        List<DocumentInfo> documents = new LinkedList<DocumentInfo>();
        List<FolderInfo> folders = new LinkedList<FolderInfo>();

        // Any entry that is not a DocumentInfo is cast to FolderInfo.
        for (EntityInfo ei : list) {
            if (ei instanceof  DocumentInfo)
                documents.add((DocumentInfo)ei);
            else
                folders.add((FolderInfo)ei);
        }

        Map<DocumentInfo, List<DocumentItemInfo>> items = new HashMap<DocumentInfo, List<DocumentItemInfo>>();

        /** Now that we have the metadata, get all items for current metadata**/
        for (DocumentInfo di : documents) {
            List<DocumentItemInfo> docitems = syncDocument(di);
            if (docitems == null) {
                logger.warn("Failed to sync {}. Status={}", di.getPath(), StatusCode.toString(response.getLastStatus()));
            }
            else {
                items.put(di, docitems);
            }
        }

        /** Iterate through folders and process each of them. **/
        for (FolderInfo fol : folders) {
            // Subfolders are passed their own ID, so the recursion never repeats the path lookup.
            Map<DocumentInfo, List<DocumentItemInfo>> foldItems = syncDirectory(fol.getId(), fol.getOwner(), fol.getPath());
            if (foldItems == null) {
                logger.warn("Failed to sync dir {}", fol.getPath());
            }
            else {
                items.putAll(foldItems);
            }
        }

        return items;
    }

    /**
     * Fetches a document's items using its ID, owner and path. Requires public certs on the
     * request, because without them the items could not be licensed.
     */
    protected List<DocumentItemInfo> syncDocument(DocumentInfo doc) {
        logger.info("Syncing document {}", doc.getPath());

        List<DocumentItemInfo> items = null;
        EndpointSyncWorkerRequest req=(EndpointSyncWorkerRequest) request;

        if (doc == null || req == null || req.getPublicCerts() == null || req.getPublicCerts().size() == 0) {
            response.setLastStatus(100002);
            return null;
        }

        //Fetch the document items for current doc
        DocumentItemServiceProxy dic = new DocumentItemServiceProxy(getContext());
        items = dic.fetch(doc.getId(), doc.getOwner(), doc.getPath());

        // On failure the status is recorded, but the (possibly null) result is still returned.
        // Callers treat null as the failure case.
        if (items == null || dic.getLastStatus() != 0) {
            response.setLastStatus(dic.getLastStatus());
        }

        return items;
    }

    /**
     * Creates licenses for the target endpoint's certificates covering every collected item, and
     * returns 0 or the last failure seen. Items are first resolved from the local license cache.
     * The rest are requested from the license service. A failure on one item or batch sets the
     * status but does not stop the loop.
     */
    protected int generateLicenses(Map<DocumentInfo,List<DocumentItemInfo>> items) {
        int status = 0;

        EndpointSyncWorkerRequest req = (EndpointSyncWorkerRequest) request;
        if (req == null || items == null) {
            logger.warn("Request and document item ID cannot be null/empty");
            status = 100007;
            return status;
        }

        //First, check the cache. If the document owner encrypted the
        //item for the destination, we can obtain it without having to go through license
        //service.
        List<DocumentItemInfo> toFetch = new LinkedList<DocumentItemInfo>();

        logger.info("Syncing {} document items", items.size());

        UserCredential uc = proxyManager.getCredential();
        String certId = uc.certId;
        String user = uc.userName;

        EndpointSyncWorkerResponse resp = (EndpointSyncWorkerResponse) response;

        for (Map.Entry<DocumentInfo, List<DocumentItemInfo>> e : items.entrySet()) {
            for (DocumentItemInfo dii : e.getValue()) {
                // The cache key combines the document/item with the local certificate ID, so only
                // licenses issued to this endpoint are found.
                String ck = CacheKeys.getLicenseKey(DocumentUtil.getDocument(e.getKey(), dii), proxyManager.getCredential().certId);
                License l = TransactionCache.getCachedItem(getContext(), user, ck, License.class, 0L);

                if (l != null) {
                    try {
                        // The cached license is unlocked to get the document's certificate. That
                        // certificate is re-wrapped for each target cert, signed with the user's
                        // certificate and passphrase, and keeps the original resource ID and
                        // validity window.
                        Certificate dc = DocumentUtil.unlockLicense(getContext(), l, null, null, null);
                        for (Certificate pubCert : req.getPublicCerts()) {
                            License rl = LicenseUtils.create(dc, l.getResourceId(), pubCert, uc.getUserCertificate(), uc.passphrase, l.getValidFrom(), l.getExpiry());
                            // Only successfully stored licenses are counted. With 2 target certs
                            // and 3 cached items, up to 6 licenses are counted.
                            if (LicenseUtils.store(context, user, l.getResourceId(), rl))
                                resp.licenseCount++;
                        }
                    } catch (Exception e1) {
                        logger.warn("Unable to create license due to exception.", e1);
                        status = 100007;
                    }
                } else {
                    // Items with no cached license are kept for the batched service lookup.
                    toFetch.add(dii);
                }
            }
        }
        logger.info("Fetched licenses in catch. Remaining: {}", toFetch.size());
        //Second, the items that could not be obtained from the cache are in toFetch.

        //Third, split these items into 10 item chunks
        LicenseClient licClient = new LicenseClient(proxyManager);
        // i advances by the size of the sublist. For 23 items the batches are [0,10), [10,20) and
        // [20,23), then the loop ends.
        for (int i = 0; i < toFetch.size(); ) {
            List<DocumentItemInfo> subset = toFetch.subList(i, Math.min(i + 10, toFetch.size()));
            i += subset.size();

            LicenseCriteria lc = new LicenseCriteria();
            List<String> itemIds = new ArrayList<String>();
            for (DocumentItemInfo info : subset)
                itemIds.add(info.getId());

            lc.setCertId(certId);
            lc.setUser(user);
            // The item IDs of a batch go to the service as one JSON array string.
            lc.setItemId(JsonUtil.toJsonString(itemIds));

            List<LicenseInfo> info = licClient.list(lc);
            if (info == null || info.size() == 0) {
                logger.warn("Failed to obtain license for {} doc items and cert {}", itemIds.size(), certId);
                // An empty or null batch result keeps the previous status unless the client
                // reports its own nonzero status. The other batches are still tried.
                status = licClient.getLastStatus() != 0 ? licClient.getLastStatus() : status;
                continue;
            }

            for (LicenseInfo info1 : info) {
                License l = info1.getLicense();

                // Null or invalid licenses in the result are silently skipped.
                if (l != null && l.isValid()) {
                    //We have a valid license, now create new licenses on behalf of the owner.
                    try {
                        Certificate dc = DocumentUtil.unlockLicense(getContext(), l, null, null, null);
                        for (Certificate pubCert : req.getPublicCerts()) {
                            License rl = LicenseUtils.create(dc, l.getResourceId(), pubCert, uc.getUserCertificate(), uc.passphrase, l.getValidFrom(), l.getExpiry());
                            logger.info("Created license for cert={}, item={}", pubCert.getId(), l.getResourceId());
                            if (LicenseUtils.store(context, user, l.getResourceId(), rl)) {
                                logger.info("Stored license for cert={}, item={}", pubCert.getId(), l.getResourceId());
                                resp.licenseCount++;
                            }
                        }
                    } catch (Exception e) {
                        logger.warn("Unable to create license.", e);
                        status = 100007;
                    }
                }
            }
        }

        return status;
    }
}
