/*
 * Defines the user service response bodies, of which only Create and Query add fields. Query
 * returns users together with String-keyed lookup maps, and merge attaches those lookups to each
 * user, so it must run after the maps are filled.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.util.ListUtil;
import com.belvivik.util.Processor;
import com.belvivik.ws.data.CircleInfo;
import com.belvivik.ws.data.CompanyInfo;
import com.belvivik.ws.data.UserInfo;
import com.belvivik.ws.data.UserProfileInfo;
import com.belvivik.ws.parameter.ServiceResult;

import java.util.List;
import java.util.Map;

public class UserServiceResult extends ServiceResult
{
	// Create new user
	public static class Create extends UserServiceResult
	{
		public String userId;
	}
	
	// Update a user's info
	public static class Update extends UserServiceResult {}
	
	// Delete a user
	public static class Delete extends UserServiceResult {}
	
	// Get the users from search
	public static class Query extends UserServiceResult 
	{
		public Long total;
		
		public List<UserInfo> list;
		public Map<String, UserProfileInfo> profiles;
		public Map<String, CircleInfo> circles;
		public Map<String, CompanyInfo> companies;
		
		public void merge()
		{
			ListUtil.process(list, new Processor<UserInfo>()
			{
				@Override
				public void process(UserInfo user)
				{
					// Each map is optional and is skipped when null; a key absent from a present
					// map makes Map.get return null, so that field on the user is set to null.
					// Profiles are looked up by user id, circles by default circle id and
					// companies by company id.
					if (profiles != null) user.setProfile(profiles.get(user.getId()));
					if (circles != null) user.setDefaultCircle(circles.get(user.getDefaultCircleId()));
					if (companies != null) user.setCompany(companies.get(user.getCompanyId()));
				}
			});
		}
	}
}
