/*
 * Response bodies for the cloak event service, one per request type; Query carries a page of
 * events, a total count and a map of user names.
 */
package com.belvivik.ws.parameter.cloak;

import com.belvivik.ws.data.CloakEventInfo;
import com.belvivik.ws.parameter.ServiceResult;

import java.util.List;
import java.util.Map;

public class CloakEventServiceResult
	extends ServiceResult
{
	public static class Post
		extends CloakEventServiceResult
	{
	}
	
	public static class Query
		extends CloakEventServiceResult
	{
		public List<CloakEventInfo> list;
		public Map<String, String> usernames;
		public Long total;
		
		/**
		 * Copies names from usernames onto each event by looking up its owner and recipient ids.
		 * An id with no entry in the map sets that name to null. Does nothing unless both list and
		 * usernames are set.
		 */
		public void merge()
		{
			if (list != null && usernames != null)
			{
				for (CloakEventInfo i : list)
				{
					i.setOwnerUsername(usernames.get(i.getOwnerId()));
					i.setRecipientUsername(usernames.get(i.getRecipientId()));
				}
			}
		}
	}
}
