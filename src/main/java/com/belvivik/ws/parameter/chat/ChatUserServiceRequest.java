/*
 * Parameter classes for the chat user service at /chat/user: leaving a group as a delete, joining
 * one as an update, and querying members by criteria. Leave and Join take the same two parameters,
 * a required non-empty group id and a user. Query stores its criteria both as an object and as
 * JSON text.
 */
package com.belvivik.ws.parameter.chat;

import com.belvivik.util.JsonUtil;
import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.criteria.ChatUserCriteria;
import com.belvivik.ws.parameter.ServiceRequest;

@Authentication(required = true)
@ServiceName("ChatUserService")
@ServicePath("/chat/user")
@Version(value = 0.9, supported = 0.9)
public class ChatUserServiceRequest extends ServiceRequest
{
	@Authentication(params = { "groupId", "user" })
	@RequestType(RequestType.ServiceRequestType.DELETE)
	public static class Leave extends ChatUserServiceRequest
	{
		private String groupId;
		private String user;

		@ServiceParam(name = "groupId", required = ServiceParam.Required.ALWAYS, allowEmpty = false)
		public String getGroupId()
		{
			return groupId;
		}

		public void setGroupId(String groupId)
		{
			this.groupId = groupId;
		}

		// The user parameter has no required or allowEmpty setting, unlike groupId, so only the
		// group id is declared as mandatory here.
		@ServiceParam
		public String getUser()
		{
			return user;
		}

		public void setUser(String user)
		{
			this.user = user;
		}
	}

	@Authentication(params = { "groupId", "user" })
	@RequestType(RequestType.ServiceRequestType.UPDATE)
	public static class Join extends ChatUserServiceRequest
	{
		private String groupId;
		private String user;

		@ServiceParam(name = "groupId", required = ServiceParam.Required.ALWAYS, allowEmpty = false)
		public String getGroupId()
		{
			return groupId;
		}

		public void setGroupId(String groupId)
		{
			this.groupId = groupId;
		}

		// Same loose declaration as in Leave: only groupId is marked required.
		@ServiceParam
		public String getUser()
		{
			return user;
		}

		public void setUser(String user)
		{
			this.user = user;
		}
	}

	@Authentication(params = { "criteria" })
	@RequestType(RequestType.ServiceRequestType.READ)
	public static class Query extends ChatUserServiceRequest
	{
		private ChatUserCriteria criteria;
		private String criteriaString;

		public ChatUserCriteria getCriteria()
		{
			return criteria;
		}

		public void setCriteria(ChatUserCriteria criteria)
		{
			this.criteria = criteria;
			criteriaString = JsonUtil.toJsonString(criteria);
		}

		@ServiceParam(name = "criteria", required = ServiceParam.Required.ALWAYS, allowEmpty = false)
		public String getCriteriaString()
		{
			return criteriaString;
		}

		// Parses the incoming JSON into ChatUserCriteria and keeps the raw text, mirroring the
		// object setter, which serializes the other way.
		public void setCriteria(String criteria)
		{
			criteriaString = criteria;
			this.criteria = JsonUtil.forJsonString(criteria, ChatUserCriteria.class);
		}
	}
}
