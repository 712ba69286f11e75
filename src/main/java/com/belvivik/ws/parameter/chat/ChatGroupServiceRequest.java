/*
 * Parameter classes for the chat group service at /chat/group, with one nested request class for
 * each operation: remove, update, create and query. Each nested class extends the outer class and
 * is tagged with its request type. Getters annotated with ServiceParam declare each parameter's
 * name and validation, and setters fill the backing fields. Query keeps its criteria both as an
 * object and as the JSON text that is declared as the parameter.
 */
package com.belvivik.ws.parameter.chat;

import com.belvivik.util.JsonUtil;
import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.criteria.ChatGroupCriteria;
import com.belvivik.ws.parameter.ServiceRequest;

@Authentication(required = true)
@ServiceName("ChatGroupService")
@ServicePath("/chat/group")
@Version(value = 0.9, supported = 0.9)
public class ChatGroupServiceRequest extends ServiceRequest
{
	@Authentication(params = { "id" })
	@RequestType(RequestType.ServiceRequestType.DELETE)
	public static class Remove extends ChatGroupServiceRequest
	{
		private String id;

		@ServiceParam(name = "id", required = ServiceParam.Required.ALWAYS, allowEmpty = false)
		public String getId()
		{
			return id;
		}

		public void setId(String id)
		{
			this.id = id;
		}
	}

	@Authentication(params = { "id", "name" })
	@RequestType(RequestType.ServiceRequestType.UPDATE)
	public static class Update extends ChatGroupServiceRequest
	{
		private String id;
		private String name;

		@ServiceParam(name = "id", required = ServiceParam.Required.ALWAYS, allowEmpty = false)
		public String getId()
		{
			return id;
		}

		public void setId(String id)
		{
			this.id = id;
		}

		// The regex rejects an all-blank name because it needs one non-whitespace character. After
		// that character, at most 239 more non-line-break characters may follow, and then only
		// whitespace, so "  ab  " passes and "   " fails.
		@ServiceParam(name = "name", required = ServiceParam.Required.ALWAYS, allowEmpty = false, regex = "^\\s*\\S.{0,238}\\S?\\s*$")
		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}
	}

	@Authentication(params = { "name" })
	@RequestType(RequestType.ServiceRequestType.CREATE)
	public static class Create extends ChatGroupServiceRequest
	{
		private String name;

		// Uses the same pattern as the name in Update, so both operations accept the same names.
		@ServiceParam(name = "name", required = ServiceParam.Required.ALWAYS, allowEmpty = false, regex = "^\\s*\\S.{0,238}\\S?\\s*$")
		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}
	}

	@Authentication(params = { "criteria" })
	@RequestType(RequestType.ServiceRequestType.READ)
	public static class Query extends ChatGroupServiceRequest
	{
		private ChatGroupCriteria criteria;
		private String criteriaString;

		public ChatGroupCriteria getCriteria()
		{
			return criteria;
		}

		// Re-serializes on every set, so the JSON copy returned by the annotated string getter
		// stays in step with the object.
		public void setCriteria(ChatGroupCriteria criteria)
		{
			this.criteria = criteria;
			criteriaString = JsonUtil.toJsonString(criteria);
		}

		@ServiceParam(name = "criteria", required = ServiceParam.Required.ALWAYS, allowEmpty = false)
		public String getCriteriaString()
		{
			return criteriaString;
		}

		// Counterpart for text input: it stores the raw JSON as given and parses it into the
		// criteria object. Which overload runs depends only on the argument's static type.
		public void setCriteria(String criteria)
		{
			criteriaString = criteria;
			this.criteria = JsonUtil.forJsonString(criteria, ChatGroupCriteria.class);
		}
	}
}
