/*
 * Forwards license uploads and queries to a license client owned by this proxy. Each query builds
 * a criteria object from the given identifiers and the optional info-only flag. A document item
 * license is first looked up in the per-user transaction cache. On a miss it is fetched by item
 * and certification ID, and readable or downloadable licenses are written back to the cache. The
 * status after a call comes from the inherited handling, which reports the client's status unless
 * the proxy set its own.
 */
package com.belvivik.ws.proxy;

import android.content.Context;
import android.text.TextUtils;

import com.belvivik.data.Document;
import com.belvivik.security.License;
import com.belvivik.util.ListUtil;
import com.belvivik.ws.client.vault.LicenseClient;
import com.belvivik.ws.criteria.LicenseCriteria;
import com.belvivik.ws.data.LicenseInfo;
import com.belvivik.ws.proxy.exception.LicenseNotFoundException;

import java.util.List;

public class LicenseServiceProxy extends ServiceProxy {

    /**
     * Field initialisers run after the superclass constructor has stored the manager, so
     * getManager() is already set here. Each constructor then registers this client as the last
     * client.
     */
    private LicenseClient client = new LicenseClient(getManager());

    public LicenseServiceProxy(Context context) {
        super(context);
        setLastClient(client);
    }

    public LicenseServiceProxy(ServiceProxyManager mgr) {
        super(mgr);
        setLastClient(client);
    }

    public List<Integer> batchUpload(List<License> licenses) {
        List<Integer> retValues = null;
        // A null or empty batch makes no client call and returns null. It sets the proxy's own
        // status code instead, which getLastStatus reports ahead of the client's status.
        if (licenses == null || licenses.size() == 0)
            lastStatus = 100002;
        else
            retValues = client.upload(licenses);
        return retValues;
    }

    public int upload(License license) {
        return client.upload(license);
    }

    public LicenseInfo getById(String id, Boolean infoOnly) {
        if (TextUtils.isEmpty(id)) {
            throw new IllegalArgumentException();
        }
        LicenseCriteria criteria = new LicenseCriteria();
        criteria.setId(id);
        criteria.setInfoOnly(infoOnly);
        // Returns the first element of the client's result list for this ID.
        return ListUtil.firstOf(client.list(criteria));
    }

    public List<LicenseInfo> getByUserEndpoint(String user, String endpointId, Boolean infoOnly) {
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(endpointId)) {
            throw new IllegalArgumentException();
        }
        LicenseCriteria criteria = new LicenseCriteria();
        criteria.setUser(user);
        criteria.setEndpointId(endpointId);
        criteria.setInfoOnly(infoOnly);
        return client.list(criteria);
    }

    public List<LicenseInfo> getByUser(String user, Boolean infoOnly) {
        if (TextUtils.isEmpty(user)) {
            throw new IllegalArgumentException();
        }
        LicenseCriteria criteria = new LicenseCriteria();
        criteria.setUser(user);
        criteria.setInfoOnly(infoOnly);
        return client.list(criteria);
    }

    public License getDocumentItemLicense(Document doc, String certificationId)
            throws LicenseNotFoundException {

        // Incomplete input is reported through LicenseNotFoundException rather than
        // IllegalArgumentException.
        if (doc == null || TextUtils.isEmpty(doc.getItemId())
                || TextUtils.isEmpty(certificationId)) {
            throw new LicenseNotFoundException("No license found for incomplete doc/license params.");
        }

        String cacheKey = CacheKeys.getLicenseKey(doc, certificationId);
        // A cached license skips the service call entirely; the retention argument passed is 0.
        License license = getCachedItem(cacheKey, License.class, 0);
        if (license == null) {
            List<LicenseInfo> licenseInfo =
                    getByDocCert(doc.getItemId(), certificationId, false);
            // A null list from the client returns null without an exception. An empty list, or a
            // first entry without a license, throws instead, so callers see two different
            // outcomes.
            if (licenseInfo == null) {
                license = null;
            } else if (licenseInfo.size() == 0 || licenseInfo.get(0).getLicense() == null) {
                throw new LicenseNotFoundException("No license found for doc item.");
            } else {
                license = licenseInfo.get(0).getLicense();
                // Only licenses granting download or read rights are cached. Other licenses are
                // still returned, but they are fetched again on every call.
                boolean isReadable =
                        license.getAccessRights().isDownloadable()
                                || license.getAccessRights().isReadable();
                if (isReadable) {
                    putSmallStuffInCache(cacheKey, license);
                    logger.debug("License saved in cache for doc item {}", doc.getItemId());
                }
            }
        }
        return license;
    }

    public List<LicenseInfo> getByDocCert(String itemId, String certId, Boolean infoOnly) {
        if (TextUtils.isEmpty(itemId) || TextUtils.isEmpty(certId)) {
            throw new IllegalArgumentException();
        }
        LicenseCriteria criteria = new LicenseCriteria();
        criteria.setItemId(itemId);
        criteria.setCertId(certId);
        criteria.setInfoOnly(infoOnly);
        return client.list(criteria);
    }
}
