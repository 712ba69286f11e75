/*
 * Base for service proxies. It holds a ServiceProxyManager, tracks the last service client and an
 * optional status override, and wraps the per-user transaction cache. Subclasses register their
 * client with setLastClient. getLastStatus then returns the proxy's own status if one is set,
 * otherwise the last client's status, otherwise 0. The cache helpers take the context and the user
 * name from the manager's credential, and getClient reuses the registered client only when its
 * class matches exactly.
 */
package com.belvivik.ws.proxy;

import android.content.Context;
import android.text.TextUtils;

import com.belvivik.db.tables.CacheItem;
import com.belvivik.logging.Log;
import com.belvivik.logging.ServiceLogger;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.StatusCode;
import com.belvivik.util.TransactionCache;
import com.belvivik.ws.client.ServiceClient;
import com.belvivik.ws.client.UserCredential;
import com.fasterxml.jackson.core.type.TypeReference;

import java.lang.reflect.Constructor;
import java.util.List;

public class ServiceProxy {

    /**
     * getClass() gives the runtime subclass, so log entries name the concrete proxy.
     */
    protected ServiceLogger logger = Log.getLogger(getClass());
    /**
     * Null means no override; a non-null value takes precedence over the client's status.
     */
    protected Integer lastStatus = null;
    protected ServiceClient lastClient = null;
    private ServiceProxyManager manager;

    public ServiceProxy(Context context) {
        // Both constructors reject null, so getManager and getContext always have a manager to
        // use.
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }
        manager = ServiceProxyManager.getInstance(context);
    }

    public ServiceProxy(ServiceProxyManager manager) {
        if (manager == null) {
            throw new IllegalArgumentException("Mananger cannot be null.");
        }
        this.manager = manager;
    }

    protected <T extends ServiceClient> T getClient(Class<T>clazz) {
        T client = null;
        if (clazz != null) {
            // The class comparison is exact, so a subclass of the requested type does not count as
            // a match. Clearing lastStatus in both branches lets the client's status show through.
            if (lastClient == null || lastClient.getClass() != clazz) {
                try {
                    // The client class needs a public constructor taking ServiceProxyManager. Any
                    // reflection failure is printed and null is returned, leaving the previous
                    // client and status registered.
                    Constructor<T> c = clazz.getConstructor(ServiceProxyManager.class);
                    client = c.newInstance(getManager());
                    setLastStatus(null);
                    setLastClient(client);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                setLastStatus(null);
                client = clazz.cast(lastClient);
            }

        }
        return client;
    }

    public ServiceProxyManager getManager() {
        return manager;
    }

    public Context getContext() {
        return manager.getContext();
    }

    public UserCredential getCredential() {
        return getManager().getCredential();
    }

    public String getCurrentUser() {
        return getManager().getCredential().getUserName();
    }

    protected void setLastClient(ServiceClient client) {
        this.lastClient = client;
    }

    protected void setLastStatus(Integer status) {
        this.lastStatus = status;
    }

    public int getLastStatus() {
        // For example, an empty batch upload sets 100002 here, and that value is returned instead
        // of the client's status.
        if (lastStatus != null)
            return lastStatus;

        if (lastClient != null) {
            return lastClient.getLastStatus();
        }
        logger.debug("No status/client set yet.");
        return 0;
    }

    public String getLastStatusMessage() {
        return StatusCode.toString(getLastStatus());
    }

    public <T> T getCachedItem(String itemId, Class<T> type, long retainFor) {
        T result = null;
        // An empty key or null type returns null without a cache lookup; retainFor is passed
        // through unchanged.
        if (!TextUtils.isEmpty(itemId) && type != null) {
            return TransactionCache.getCachedItem(getContext(), getCredential().getUserName(),
                    itemId, type, retainFor);
        }
        return result;
    }

    public <T> T getCachedItem(String itemId, TypeReference<T> typeReference, long retainFor) {
        T result = null;
        if (!TextUtils.isEmpty(itemId) && typeReference != null) {
            return TransactionCache.getCachedItem(getContext(), getCredential().getUserName(),
                    itemId, typeReference, retainFor);
        }
        return result;
    }

    public void putSmallStuffInCache(String key, Object smallStuff) {
        // Objects are stored as their JSON string.
        String data = JsonUtil.toJsonString(smallStuff);
        putSmallStuffInCache(key, data);
    }

    public void putSmallStuffInCache(String key, String smallStuff) {
        // Empty keys and null data are ignored without any signal.
        if (!TextUtils.isEmpty(key) && smallStuff != null) {
            TransactionCache.putSmallStuffInCache(getContext(), getCredential().getUserName(),
                    key, smallStuff);
        }
    }

    public int invalidateCacheItems(String key) {
        // Returns -1 for an empty key without touching the cache; otherwise the cache's result is
        // returned.
        int status = -1;
        if (!TextUtils.isEmpty(key)) {
            return TransactionCache.invalidateCacheItems(getContext(),
                    getCredential().getUserName(), key);
        }
        return status;
    }

    public List<CacheItem> getCacheResult(String key) {
        // Unlike the get, put and invalidate helpers, this method and the delete helpers pass the
        // key straight to the cache without an emptiness check.
        return TransactionCache.getResult(getContext(), getCredential().getUserName(), key);
    }

    public int deleteCacheItem(String key) {
        return TransactionCache.deleteCacheItems(getContext(), getCredential().getUserName(), key);
    }

    public int deleteCacheItem(String key, boolean isDeleteSieve) {
        return TransactionCache.deleteCacheItems(getContext(), getCredential().getUserName(), key, isDeleteSieve);
    }

    public int deleteCacheItems(List<CacheItem> items) {
        return TransactionCache.deleteCacheItems(getContext(), getCredential().getUserName(), items);
    }
}
