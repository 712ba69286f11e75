/*
 * Runs user queries through UserClient, sets lastStatus to 100002 on empty or missing input, and
 * caches the full active-user list of each company. invalidateUserCache clears the cached keys for
 * an id. getUsersInCircle uses the circle proxy's local tree to confirm a circle exists before it
 * queries. The update methods succeed only when the client returns 0.
 */
package com.belvivik.ws.proxy;

import android.content.Context;
import android.text.TextUtils;

import com.belvivik.util.ListUtil;
import com.belvivik.ws.client.common.UserClient;
import com.belvivik.ws.client.util.QueryUtil;
import com.belvivik.ws.criteria.UserCriteria;
import com.belvivik.ws.data.CircleInfo;
import com.belvivik.ws.data.UserInfo;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

public class UserServiceProxy extends ServiceProxy {

	private UserClient client;

	private Object allUsersLock;
	
	public UserServiceProxy(Context context) {
		super(context);
		this.client = new UserClient(getManager());
		setLastClient(client);
		allUsersLock = new Object();
	}

	public UserServiceProxy(ServiceProxyManager manager) {
		super(manager);
		this.client = new UserClient(getManager());
		setLastClient(client);
		allUsersLock = new Object();
	}
	
	/**
	 * Uses id exactly as given, with no fallback to the credential's company id, so it clears the
	 * cache only when passed the same id that getAllCompanyUsers used for its key.
	 */
	public void invalidateUserCache(String id) {
		String adminCircleKey = CacheKeys.getAdminUserCacheKey(id);
		String allUsersKey = CacheKeys.getAllUsersCacheKey(id);
		invalidateCacheItems(adminCircleKey);
		invalidateCacheItems(allUsersKey);
	}
	
	public List<UserInfo> getAllCompanyUsers(String id) {
		if (TextUtils.isEmpty(id))
		id = getCredential().getCompanyId();
		List<UserInfo> items = null;
		
		// The lock covers both the lookup and the fetch, so a caller that waits finds the list the
		// first caller cached instead of querying again.
		synchronized(allUsersLock) {
			String allUserCacheKey = CacheKeys.getAllUsersCacheKey(id);
			
			// Cached entries are valid for one day
			items = getCachedItem(allUserCacheKey, new TypeReference<List<UserInfo>>() {
			}, 86400000L);
			
			if (items == null) {
				UserCriteria c = new UserCriteria();
				c.setCompanyId(id);
				c.setStatus("ACTIVE");
				items = QueryUtil.listAll(client, c);
				
				// A null result is not cached, so the next call queries again.
				if (items != null)
					putSmallStuffInCache(allUserCacheKey, items);
			}
			
		}
				
		return items;
	}
	
	public List<UserInfo> getUsersInCircle(String circleId, boolean includeSubCircles) {
		List<UserInfo> users = null;
		if (TextUtils.isEmpty(circleId)) {
			lastStatus = 100002;
		} else {
			CircleServiceProxy circleProxy = getManager().getCircleServiceProxy();
			
			if (!circleProxy.loadCircleTree()) {
				// When the tree fails to load, the circle proxy's status is copied here.
				lastStatus = circleProxy.lastStatus;
			} else {
		
				CircleInfo circle = (CircleInfo) circleProxy.getCircles().findKey(circleId);
				
				if (circle == null) {
					logger.warn("Circle {} does not exist in local circle tree.", circleId);
					// Status 2012 marks a circle id that is absent from the local tree; users
					// stays null.
					lastStatus = 2012;
				} else {		
					UserCriteria c = new UserCriteria();
					c.setCircleId(circleId);
					c.setIncludeSubCircles(includeSubCircles);
					users = QueryUtil.listAll(client, c);								
				}
			} 
		}
		return users;
	}
	
	public UserInfo getUser(String username) {
		UserInfo info = null;
		if (TextUtils.isEmpty(username)) {
			lastStatus = 100002;						
		} else {
			UserCriteria c = new UserCriteria();	
			c.setUsername(username);
			// Returns the first user that ListUtil.firstOf takes from the list matched by
			// username.
			info = ListUtil.firstOf(client.list(c));			
		}
		return info;		
	}	

	public boolean updateUser(UserInfo userInfo) {
		boolean b = false;
		if (userInfo == null) {
			lastStatus = 100002;
		} else {
			// Returns true only when the client reports 0.
			int retval = client.update(userInfo.getUsername(), userInfo, userInfo.getProfile(), null);
			if (retval == 0) {
				b = true;
			}
		}
		return b;
	}

	public boolean changePassword(String password) {
		boolean b = false;
		if (TextUtils.isEmpty(password)) {
			lastStatus = 100002;
		} else {
			UserInfo userInfo = new UserInfo();
			userInfo.setId(getCredential().getUserId());
			userInfo.setUsername(getCredential().getUserName());
			userInfo.setPassword(password);
			// Only id, username and password are set, taken from the current credential, so the
			// update targets the signed-in user.
			int retval = client.update(null, userInfo, null, null);
			if (retval == 0) {
				b = true;
			}
		}
		return b;
	}
}
