/*
 * Parameter classes for the chat message service at /chat/message: updating one message's status,
 * sending messages in a category, and querying by criteria. The status and the message list each
 * have a second setter that takes text, so values arriving as strings are converted into the typed
 * field. For messages, the JSON string getter is the one declared as the parameter.
 */
package com.belvivik.ws.parameter.chat;

import com.belvivik.chat.ChatMessage;
import com.belvivik.enumeration.ChatMessageStatus;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.criteria.ChatMessageCriteria;
import com.belvivik.ws.parameter.ServiceRequest;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

@Authentication(required = true)
@ServiceName("ChatMessageService")
@ServicePath("/chat/message")
@Version(value = 0.9, supported = 0.9)
public class ChatMessageServiceRequest extends ServiceRequest
{
	@Authentication(params = { "id", "status" })
	@RequestType(RequestType.ServiceRequestType.UPDATE)
	public static class UpdateStatus extends ChatMessageServiceRequest
	{
		private String id;
		private ChatMessageStatus status;

		@ServiceParam(required = ServiceParam.Required.ALWAYS, allowEmpty = false)
		public String getId()
		{
			return id;
		}

		public void setId(String id)
		{
			this.id = id;
		}

		// Only required is set here, with no allowEmpty as on id; the value is an enum, not text.
		@ServiceParam(required = ServiceParam.Required.ALWAYS)
		public ChatMessageStatus getStatus()
		{
			return status;
		}

		public void setStatus(ChatMessageStatus status)
		{
			this.status = status;
		}

		// Text overload for string input; StringUtil.getEnum maps the text onto a
		// ChatMessageStatus constant.
		public void setStatus(String status)
		{
			this.status = StringUtil.getEnum(ChatMessageStatus.class, status);
		}
	}

	@Authentication(params = { "category", "messages" })
	@RequestType(RequestType.ServiceRequestType.CREATE)
	public static class Send extends ChatMessageServiceRequest
	{
		private String category;
		private List<ChatMessage> messages;
		private String messagesString;

		@ServiceParam(required = ServiceParam.Required.ALWAYS, allowEmpty = false)
		public String getCategory()
		{
			return category;
		}

		public void setCategory(String category)
		{
			this.category = category;
		}

		public List<ChatMessage> getMessages()
		{
			return messages;
		}

		// Setting the list also re-serializes it, so messagesString and messages stay in step
		// whichever setter was called last.
		public void setMessages(List<ChatMessage> messages)
		{
			this.messages = messages;
			messagesString = JsonUtil.toJsonString(messages);
		}

		// The parameter name messages belongs to this string getter, not to getMessages, so the
		// value declared as required and non-empty is the JSON text.
		@ServiceParam(name = "messages", required = ServiceParam.Required.ALWAYS, allowEmpty = false)
		public String getMessagesString()
		{
			return messagesString;
		}

		public void setMessages(String messagesString)
		{
			this.messagesString = messagesString;
			// The anonymous TypeReference subclass keeps the element type List<ChatMessage>
			// available at run time, which a plain class literal cannot do because of generic
			// erasure.
			messages = JsonUtil.forJsonString(messagesString, new TypeReference<List<ChatMessage>>()
			{
			});
		}
	}

	@Authentication(params = { "criteria" })
	@RequestType(RequestType.ServiceRequestType.READ)
	public static class Query extends ChatMessageServiceRequest
	{
		private ChatMessageCriteria criteria;
		private String criteriaString;

		public ChatMessageCriteria getCriteria()
		{
			return criteria;
		}

		public void setCriteria(ChatMessageCriteria criteria)
		{
			this.criteria = criteria;
			criteriaString = JsonUtil.toJsonString(criteria);
		}

		@ServiceParam(name = "criteria", required = ServiceParam.Required.ALWAYS, allowEmpty = false)
		public String getCriteriaString()
		{
			return criteriaString;
		}

		public void setCriteria(String criteria)
		{
			criteriaString = criteria;
			this.criteria = JsonUtil.forJsonString(criteria, ChatMessageCriteria.class);
		}
	}
}
