package com.belvivik.ws.proxy;

import android.content.Context;
import android.text.TextUtils;

import com.belvivik.db.tables.CacheItem;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.ListUtil;
import com.belvivik.util.Utils;
import com.belvivik.ws.client.common.EndpointClient;
import com.belvivik.ws.criteria.EndpointCriteria;
import com.belvivik.ws.data.EndpointInfo;
import com.belvivik.ws.proxy.transaction.ServiceWorkerRequest;
import com.belvivik.ws.proxy.worker.EndpointSyncWorker;
import com.belvivik.ws.proxy.worker.EndpointSyncWorkerRequest;
import com.belvivik.ws.proxy.worker.EndpointSyncWorkerResponse;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

public class EndpointServiceProxy extends ServiceProxy {
	public EndpointServiceProxy(ServiceProxyManager manager) {
		super(manager);
	}

	public EndpointServiceProxy(Context context) {
		super(context);
	}

	private EndpointClient getClient() {
		return getClient(EndpointClient.class);
	}

	/**
	 * Returns at once with the response the worker fills in. With no endpoint info, status 100007
	 * is set and no worker is started.
	 */
	public EndpointSyncWorkerResponse initiateSync(EndpointInfo info) {
		// The response that the Worker fills in
		EndpointSyncWorkerResponse resp;
		resp = new EndpointSyncWorkerResponse();
		if (info == null) {
			logger.error("Cannot sync endpoint without endpoint info.");
			resp.setLastStatus(100007);
		} else {

			// The request that will be sent to the Worker
			EndpointSyncWorkerRequest req;
			req = new EndpointSyncWorkerRequest();
			req.type = ServiceWorkerRequest.RequestType.SYNC_SINGLE_ENDPOINT;

			// The endpoint to sync
			req.setEndpointInfo(info);

			EndpointSyncWorker w;
			w = new EndpointSyncWorker(getContext(), req, resp);

			w.start(getContext(), true);
		}
		return resp;
	}

	/**
	 * Goes through getByUser, so a valid cache entry still wins over the server.
	 */
	public List<EndpointInfo> fetch() {
		return getByUser(getCurrentUser());
	}

	public List<EndpointInfo> fromCache() {
		String ck = CacheKeys.getEndpointListKey(getCurrentUser());
		List<EndpointInfo> eis = getCachedItem(ck,
				new TypeReference<List<EndpointInfo>>() {

				}, 0L);
		return eis;
	}

	public void clear() {
		final String ck = CacheKeys.getEndpointListKey(getCurrentUser());
		deleteCacheItem(ck);
	}

	/**
	 * This function 1st checks in the local cache. if nothing is found, then
	 * checks on server.
	 */
	public List<EndpointInfo> list() {
		// Status is reset to 0 on a cache hit so callers don't read a stale code from an earlier
		// call.
		List<EndpointInfo> eis = fromCache();
		if (eis != null)
			setLastStatus(0);
		else
			eis = fetch();
		return eis;
	}

	/**
	 * This function checks local cache first, then the server.
	 * 
	 * @param username
	 */
	public List<EndpointInfo> getByUser(String username) {
		List<EndpointInfo> eplist = getUserEndpointListCache(username);
		if (eplist != null) {
			logger.info("Found endpoint list for user {} in cache.", username);
			return eplist;
		} else {
			// check on cloud
			logger.debug(
					"Endpoint cache not found for user {}. Check on Server.",
					username);
			EndpointCriteria criteria = new EndpointCriteria();
			criteria.setUser(username);
			eplist = getClient().list(criteria);

			// save to cache
			if (eplist != null) {
				putUserEndpointListCache(eplist, username);
				logger.debug("Endpoint cache saved for user {}", username);
			}
			return eplist;
		}
	}

	public EndpointInfo getById(String id) {
		EndpointInfo info = null;
		// An empty or null id sets status 100002 without a server call.
		if (TextUtils.isEmpty(id)) {
			lastStatus = 100002;
			info = null;
		} else {
			EndpointCriteria criteria = new EndpointCriteria();
			criteria.setId(id);
			info = ListUtil.firstOf(getClient().list(criteria));
		}
		return info;
	}

	/**
	 * Registers this endpoint with the cloud.
	 * 
	 * @param info
	 * @return the endpoint id, or null on failure
	 */
	public String register(EndpointInfo info) {
		final int stat = getClient().create(info);
		// Status 0 means success; the id is then read back from the same info object.
		return (stat == 0) ? info.getId() : null;
	}

	public boolean update(EndpointInfo info) {
		return getClient().update(info);
	}

	public boolean revoke(List<String> list, List<Integer> results) {
		return getClient().revoke(list, results) == 0;
	}

	public List<EndpointInfo> getUserEndpointListCache(String username) {
		String key = CacheKeys.getEndpointListKey(username);
		List<CacheItem> cacheItems = getCacheResult(key);
		List<EndpointInfo> list = null;
		// Only the first item is considered. If it is under a day old and not stale, it is taken
		// out of the list so it survives the delete below. Every other item, and the first one too
		// if it is invalid, is deleted.
		if (cacheItems != null && cacheItems.size() > 0) {
			CacheItem item = cacheItems.get(0);
			// first check if cache is too old to be valid
			// second check if cache is stale
			if (!Utils.moreThanADayOld(item.getTime()) && !item.isStale()) {
				cacheItems.remove(0); // keep the valid item; the rest get deleted.
				logger.debug("Found endpoint list in cache : ", item.getData());
				list = JsonUtil.forJsonString(item.getData(),
						new TypeReference<List<EndpointInfo>>() {
						});
			}
			// delete all these cache items from DB
			deleteCacheItems(cacheItems);
		}
		return list;
	}

	public void putUserEndpointListCache(List<EndpointInfo> eplist,
			String username) {
		// Null is rejected because getByUser treats a null read as a cache miss.
		if (eplist == null)
			throw new NullPointerException("Null eplist");

		String key = CacheKeys.getEndpointListKey(username);
		putSmallStuffInCache(key, eplist);
	}

	public boolean invalidateUserEndpointListCache(String username) {
		String key = CacheKeys.getEndpointListKey(username);
		// True only when at least one item was invalidated.
		return invalidateCacheItems(key) > 0;
	}
}
